/*
 * Carries a status message, a clip list and an id to event subscribers. The no-argument
 * constructor leaves all three null.
 */
package unnamed;

import com.obbeno.primeapp.xmlmodels.Clip;

import java.util.List;

public class ClipListEvent {
	private String message;
	private List<Clip> clips; 
	private String id;

	public String getMessage() {
		return message;
	} 

	public List<Clip> getClips() {
		return clips;
	}

	public ClipListEvent(String message, List<Clip> clips, String id) {
		this.message = message;
		this.clips = clips;
		this.id = id;
	}

	public ClipListEvent() {
	}

	public String getId() {
		return id;
	}
}
