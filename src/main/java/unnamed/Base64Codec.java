package unnamed;

import android.util.Base64;

/**
 * Base64 for ids carried in referral links: encode without line breaks, decode failures as
 * AppException.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws AppException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new AppException("bad base64: " + e.getMessage());
        }
    }
}
