package unnamed;

/**
 * Flushes the collected experiment data: flush hands flushNow to a worker thread (the task is
 * FlushTask).
 */
public class DataFlusher {

    public void flush() {
        FlushTask task = new FlushTask();
        task.flusher = this;
        OptimizelyExecutors.getExecutor().execute(task);
    }

    public void flushNow() {
    }

    /**
     * Lets flushNow be handed off as a Runnable; flusher must be assigned before run.
     */
    static class FlushTask
            implements Runnable {
        DataFlusher flusher;

        public void run() {
            flusher.flushNow();
        }
    }
}
