/*
 * Describes one load request and tracks it through a small numeric state machine. The states are 0
 * after reset, 1 after schedule, 2 while load runs, 3 on success, 4 on a thrown error, 5 after
 * abort and 6 after discard. schedule runs load either on the caller's thread or through the
 * shared ResourcePool queue. load then calls the DocumentLoader and records the result or error,
 * after which it either releases the task to the pool or reports to the listener. reset clears
 * every field so the object can be filled again.
 */
package app.media;

import java.util.Hashtable;

public final class LoadTask implements Runnable {
   private int state = 0;
   String uri;
   String originalUri;
   String location;
   String mimeType;
   boolean remote;
   DocumentLoader loader;
   HttpListener listener;
   boolean async;
   long timeout;
   private Object result;
   private Throwable error;
   boolean noStore;
   long startTime;
   private Thread worker;
   int responseCode;
   private boolean connected = false;
   String contentType;
   String method;
   String body;
   private Hashtable params;
   Hashtable requestHeaders;
   private Hashtable responseHeaders;
   boolean firstConnection;
   /**
    * All tasks share the same ResourcePool instance, and every change to the queue happens under
    * that queue's lock.
    */
   private static ResourcePool scheduler = ResourcePool.getInstance();

   LoadTask() {
   }

   /**
    * Synchronous tasks load immediately on the calling thread. Asynchronous tasks move only if
    * they are already queued: they are reinserted at size minus activeCount, counted as pending,
    * and the pool is asked to drain.
    */
   public final synchronized void schedule() {
      this.state = 1;
      if (this.async) {
         ResourcePool pool = scheduler;
         synchronized(pool.queue) {
            if (pool.queue.remove(this)) {
               pool.queue.insert(pool.queue.size - pool.activeCount, this);
               ++pool.pendingCount;
               pool.drainPending();
            }
         }
      } else {
         this.load();
      }

   }

   public final synchronized void cancel() {
      // Only a running load is interrupted, but the task is released to the pool in every state.
      if (this.state == 2) {
         this.abort();
      }

      scheduler.release(this);
   }

   /**
    * Because the state is 5 when load finishes, the task is released to the pool and the listener
    * is never called.
    */
   public final synchronized void abort() {
      if (this.state == 2 && this.worker != null && this.worker.isAlive()) {
         this.worker.interrupt();
      }

      this.state = 5;
   }

   /**
    * Unlike abort, state 6 is not checked at the end of load, so the listener is still notified
    * when load finishes.
    */
   public final synchronized void discard() {
      if (this.state == 2 && this.worker != null && this.worker.isAlive()) {
         this.worker.interrupt();
      }

      this.state = 6;
   }

   /**
    * Restarts the timeout clock. If the task sits at or beyond index size minus activeCount in the
    * queue, the pool's waiters are notified.
    */
   public final void reschedule(long timeout) {
      this.startTime = System.currentTimeMillis();
      this.timeout = timeout;
      ResourcePool pool = scheduler;
      synchronized(pool.queue) {
         if (pool.queue.contains(this)) {
            int size = pool.queue.size;
            if (pool.queue.indexOf(this) >= size - pool.activeCount) {
               pool.notifyWaiters();
            }
         }
      }

   }

   public final boolean isActive() {
      return this.state == 1 || this.state == 2;
   }

   public final boolean isCompleted() {
      return this.state == 3;
   }

   public final String toString() {
      return (new StringBuffer()).append("LoadTask[uri=").append(this.uri).append("]").toString();
   }

   final synchronized void startWorker() {
      // Starts a thread only when none is alive, so repeated calls never run load twice at the
      // same time.
      if (this.worker == null || !this.worker.isAlive()) {
         this.worker = new Thread(this);
         this.worker.start();
      }
   }

