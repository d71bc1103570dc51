package unnamed;

/**
 * Flushes the collected experiment data: flush hands flushNow to a worker thread (the task is
 * DataFlusher$1, so this class has no anonymous class of its own).
 */
public class DataFlusher {

    public void flush() {
        DataFlusher$1 task = new DataFlusher$1();
        task.flusher = this;
        OptimizelyExecutors.getExecutor().execute(task);
    }

    public void flushNow() {
    }
}
