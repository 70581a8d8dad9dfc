package app.media;

final class ValueHolder {
   int[] values;
   String label = null;

   public ValueHolder() {
   }
}
