/*
 * The states of a clip download; the enum holds no data.
 */
package unnamed;

public enum DownloadState {
    QUEUED, DOWNLOADING, PAUSED, SUCCESSFUL, ERROR, HALTED
}
