package app.media;

import java.util.Hashtable;

public final class LoadTask implements Runnable {
   private int state = 0;
   String uri;
   String title;
   String mimeType;
   String encoding;
   boolean silent;
   DocumentLoader source;
   HttpListener listener;
   boolean async;
   long timeout;
   private Object result;
   private Throwable error;
   boolean retry;
   long startTime;
   private Thread worker;
   int retryCount;
   private boolean handled = false;
   String tag;
   String key;
   String group;
   private Hashtable params;
   Hashtable headers;
   private Hashtable normalizedHeaders;
   boolean cached;
   private static ResourcePool scheduler = ResourcePool.getInstance();

   LoadTask() {
   }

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
      if (this.state == 2) {
         this.abort();
      }

      scheduler.release(this);
   }

   public final synchronized void abort() {
      if (this.state == 2 && this.worker != null && this.worker.isAlive()) {
         this.worker.interrupt();
      }

      this.state = 5;
   }

   public final synchronized void discard() {
      if (this.state == 2 && this.worker != null && this.worker.isAlive()) {
         this.worker.interrupt();
      }

      this.state = 6;
   }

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
      if (this.worker == null || !this.worker.isAlive()) {
         this.worker = new Thread(this);
         this.worker.start();
      }
   }

   final synchronized void reset() {
      this.state = 0;
      this.uri = null;
      this.title = null;
      this.mimeType = null;
      this.encoding = null;
      this.silent = false;
      this.source = null;
      this.listener = null;
      this.async = false;
      this.timeout = 0L;
      this.result = null;
      this.error = null;
      this.retry = false;
      this.startTime = 0L;
      this.worker = null;
      this.retryCount = 0;
      this.handled = false;
      this.tag = null;
      this.key = null;
      this.group = null;
      if (this.params != null) {
         this.params.clear();
         this.params = null;
      }

      if (this.headers != null) {
         this.headers.clear();
         this.headers = null;
      }

      if (this.normalizedHeaders != null) {
         this.normalizedHeaders.clear();
         this.normalizedHeaders = null;
      }

      this.cached = false;
   }

   private void load() {
      this.state = 2;
      this.startTime = System.currentTimeMillis();

      try {
         this.result = this.source.load(this);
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

      if (this.state == 5) {
         scheduler.release(this);
      } else {
         this.notifyListener();
      }
   }

   private void notifyListener() {
      if (this.listener != null) {
         try {
            this.listener.handleResponse(this);
         } catch (RuntimeException e) {
         }
      }

   }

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

   public final String getTitle() {
      return this.title;
   }

   public final long getTimeout() {
      return this.timeout;
   }

   public final void setTimeout(int timeout) {
      this.reschedule((long)timeout);
   }

   public final Object getResult() {
      return this.result;
   }

   public final Throwable getError() {
      return this.error;
   }

   public final int getRetryCount() {
      return this.retryCount;
   }

   public final String getTag() {
      return this.tag;
   }

   public final String getKey() {
      return this.key;
   }

   public final void setKey(String key) {
      this.key = key;
   }

   public final String getGroup() {
      return this.group;
   }

   public final void setGroup(String group) {
      this.group = group;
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
      if (this.headers == null) {
         this.headers = new Hashtable();
      }

      this.headers.put(name, value);
   }

   public final String getHeader(String name) {
      String value = null;
      if (this.normalizedHeaders != null) {
         if ((value = (String)this.normalizedHeaders.get(name)) == null) {
            value = (String)this.normalizedHeaders.get(name.toLowerCase());
         }

         return value;
      } else {
         return null;
      }
   }

   final void putNormalizedHeader(String name, String value) {
      if (this.normalizedHeaders == null) {
         this.normalizedHeaders = new Hashtable();
      }

      this.normalizedHeaders.put(name.toLowerCase(), value);
   }

   public final boolean isCached() {
      return this.cached;
   }

   public final void setRetry(boolean retry) {
      this.retry = retry;
   }

   public final boolean isSilent() {
      return this.silent;
   }

   public final void setMimeType(String encoding) {
      this.encoding = encoding;
   }

   public final boolean isHandled() {
      return this.handled;
   }

   public final void complete(boolean value) {
      this.handled = true;
      this.notifyListener();
   }
}
