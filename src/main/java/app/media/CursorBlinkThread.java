/*
 * Background loop that blinks a TextEditor's cursor while the editor is running, working only
 * through the editor's shared flags. refreshPending triggers a screen notification and a blink,
 * and inputReceived forces the cursor visible.
 */
package app.media;

final class CursorBlinkThread extends Thread {
   private final TextEditor editor;

   CursorBlinkThread(TextEditor editor) {
      this.editor = editor;
   }

   public final void run() {
      int waited = 0;

      try {
         while(this.editor.isRunning()) {
            if (this.editor.refreshPending) {
               this.editor.refreshPending = false;
               this.editor.notifyScreenChanged(this.editor.screen);
               // wait needs this thread's own monitor. inputReceived is rechecked after every 100
               // ms slice, so input ends the wait early.
               synchronized(this) {
                  // wait up to 500 ms for input before toggling the cursor
                  for(waited = 0; !this.editor.inputReceived && waited < 500; waited += 100) {
                     wait(100L);
                  }

                  if (this.editor.inputReceived) {
                     this.editor.cursorVisible = true;
                     this.editor.inputReceived = false;
                  } else {
                     this.editor.cursorVisible = !this.editor.cursorVisible;
                  }
               }
            } else {
               Thread.sleep(1000L);
            }
         }
      } catch (Exception e) {
         // Any exception, an interrupt included, ends the loop and with it the thread.
         e.printStackTrace();
      }
   }
}
