/*
 * A worker thread that runs posted Runnables one at a time in queue order. post and shutdown both
 * notify the waiting thread.
 */
package unnamed;

/**
 * Runs tasks as they are enqueued.
 */
public final class TaskRunner extends Thread {
    private boolean stopped = false;
    private final ObjectList queue = new ObjectList();

    public final void run() {
        while (!isStopped()) {
            Runnable task;

            synchronized (this) {
                if (queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                // removeFirst returns null when the wait ended with the queue still empty, as
                // after shutdown, and that null is skipped below.
                task = (Runnable) queue.removeFirst();
            }

            if (isStopped()) {
                break;
            }

            if (task != null) {
                task.run();
            }
        }
    }

    private synchronized boolean isStopped() {
        return this.stopped;
    }

    public final synchronized void shutdown() {
        stopped = true;
        notify();
    }

    public final synchronized void post(Runnable task) {
        // A task that is already queued is moved to the end instead of being queued twice.
        queue.add(task);
        notify();
    }
}
