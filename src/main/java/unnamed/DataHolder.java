/*
 * Mutable bean carrying an int status, a label and an untyped Object payload that readers must
 * cast to its real type.
 */
package unnamed;

public class DataHolder {

	private int status;
	private String label;
	private Object payload;
	private boolean loaded = false;

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setPayload(Object payload) {
		this.payload = payload;
	}
	public Object getPayload() {
		return payload;
	}
}
