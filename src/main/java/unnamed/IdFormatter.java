package unnamed;

/**
 * Formats a container or clip id as an analytics label, URL-encoded as the other page reports do.
 */
public class IdFormatter {

    public static String format(String id) {
        return ObbenoUtils.urlEncode(id);
    }
}
