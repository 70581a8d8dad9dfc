/*
 * Dispatches "audio" commands to the shared AudioManager: playing a named audio resource from the
 * target's component library, stopping all players, stepping the volume, and switching sound on or
 * off. handle returns false only when the prefix is not "audio". Within that prefix every method
 * name is reported as handled, including unknown ones, and only the volume methods can return
 * false.
 */
package app.media;

import java.io.ByteArrayInputStream;

public class AudioCommandHandler implements ActionHandler {
   private static final AudioManager manager = AudioManager.getInstance();
   /**
    * Both volume methods share this step, and each call moves the volume by this amount before
    * clamping it to 0..100.
    */
   private static int volumeStep = 20;

   public boolean handle(String prefix, String qualifier, String method, String[] params, Object target) {
      if (prefix.equalsIgnoreCase("audio")) {
         if (method.equalsIgnoreCase("play")) {
            String name = params[0];
            // When sound is off or the volume is zero, playback is skipped but the command still
            // counts as handled.
            if (manager.enabled && manager.volume != 0) {
               AudioResource resource;
               byte[] data;
               // A DocumentView target supplies its own library, and any other target is cast to
               // Widget so its owner's library is used. Nothing plays if the name is not found or
               // the resource has no data.
               if ((resource = (AudioResource)(target instanceof DocumentView ? (DocumentView)target : ((Widget)target).owner).library.getComponent(name)) != null && (data = resource.data) != null) {
                  String mimeType = resource.mimeType;
                  manager.createPlayer(new ByteArrayInputStream(data), mimeType, resource.durationMs);
               }

               return true;
            } else {
               return true;
            }
         } else {
            if (method.equalsIgnoreCase("stop")) {
               manager.releaseAll();
               return true;
            }

            if (method.equalsIgnoreCase("volumeUp")) {
               return volumeUp();
            }

            if (method.equalsIgnoreCase("volumeDown")) {
               return volumeDown();
            }

            if (method.equalsIgnoreCase("turnOn")) {
               manager.setEnabled(true);
            } else if (method.equalsIgnoreCase("turnOff")) {
               manager.setEnabled(false);
            } else if (method.equalsIgnoreCase("toggle")) {
               manager.setEnabled(!manager.enabled);
            }
            return true;
         }
      }

      return false;
   }

   public static boolean volumeUp() {
      boolean changed = false;
      if (manager.volume < 100) {
         // Example: a volume of 90 becomes 110 and is clamped to 100. A later call at 100 skips
         // this block and returns false.
         int volume = manager.volume + volumeStep;
         volume = volume > 100 ? 100 : volume;
         manager.setVolume(volume);
         changed = true;
      }

      return changed;
   }

   public static boolean volumeDown() {
      boolean changed = false;
      if (manager.volume > 0) {
         int volume = manager.volume - volumeStep;
         volume = volume < 0 ? 0 : volume;
         manager.setVolume(volume);
         changed = true;
      }

      return changed;
   }
}
