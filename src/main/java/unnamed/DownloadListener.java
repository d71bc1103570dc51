package unnamed;

/**
 * Events of a clip download, posted on the main thread. onStart2: the task's thread began;
 * onError2: the media body started arriving; onProgress: bytes so far of the total; onComplete:
 * the task was paused or queued; onStatusChanged: it ended SUCCESSFUL or ERROR; onPause2: the clip
 * was deleted.
 */
public interface DownloadListener {
    void onProgress(long downloaded, long total, ClipDownloader task);

    void onStart2(ClipDownloader task);

    void onComplete(ClipDownloader task);

    void onError2(ClipDownloader task);

    void onPause2(ClipDownloader task);

    void onStatusChanged(DownloadState state, ClipDownloader task);
}
