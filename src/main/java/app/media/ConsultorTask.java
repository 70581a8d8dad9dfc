/*
 * Timer task that passes the stored controller, argument array and target screen to the static
 * ConsultorController.sendRequest each time the timer fires it.
 */
package app.media;

import com.syravik.micro.mmc.tmecustomercare.ConsultorController;

import java.util.TimerTask;

public final class ConsultorTask extends TimerTask {
   private String[] args;
   private DocumentView targetScreen;
   private final ConsultorController controller;

   public ConsultorTask(ConsultorController controller, String[] args, DocumentView targetScreen) {
      this.controller = controller;
      this.args = args;
      this.targetScreen = targetScreen;
   }

   public final void run() {
      ConsultorController.sendRequest(this.controller, this.args, this.targetScreen);
   }
}
