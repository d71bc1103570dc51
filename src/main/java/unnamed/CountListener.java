package unnamed;

/**
 * Progress of a counted job (the clip migration): done count out of total, or the error that stopped it.
 */
public interface CountListener {
    void onProgress(int state, int count, int total);

    void onError(int state, int count, Throwable t);
}
