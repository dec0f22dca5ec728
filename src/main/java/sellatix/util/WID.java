package sellatix.util;

public class WID extends EID {
	public WID(int id, String name) {
		super(id, name);
	}

	public String getIdString() {
		// For example, id 42 gives WID-42.
		return "WID-" + id;
	}
}
