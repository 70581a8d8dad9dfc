/*
 * Keeps one shared pool of LoadTask objects in a single list split into regions. Up to three idle
 * tasks sit at the front, then acquired tasks, then pendingCount waiting tasks, then activeCount
 * running tasks at the tail. drainPending moves waiting tasks into the running region while fewer
 * than maxRunning run. A low-priority thread sleeps until the earliest running deadline or a
 * notification, discarding tasks that have timed out. Each method here that changes the list locks
 * on queue.
 */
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
        // Defaults to three running tasks unless the loader.maxRunningTasks setting overrides it.
        maxRunning = 3;
        AppConfig config;
        if ((config = AppConfig.getInstance()).containsKey("loader.maxRunningTasks"))
            maxRunning = config.getInt("loader.maxRunningTasks");
        queue = new LinkedSeq();
        if (timeoutThread == null || !timeoutThread.isAlive()) {
            timeoutThread = new Thread(this, "LoadTimeoutThread");
            timeoutThread.setPriority(Thread.MIN_PRIORITY);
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
                // Reused or new tasks go just before the pending region, so neither count changes
                // here. With size 6, 2 pending and 1 active, a new task lands at index 3.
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
            int size = queue.size;
            int index;
            if ((index = queue.indexOf(task)) != -1) {
                boolean wasActive = false;
                queue.unlink(queue.nodeAt(index));
                int activeStart;
                // The region is found from the size before removal. With size 6, 1 active and 2
                // pending, index 5 was running and indexes 3 and 4 were pending.
                if (index >= (activeStart = size - activeCount)) {
                    activeCount--;
                    wasActive = true;
                } else if (index >= activeStart - pendingCount)
                    pendingCount--;
                else if (index < idleCount)
                    idleCount--;
                task.reset();
                // At most three reset tasks are kept at the front for reuse; any others are
                // dropped.
                if (idleCount < 3) {
                    queue.insert(idleCount, task);
                    idleCount++;
                }
                // A finished running task frees a slot, so waiting tasks may start and the timeout
                // thread rescans deadlines.
                if (wasActive) {
                    drainPending();
                    notifyWaiters();
                }
            }
        }
    }

    void drainPending() {
        synchronized (queue) {
            while (pendingCount > 0 && activeCount < maxRunning) {
                // Takes the first waiting task, the one nearest the idle end, starts it and
                // appends it to the running tail.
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
        long deadline = 0L;
        synchronized (queue) {
            // Scans only the running region. A task whose deadline has passed is discarded, and 0
            // is returned when no timed task remains.
            for (int i = queue.size - activeCount; i < queue.size; i++) {
                LoadTask task;
                if ((task = (LoadTask) queue.get(i)).timeout != 0L) {
                    long taskDeadline = task.startTime + task.timeout;
                    if (System.currentTimeMillis() < taskDeadline) {
                        if (deadline == 0L || deadline > taskDeadline)
                            deadline = taskDeadline;
                    } else {
                        task.discard();
                    }
                }
            }

        }
        return deadline;
    }

    public final void run() {
        try {
            do {
                long deadline;
                // With the time at 1000 and one task started at 500 with timeout 1000, the
                // deadline is 1500 and the delay 500 ms. A deadline of 0 means waiting until
                // notified.
                long delay = (deadline = nextDeadline()) == 0L ? 0L : deadline - System.currentTimeMillis();
                try {
                    synchronized (this) {
                        // un aviso llegado tras calcular el plazo no se pierde,
                        // y un plazo ya vencido no espera
                        if (!notified) {
                            if (delay > 0L)
                                wait(delay);
                            else if (deadline == 0L)
                                wait();
                        }
                        notified = false;
                    }
                } catch (InterruptedException e) {
                }
            } while (true);
        } catch (Throwable e) {
            return;
        }
    }
}
