package app.media;

final class ResourcePool implements Runnable {
    private static ResourcePool instance;
    private int maxRunning;
    int activeCount;
    int pendingCount;
    private int idleCount;
    private Thread timeoutThread;
    private boolean notified;
    LinkedSeq queue;

    private ResourcePool() {
        maxRunning = 3;
        AppConfig appconfig;
        if ((appconfig = AppConfig.getInstance()).containsKey("loader.maxRunningTasks"))
            maxRunning = appconfig.getInt("loader.maxRunningTasks");
        queue = new LinkedSeq();
        if (timeoutThread == null || !timeoutThread.isAlive()) {
            timeoutThread = new Thread(this, "LoadTimeoutThread");
            timeoutThread.setPriority(1);
            timeoutThread.start();
        }
    }

    public static synchronized ResourcePool getInstance() {
        if (instance == null)
            instance = new ResourcePool();
        return instance;
    }

    final LoadTask acquire() {
        LoadTask task;
        synchronized (queue) {
            if (idleCount > 0) {
                task = (LoadTask) queue.get(0);
                queue.remove(task);
                queue.insert(queue.size - (pendingCount + activeCount),
                        task);
                idleCount--;
            } else {
                task = new LoadTask();
                queue.insert(queue.size - (pendingCount + activeCount),
                        task);
            }
        }
        return task;
    }

    final void release(LoadTask task) {
        synchronized (queue) {
            int i = queue.size;
            int j;
            if ((j = queue.indexOf(task)) != -1) {
                boolean flag = false;
                queue.unlink(queue.nodeAt(j));
                int k;
                if (j >= (k = i - activeCount)) {
                    activeCount--;
                    flag = true;
                } else if (j >= k - pendingCount)
                    pendingCount--;
                else if (j < idleCount)
                    idleCount--;
                task.reset();
                if (idleCount < 3) {
                    queue.insert(idleCount, task);
                    idleCount++;
                }
                if (flag) {
                    drainPending();
                    notifyWaiters();
                }
            }
        }
    }

    void drainPending() {
        synchronized (queue) {
            while (pendingCount > 0 && activeCount < maxRunning) {
                LoadTask task = (LoadTask) queue.get(queue.size - (pendingCount + activeCount));
                synchronized (queue) {
                    if (queue.remove(task)) {
                        pendingCount--;
                        task.startWorker();
                        queue.append(task);
                        activeCount++;
                        notifyWaiters();
                    }
                }
            }
        }
    }

    final void notifyWaiters() {
        synchronized (this) {
            notified = true;
            notify();
        }
    }

    private long nextDeadline() {
        long l = 0L;
        synchronized (queue) {
            for (int i = queue.size - activeCount; i < queue.size; i++) {
                LoadTask task;
                if ((task = (LoadTask) queue.get(i)).timeout != 0L) {
                    long l1 = task.startTime + task.timeout;
                    if (System.currentTimeMillis() < l1) {
                        if (l == 0L || l > l1)
                            l = l1;
                    } else {
                        task.discard();
                    }
                }
            }

        }
        return l;
    }

    public final void run() {
        try {
            do {
                long l;
                long l1 = (l = nextDeadline()) == 0L ? 0L : l - System.currentTimeMillis();
                try {
                    synchronized (this) {
                        // un aviso llegado tras calcular el plazo no se pierde,
                        // y un plazo ya vencido no espera
                        if (!notified) {
                            if (l1 > 0L)
                                wait(l1);
                            else if (l == 0L)
                                wait();
                        }
                        notified = false;
                    }
                } catch (InterruptedException _ex) {
                }
            } while (true);
        } catch (Throwable _ex) {
            return;
        }
    }
}
