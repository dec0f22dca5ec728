/*
 * Wraps a JRE version string and answers the launcher's questions about it: ordering, family
 * membership and support. Parsing and numeric comparison are done by the core JreVersion class;
 * this class only decides how many leading parts make a family. The constants fix the minimum,
 * recommended and running versions, and isSupported walks the supported list by family.
 */
package sellatix.version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A JRE version as the launcher checks it. A version that is not known has the empty text.
 */
public class JreVersion {
    public static final JreVersion MINIMUM_VERSION = new JreVersion("1.5");
    public static final JreVersion RECOMMENDED_VERSION = new JreVersion("17");
    /**
     * Read once, when the class initializes; a missing property becomes the empty text.
     */
    public static final JreVersion USER_VERSION = new JreVersion(System.getProperty("java.version"));
    public static final Collection SUPPORTED_VERSIONS = new ArrayList();

    static {
        // Runs after the field initializers written above it, so the list and RECOMMENDED_VERSION
        // already exist; placed above those fields, this block would meet a null list.
        SUPPORTED_VERSIONS.add(new JreVersion("1.5"));
        SUPPORTED_VERSIONS.add(new JreVersion("1.6"));
        SUPPORTED_VERSIONS.add(RECOMMENDED_VERSION);
    }

    private String version;

    public JreVersion(String version) {
        // Null is stored as the empty text, so later methods never see a null string.
        this.version = version == null ? "" : version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * A null or unknown version is below every other.
     */
    int compareTo(JreVersion other) {
        return com.cisco.ctc.core.JreVersion.compare(
            com.cisco.ctc.core.JreVersion.parse(version), com.cisco.ctc.core.JreVersion.parse(other.version));
    }

    /**
     * The family of a version: 1.5.0_22 is of 1.5, 17.0.15 of 17.
     */
    boolean isFamilyOf(JreVersion other) {
        int[] mine = com.cisco.ctc.core.JreVersion.parse(version);
        int[] theirs = com.cisco.ctc.core.JreVersion.parse(other.version);
        // Versions that start with 1 form a family by their first two numbers, all others by their
        // first: for 1.5, n is 2, so 1.5.0_22 matches and 1.6 does not; for 17, n is 1.
        int n = mine.length > 0 && mine[0] == 1 ? 2 : 1;
        // Too few parts on either side, as with an unknown version, means no family.
        if (mine.length < n || theirs.length < n)
            return false;
        for (int i = 0; i < n; i++) {
            if (mine[i] != theirs[i])
                return false;
        }
        return true;
    }

    static boolean isSupported(JreVersion version) {
        // Each supported entry is the receiver, so that entry's own leading number decides how
        // many parts must match.
        for (Iterator it = SUPPORTED_VERSIONS.iterator(); it.hasNext();) {
            if (((JreVersion) it.next()).isFamilyOf(version))
                return true;
        }
        return false;
    }

    public String toString() {
        return version;
    }
}
