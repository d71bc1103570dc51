package unnamed;

/**
 * Events of a clip download, posted on the main thread. onStarted: the task's thread began;
 * onDecrypting: the media body started arriving; onProgress: bytes so far of the total; onPaused:
 * the task was paused or queued; onStatusChanged: it ended SUCCESSFUL or ERROR; onDeleted: the clip
 * was deleted.
 */
public interface DownloadListener {
    void onProgress(long downloaded, long total, ClipDownloader task);

    void onStarted(ClipDownloader task);

    void onPaused(ClipDownloader task);

    void onDecrypting(ClipDownloader task);

    void onDeleted(ClipDownloader task);

    void onStatusChanged(DownloadState state, ClipDownloader task);
}
