package unnamed;

/**
 * Lets flushNow be handed off as a Runnable; flusher must be assigned before run.
 */
class DataFlusher$1
        implements Runnable {
    DataFlusher flusher;

    public void run() {
        flusher.flushNow();
    }
}
