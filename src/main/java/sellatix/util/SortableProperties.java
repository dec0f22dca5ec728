package sellatix.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This class defines a version of Properties that has a sorted keys() list, if desired.  Otherwise it
 * behaves as a normal properties would.
 */

public class SortableProperties extends Properties {
	public SortableProperties(Properties p) {
		super(p);
	}

	/**
	 * Sorting copies the keys into a TreeSet, so all keys must be mutually comparable. The result
	 * is a snapshot taken under this object's lock.
	 */
	public synchronized Enumeration keys() {
		if (sortedKeys) {
			Enumeration e = super.keys();
			TreeSet ts = new TreeSet();
			while (e.hasMoreElements())
				ts.add(e.nextElement());
			return new Vector(ts).elements();
		}
		else return super.keys();
	}

	public void setSortedKeys(boolean b) {
		sortedKeys = b;
	}

	private boolean sortedKeys = false;
}
