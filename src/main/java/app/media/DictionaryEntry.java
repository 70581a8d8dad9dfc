package app.media;

final class DictionaryEntry {
   int[] values;
   String label = null;

   public DictionaryEntry() {
   }
}
