package app.media;

public final class LayoutRecord {
   int type;
   int x = 0;
   int y = 0;
   int width = 0;
   int height = 0;
   int offset = 0;

   public LayoutRecord() {
   }
}
