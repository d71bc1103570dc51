package unnamed;

import com.obbeno.primeapp.xmlmodels.Clip;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Where downloads are stored, and the lookups of the download lists by clip id.
 */
public class DownloadOptions {
    private final String downloadDir;
    private final int bufferSize;

    private DownloadOptions(String downloadDir, int bufferSize) {
        this.downloadDir = downloadDir.endsWith(File.separator) ? downloadDir : downloadDir + File.separator;
        this.bufferSize = bufferSize;
    }

    /** The app's download directory on external storage, 300 KB reads. */
    public static DownloadOptions createDefault() {
        return new DownloadOptions(StorageUtil.getDownloadDir(), 307200);
    }

    /** The directory, ending with a separator. */
    public String getDownloadDir() {
        return downloadDir;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /** The media file of the clip: {@code <dir><clipId>.3gp}; its .m3u8 and .thumb lie beside it. */
    public String buildFilePath(Clip clip) {
        return downloadDir + clip.getId() + ".3gp";
    }

    public static int indexOfClip(List<ClipDownloader> tasks, Clip clip) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getClipId().equals(clip.getId())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean containsClip(List<ClipDownloader> tasks, Clip clip) {
        return indexOfClip(tasks, clip) >= 0;
    }

    public static void moveToFront(LinkedList<ClipDownloader> tasks, Clip clip) {
        ClipDownloader task = removeClip(tasks, clip);
        if (task != null) {
            tasks.addFirst(task);
        }
    }

    /** Removes the clip's first task; returns it, or null if there is none. */
    public static ClipDownloader removeClip(List<ClipDownloader> tasks, Clip clip) {
        int i = indexOfClip(tasks, clip);
        return i < 0 ? null : tasks.remove(i);
    }
}
