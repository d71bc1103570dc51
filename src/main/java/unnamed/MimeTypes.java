package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Content types the local web server sends, by file extension. A downloaded clip's media is
 * stored as .3gp whatever segment type the server sent, usually MPEG-TS.
 */
public class MimeTypes {
    public static final Map<String, String> mimeTypes = new HashMap<String, String>();

    static {
        mimeTypes.put("m3u8", "application/vnd.apple.mpegurl");
        mimeTypes.put("3gp", "video/mp2t");
        mimeTypes.put("ts", "video/mp2t");
        mimeTypes.put("thumb", "image/jpeg");
    }

    /** The lower-case extension of the file's name, or "" if it has none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
