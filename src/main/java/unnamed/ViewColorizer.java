/*
 * Keeps an owner, a string-keyed index of object lists, an @ prefix and a color id derived from
 * the owner.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewColorizer {
    private Optimizely owner;
    private final Map<String, List<Object>> index;
    private final String prefix;
    final int colorId;

    public ViewColorizer(Optimizely owner) {
        this.prefix = "@";
        this.index = new HashMap();
        this.owner = owner;
        // The OR sets the top eight bits of the owner's hash, so colorId is always negative.
        this.colorId = owner.hashCode() | -16777216;
    }
}