   /**
    * Emptying the tables before dropping them also empties any table a caller still holds a
    * reference to.
    */
   final synchronized void reset() {
      this.state = 0;
      this.uri = null;
      this.originalUri = null;
      this.location = null;
      this.mimeType = null;
      this.remote = false;
      this.loader = null;
      this.listener = null;
      this.async = false;
      this.timeout = 0L;
      this.result = null;
      this.error = null;
      this.noStore = false;
      this.startTime = 0L;
      this.worker = null;
      this.responseCode = 0;
      this.connected = false;
      this.contentType = null;
      this.method = null;
      this.body = null;
      if (this.params != null) {
         this.params.clear();
         this.params = null;
      }

      if (this.requestHeaders != null) {
         this.requestHeaders.clear();
         this.requestHeaders = null;
      }

      if (this.responseHeaders != null) {
         this.responseHeaders.clear();
         this.responseHeaders = null;
      }

      this.firstConnection = false;
   }

   /**
    * The state moves to 4 or 3 only if it is still 2. An abort or discard made during loader.load
    * therefore keeps its own state, and any error is then left unrecorded.
    */
   private void load() {
      this.state = 2;
      this.startTime = System.currentTimeMillis();

      try {
         this.result = this.loader.load(this);
      } catch (Throwable e) {
         synchronized(this) {
            if (this.state == 2) {
               this.state = 4;
               this.error = e;
            }
         }
      }

      synchronized(this) {
         if (this.state == 2) {
            this.state = 3;
         }
      }

      // Example: abort during a slow load leaves the state at 5, so the task is returned to the
      // pool and never reported.
      if (this.state == 5) {
         scheduler.release(this);
      } else {
         this.notifyListener();
      }
   }

   /**
    * A RuntimeException from the listener is swallowed so it cannot escape load or
    * notifyConnected.
    */
   private void notifyListener() {
      if (this.listener != null) {
         try {
            this.listener.handleResponse(this);
         } catch (RuntimeException e) {
         }
      }

   }

   /**
    * Entry point for the worker thread; any Throwable escaping load is dropped here.
    */
   public final void run() {
      try {
         this.load();
      } catch (Throwable e) {
      }

   }

   public final int getState() {
      return this.state;
   }

   public final String getUri() {
      return this.uri;
   }

   public final String getOriginalUri() {
      return this.originalUri;
   }

   public final long getTimeout() {
      return this.timeout;
   }

   /**
    * Delegates to reschedule, so setting a timeout also resets startTime.
    */
   public final void setTimeout(int timeout) {
      this.reschedule(timeout);
   }

   public final Object getResult() {
      return this.result;
   }

   public final Throwable getError() {
      return this.error;
   }

   public final int getResponseCode() {
      return this.responseCode;
   }

   public final String getContentType() {
      return this.contentType;
   }

   public final String getMethod() {
      return this.method;
   }

   public final void setMethod(String method) {
      this.method = method;
   }

   public final String getBody() {
      return this.body;
   }

   public final void setBody(String body) {
      this.body = body;
   }

   public final Object getParam(String name) {
      return this.params == null ? null : this.params.get(name);
   }

   public final void setParam(String name, Object value) {
      if (this.params == null) {
         this.params = new Hashtable();
      }

      this.params.put(name, value);
   }

   public final void putHeader(String name, String value) {
      if (this.requestHeaders == null) {
         this.requestHeaders = new Hashtable();
      }

      this.requestHeaders.put(name, value);
   }

   /**
    * Tries the exact name first and then its lowercase form. Because putResponseHeader stores
    * lowercase keys, mixed-case lookups still find them.
    */
   public final String getHeader(String name) {
      String value = null;
      if (this.responseHeaders != null) {
         if ((value = (String)this.responseHeaders.get(name)) == null) {
            value = (String)this.responseHeaders.get(name.toLowerCase());
         }

         return value;
      } else {
         return null;
      }
   }

   /**
    * Keys are lowercased. Hashtable throws NullPointerException for a null name or value.
    */
   final void putResponseHeader(String name, String value) {
      if (this.responseHeaders == null) {
         this.responseHeaders = new Hashtable();
      }

      this.responseHeaders.put(name.toLowerCase(), value);
   }

   public final boolean isFirstConnection() {
      return this.firstConnection;
   }

   public final void setNoStore(boolean noStore) {
      this.noStore = noStore;
   }

   public final boolean isRemote() {
      return this.remote;
   }

   public final void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public final boolean isConnected() {
      return this.connected;
   }

   public final void notifyConnected(boolean value) {
      this.connected = true;
      this.notifyListener();
   }
}
