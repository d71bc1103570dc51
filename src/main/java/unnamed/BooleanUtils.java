package unnamed;

/**
 * Reads flags sent as text ("true", "1", "yes" / "false", "0", "no"), trimmed, in any case.
 */
public class BooleanUtils {

    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v);
    }

    /**
     * True only for a false word; null, "null" and other text are not false.
     */
    public static boolean isFalse(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "false".equalsIgnoreCase(v) || "0".equals(v) || "no".equalsIgnoreCase(v);
    }
}
