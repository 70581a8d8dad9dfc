package app.media;

final class CursorBlinkThread extends Thread {
   private final TextEditor owner;

   CursorBlinkThread(TextEditor owner) {
      this.owner = owner;
   }

   public final void run() {
      int waited = 0;

      try {
         while(this.owner.isRunning()) {
            if (this.owner.refreshPending) {
               this.owner.refreshPending = false;
               this.owner.notifyScreenChanged(this.owner.screen);
               synchronized(this) {
                  // wait up to 500 ms for input before toggling the cursor
                  for(waited = 0; !this.owner.inputReceived && waited < 500; waited += 100) {
                     wait(100L);
                  }

                  if (this.owner.inputReceived) {
                     this.owner.cursorVisible = true;
                     this.owner.inputReceived = false;
                  } else {
                     this.owner.cursorVisible = !this.owner.cursorVisible;
                  }
               }
            } else {
               Thread.sleep(1000L);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
