/*
 * Holds audio bytes, loading through the base Resource only while the audio manager is enabled
 * with positive volume, and drops the bytes on unload.
 */
package app.media;

import java.io.IOException;

public final class AudioResource extends Resource {
   public byte[] data;
   public String mimeType;
   public long durationMs;

   public AudioResource(ComponentRegistry registry) {
      super(registry);
   }

   public final void unload() {
      super.unload();
      this.data = null;
   }

   protected final String getContentType() {
      return this.mimeType;
   }

   public final void load(String uri) throws IOException, LoadException {
      AudioManager manager = AudioManager.getInstance();
      // If audio is disabled or volume is zero or below, load returns silently and data keeps its
      // prior value.
      if (manager.enabled) {
         if (manager.volume > 0) {
            super.load(uri);
         }
      }

   }

   protected final void setData(Object value) {
      // A null or non-byte-array value throws.
      if (value instanceof byte[]) {
         this.data = (byte[])value;
      } else {
         throw new IllegalArgumentException("Tipo de objeto no v\u00e1lido para la entrada de audio");
      }
   }
}
