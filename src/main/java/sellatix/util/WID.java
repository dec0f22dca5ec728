/*
 * Identifier whose getIdString shows its number after the prefix WID-.
 */
package sellatix.util;

public class WID extends EID {
	public WID(int id, String msg) {
		super(id, msg);
	}

	public String getIdString() {
		return "WID-" + id;
	}
}
