/*
 * Holds the same message, clip list and id as ClipListEvent, but is a distinct type, so handlers
 * keyed on event class receive the two separately.
 */
package unnamed;

import com.obbeno.primeapp.xmlmodels.Clip;

import java.util.List;

public class ClipTypeEvent {
    private String message;
    private List<Clip> clips;
    private String id;

    public String getMessage() {
        return message;
    }

    public List<Clip> getClips() {
        return clips;
    }

    public ClipTypeEvent(String message, List<Clip> clips, String id) {
        this.message = message;
        this.clips = clips;
        this.id = id;
    }

    public ClipTypeEvent() {
    }

    public String getId() {
        return id;
    }
}
