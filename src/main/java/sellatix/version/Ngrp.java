/*
 * Holds the six release fields of a manifest as strings and renders them in several text forms and
 * one numeric ordinal. Fields are kept exactly as given, so null or non-numeric values pass
 * straight into the text forms; only getManifestVersionOrdinal parses them. Ordering and toString
 * both use the dotted developer form, which holds all six fields, and the INgrp methods that have
 * no field here return null.
 */
package sellatix.version;

import com.cisco.ctc.core.INgrp;

import java.util.Date;

/**
 * The Ext-Rel-Grp values of a jar's manifest: major, maintenance, interim, major rebuild,
 * technology release and rebuild.
 */
public class Ngrp implements INgrp {
    /**
     * The placeholder for a field with no value; isEmpty needs all six to equal it, so a single
     * real field makes the record non-empty.
     */
    private static final String UNKNOWN = "???";

    private String major;
    private String maint;
    private String interim;
    private String majorRebuild;
    private String techRelease;
    private String rebuild;

    public Ngrp(String major, String maint, String interim, String majorRebuild, String techRelease, String rebuild) {
        this.major = major;
        this.maint = maint;
        this.interim = interim;
        this.majorRebuild = majorRebuild;
        this.techRelease = techRelease;
        this.rebuild = rebuild;
    }

    /**
     * True for the placeholders of a manifest that had no build information.
     */
    public boolean isEmpty() {
        return UNKNOWN.equals(major) && UNKNOWN.equals(maint) && UNKNOWN.equals(interim)
            && UNKNOWN.equals(majorRebuild) && UNKNOWN.equals(techRelease) && UNKNOWN.equals(rebuild);
    }

    /**
     * For example, 09.20-005.
     */
    public String getExternalCustomerVisibleFormat() {
        // Major.maint-rebuild; the interim, major rebuild and technology release fields are left
        // out.
        return getMajorMaintenanceFormat() + "-" + rebuild;
    }

    public String getMajorMaintenanceFormat() {
        return major + "." + maint;
    }

    /**
     * Major, maintenance, interim and rebuild as one number, for example 09.20.1-005 gives
     * 920001005. A field that is not a number throws NumberFormatException.
     */
    public Comparable getManifestVersionOrdinal() {
        // For fields 09, 10, 0 and 001: 9*100+10 = 910, *100+0 = 91000, *1000+1 = 91000001. The
        // ordinal follows field order only while maint and interim stay under 100 and rebuild
        // under 1000; a maint of 120 would spill into the major part.
        long ordinal = ((Long.parseLong(major) * 100 + Long.parseLong(maint)) * 100 + Long.parseLong(interim)) * 1000
            + Long.parseLong(rebuild);
        return new Long(ordinal);
    }

    public String getFullVersionFormat() {
        // Fields 09, 20, 1, A, B and 005 give 09.20.1-A-B-005.
        return getMajorMaintenanceFormat() + "." + interim + "-" + majorRebuild + "-" + techRelease + "-" + rebuild;
    }

    public String getSpecificationTitle() {
        return null;
    }

    public String getInternalDeveloperVisibleFormat() {
        return major + "." + maint + "." + interim + "." + majorRebuild + "." + techRelease + "." + rebuild;
    }

    public String getMajorReleaseNumber() {
        return major;
    }

    public String getMaintenanceReleaseNumber() {
        return maint;
    }

    public String getInterimVersionNumber() {
        return interim;
    }

    public String getMajorRebuildDesignator() {
        return majorRebuild;
    }

    public String getTechnologyReleaseDesignator() {
        return techRelease;
    }

    public String getRebuildDesignator() {
        return rebuild;
    }

    public String getRebuildDate() {
        return null;
    }

    public Date getRebuildDateAsDate() {
        return null;
    }

    public String getManifestClassPath() {
        return null;
    }

    public String getMainClass() {
        return null;
    }

    /**
     * Ordered by the developer format, which holds every field.
     */
    public int compareTo(Object o) {
        // Compared as text, character by character, so fields need the same width to order
        // numerically: 09.20 orders above 09.10. Any argument that is not an INgrp throws
        // ClassCastException.
        return getInternalDeveloperVisibleFormat().compareTo(((INgrp) o).getInternalDeveloperVisibleFormat());
    }

    public String toString() {
        return getInternalDeveloperVisibleFormat();
    }
}
