package sellatix.version;

import sellatix.util.KDebug;

import java.util.Locale;

/**
 * Descriptor for implementation version values.
 *
 *     Should only concern itself with internal CM versioning.
 *     Designed to communicate entire version string in an object.
 *     Well defined types and level of description.
 *
 */

public class InternalLayerVersion {

    // Layer version values:

    public final static int UNAVAILABLE = -1;
    /**
     * The sequence values increase with each layer version. UNAVAILABLE is below them all.
     */
    public static final int MMX         = 330;
    public static final int HAWK        = 400;
    public static final int EURO        = 410;
    public static final int BLUESTEEL   = 430;
    public static final int CHIEF       = 450;
    public static final int PATRIOT     = 460;
    public static final int MAVERICK    = 500;
    public static final int MARINER     = 700;
    public static final int LARKSPUR    = 720;

    // Layer names
    public final static String IF       = "if";
    public final static String NET      = "net";
    public final static String ELE      = "ele";
    public final static String ORB      = "orb";
    public final static String LAUNCHER = "launcher";
    public final static String COMPAT   = "compat";
    public static final String NE       = "ne";

    private String name;
    private int sequence;

    /**
     * The name must be non-null because hashCode, equals and isCoreJarFile dereference it.
     */
    public InternalLayerVersion(String name, int sequence) {
        if (name == null) throw new IllegalArgumentException("Layer name cannot be null.");
        this.name = name;
        this.sequence = sequence;

    }

    private final static KDebug db = new KDebug("InternalLayerVersion");

    /**
     * Concatenates the major and maintenance numbers and drops the character at index 3. For
     * example, "10.50" becomes "1050". The concatenation needs at least three characters.
     */
    public InternalLayerVersion(String name, IBuildInformation bi) {
        // a refined sequence value:
        String strVer = "" + bi.getNgrp().getMajorReleaseNumber() + bi.getNgrp().getMaintenanceReleaseNumber();
        String strSeq = strVer.substring(0,2) + strVer.substring(3);

        this.name = name;
        try {
            sequence = Integer.parseInt(strSeq);
        } catch (NumberFormatException ex) {
            db.println("InternalLayerVersion(" + name + "," + bi + ") failed to parse: ver=" + strVer + "/seq=" + strSeq);
            // Integer.MIN_VALUE marks a sequence that could not be parsed.
            sequence = Integer.MIN_VALUE;
        }
    }

    public String getLayerName() {
       return name;
    }

    public int getLayerVersion() {
        return sequence;
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike. Overflow simply wraps.
     */
    public int hashCode() {

        // You need to seed the algorithm with a prime
        int result = 7;

        // Reduce each significant field of the object to a
        // single integer.
        int _name = name.hashCode();
        int _sequence = sequence;

        // Distribute remaining significant fields to the
        // set of 32 bits.
        result = 13 * result + _name;
        result = 13 * result + _sequence;

        // Return object hashcode.
        return result;
    }

    public boolean equals(Object object) {

        boolean equal = false;

        if (object instanceof InternalLayerVersion) {

            // Cast object to more defined type
            InternalLayerVersion that = (InternalLayerVersion) object;

            // Test for each field in order
            // of significance to the class.

            if (this.getLayerName().equals(that.getLayerName())
             && this.getLayerVersion()==that.getLayerVersion())
            {
                equal = true;
            }
        }

        return equal;
    }

    public boolean isCoreJarFile() {

        boolean ans = false;

        // Only these four layers count as core.
        if (name.equals(ORB)
        ||  name.equals(LAUNCHER)
        ||  name.equals(IF)
        ||  name.equals(NET) )
        {
            ans = true;
        }

        return ans;
    }

    public String toString() {
        // For example, ("net", 720) gives "NET.v.720".
        return getLayerName().toUpperCase(Locale.ENGLISH) + ".v." + String.valueOf(getLayerVersion());
    }
}
