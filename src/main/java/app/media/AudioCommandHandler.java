package app.media;

import java.io.ByteArrayInputStream;

public class AudioCommandHandler implements ActionHandler {
   private static final AudioManager manager = AudioManager.getInstance();
   private static int volumeStep = 20;

   public boolean handle(String category, String target, String command, String[] args, Object context) {
      if (category.equalsIgnoreCase("audio")) {
         if (command.equalsIgnoreCase("play")) {
            String name = args[0];
            if (manager.enabled && manager.volume != 0) {
               AudioResource resource;
               byte[] data;
               if ((resource = (AudioResource)(context instanceof DocumentView ? (DocumentView)context : ((Widget)context).owner).scriptHost.getComponent(name)) != null && (data = resource.data) != null) {
                  String mimeType = resource.mimeType;
                  manager.createPlayer(new ByteArrayInputStream(data), mimeType, resource.durationMs);
               }

               return true;
            } else {
               return true;
            }
         } else {
            if (command.equalsIgnoreCase("stop")) {
               manager.releaseAll();
               return true;
            }

            if (command.equalsIgnoreCase("volumeUp")) {
               return volumeUp();
            }

            if (command.equalsIgnoreCase("volumeDown")) {
               return volumeDown();
            }

            if (command.equalsIgnoreCase("turnOn")) {
               manager.setEnabled(true);
            } else if (command.equalsIgnoreCase("turnOff")) {
               manager.setEnabled(false);
            } else if (command.equalsIgnoreCase("toggle")) {
               boolean enabled = !manager.enabled;
               manager.setEnabled(enabled);
            }
            return true;
         }
      }

      return false;
   }

   public static boolean volumeUp() {
      AudioManager audio = manager;
      int step = volumeStep;
      boolean changed = false;
      if (audio.volume < 100) {
         int volume = audio.volume + step;
         volume = volume > 100 ? 100 : volume;
         audio.setVolume(volume);
         changed = true;
      }

      return changed;
   }

   public static boolean volumeDown() {
      AudioManager audio = manager;
      int step = volumeStep;
      boolean changed = false;
      if (audio.volume > 0) {
         int volume = audio.volume - step;
         volume = volume < 0 ? 0 : volume;
         audio.setVolume(volume);
         changed = true;
      }

      return changed;
   }
}
