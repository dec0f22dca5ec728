/*
 * Fills build details (source type, branch path, a timestamp and an Ngrp release number) from a
 * jar manifest found through a class loader. The constructor picks the first META-INF/MANIFEST.MF
 * whose Specification-Title contains the given ident, then reads required entries from its
 * Build-version section. A missing manifest, a missing entry, an unsupported format version or any
 * other exception resets every field to the "???" placeholders instead of failing construction.
 */
package sellatix.version;

import sellatix.util.KDebug;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public abstract class AbstractJarBuildInformation implements IBuildInformation {
    private String sourceType;
    private String branchPath;
    private long timeStamp;
    private Ngrp ngrp;

    protected static KDebug db = new KDebug("AbstractJarBuildInformation");

    // manifest attribute strings
    private static final String JAR_COVERAGE_OUTPUT_FILE = "Emma-Output-File";
    /**
     * All entries below are read from this named section, not from the main attributes; only the
     * coverage entry is optional.
     */
    private static final String JAR_BUILD_INFORMATION_SECTION = "Build-version";
    private static final String JAR_BUILD_INFORMATION_VERSION = "Implementation-version";
    private static final String JAR_VERSION_VIEW = "Version-View";
    private static final String JAR_VERSION_TSTAMP = "Version-Timestamp";
    private static final String JAR_SOURCE_TYPE = "Source-type";
    private static final String NGRP_MAJOR_RLS = "NGRP-Major-Release";
    private static final String NGRP_MAINT_RLS = "NGRP-Maintenance-Release";
    private static final String NGRP_INTERIM_VER = "NGRP-Interim-Version-Number";
    private static final String NGRP_MAJOR_REBUILD_DES = "NGRP-Major-Rebuild-Designator";
    private static final String NGRP_MAJOR_TECH_RLS_DES = "NGRP-Technology-Release-Designator";
    private static final String NGRP_REBUILD_DES = "NGRP-Rebuild-Designator";

    /**
     * Placeholder for every string field when no usable manifest is found.
     */
    private static final String UNKNOWN = "???";

    /**
     * These idents are lower case, which suits the lower-cased Specification-Title search in
     * getManifest.
     */
    static final String ELEMENT_MANIFEST = "element";
    static final String INTERFACE_MANIFEST = "interface";
    static final String LAUNCHER_MANIFEST = "bootstrap";
    static final String NETWORK_MANIFEST = "network";

    public AbstractJarBuildInformation(String ident) {
        this(ident, null);
    }

    /**
     * A null clsLoader makes getManifest search the loader of this object's runtime class.
     */
    public AbstractJarBuildInformation(String ident, ClassLoader clsLoader) {
        Manifest jarManifest = getManifest(ident, clsLoader);
        try {
            if (jarManifest != null) {
                // If the section is absent, attrs is null and the resulting exception reaches the
                // last catch below, so the object still ends up holding placeholder values.
                Attributes attrs = jarManifest.getAttributes(JAR_BUILD_INFORMATION_SECTION);
                String version = getAttribute(attrs, JAR_BUILD_INFORMATION_VERSION);

                // Only format version 1.0 is understood; any other value abandons all the
                // remaining entries.
                if (!version.equals("1.0")) {
                    throw new InvalidImplVersionException(ident);
                }

                sourceType = getAttribute(attrs, JAR_SOURCE_TYPE);
                branchPath = getAttribute(attrs, JAR_VERSION_VIEW);
                // Long.decode also accepts hex with a 0x prefix and octal with a leading zero. A
                // non-number throws NumberFormatException, which the last catch handles.
                timeStamp = Long.decode(getAttribute(attrs, JAR_VERSION_TSTAMP)).longValue();
                ngrp = getNgrpFromAttr(attrs);

                // The system property is set only when the manifest names a coverage output file.
                // Its absence is expected and skipped silently, while other failures are only
                // logged and keep the values already read.
                try {
                    /* The coverage output property is only set when the
                     * coverage attribute is present in the manifest.
                     */

                    System.setProperty("emma.coverage.out.file", getAttribute(attrs, JAR_COVERAGE_OUTPUT_FILE));
                } catch (AttrNotPresentException ex) {
                    // the coverage attribute is optional

                } catch (Exception ex) {
                    db.fine(ex.getMessage());
                }

            } else {
                makeEmptyBuildInformation();
            }

        } catch (InvalidImplVersionException ex) {
            db.fine(ex.getMessage());
            makeEmptyBuildInformation();

        } catch (AttrNotPresentException ex) {
            db.fine(ex.getMessage());
            makeEmptyBuildInformation();

        } catch (Exception ex) {
            db.fine(ex.getMessage());
            makeEmptyBuildInformation();
        }

    }

    /**
     * Set up default build information in the event of an exception, etc.
     * just renders the manifest values to this:
     * ???.???.???.???.???.???
     */
    private void makeEmptyBuildInformation() {
        sourceType = UNKNOWN;
        branchPath = UNKNOWN;
        // Long.MIN_VALUE marks an unknown timestamp, below any real one.
        timeStamp = Long.MIN_VALUE;
        ngrp = new Ngrp(UNKNOWN,UNKNOWN,UNKNOWN,UNKNOWN, UNKNOWN, UNKNOWN);
    }

    public String getSourceType() {
        return sourceType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * The stored stamp counts seconds; e.g. 60 becomes a Date 60,000 ms after the epoch.
     */
    public Date getDate() {
        return new Date(timeStamp * 1000);
    }

    public String getBranchPath() {
        return branchPath;
    }

    public Ngrp getNgrp() {
        return ngrp;
    }

    private Manifest getManifest(String manifestTitle, ClassLoader clsLoader) {
        Manifest ret = null;

        // Defaults to the loader of the concrete subclass, since getClass() returns the runtime
        // class.
        if (clsLoader == null) clsLoader = this.getClass().getClassLoader();

        try {
            // Every manifest visible to the loader is returned, in the loader's search order.
            Enumeration manifestEnum = clsLoader.getResources("META-INF/MANIFEST.MF");
            db.fine("Looking for manifest for " + manifestTitle);

            while (manifestEnum.hasMoreElements()) {
                URL url = (URL) manifestEnum.nextElement();
                db.fine("Checking " + url.toString());
                InputStream is = null;
                try {
                    Manifest manifest = new Manifest();
                    manifest.read(is = url.openStream());
                    Attributes attrs = manifest.getMainAttributes();
                    if (attrs != null) {
                        String specTitle = attrs.getValue(Attributes.Name.SPECIFICATION_TITLE);
                        if (specTitle != null) {
                            // The title is lower-cased before the substring test, so an ident
                            // containing upper-case letters never matches. A null ident accepts
                            // the first manifest that has any Specification-Title. The first match
                            // ends the scan.
                            if (manifestTitle == null || specTitle.toLowerCase(Locale.ENGLISH).indexOf(manifestTitle) != -1) {
                                db.fine("Manifest found");
                                ret = manifest;
                                break;
                            }
                        } else {
                            db.fine("No Specification-Title in manifest");
                        }
                    } else {
                        db.fine("No attrs in manifest");
                    }
                } finally {
                    // Each opened stream is closed, whether its manifest matched or not.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ex) {
                            // make it quiet
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            // An I/O failure is logged and ends the search with no manifest.
            db.printStackTrace(ioe);
        }

        if (ret == null)
            db.fine("Manifest not found");

        return ret;
    }

    /**
     * Presence is tested first so that a missing entry raises AttrNotPresentException instead of
     * returning null; the constructor relies on that to fall back to placeholders.
     */
    private String getAttribute(Attributes attrs, String theAttrName) throws AttrNotPresentException {

        Attributes.Name attName = new Attributes.Name(theAttrName);
        if (attrs.containsKey(attName)) {
            return attrs.getValue(attName);
        }
        throw new AttrNotPresentException(theAttrName);
    }

    /**
     * All six release parts are required; the first missing one aborts the whole build
     * information.
     */
    private Ngrp getNgrpFromAttr(Attributes attr) throws AttrNotPresentException {

        String majorRelease = getAttribute(attr, NGRP_MAJOR_RLS);
        String maintRelease = getAttribute(attr, NGRP_MAINT_RLS);
        String interimVer = getAttribute(attr, NGRP_INTERIM_VER);
        String majorRebuild = getAttribute(attr, NGRP_MAJOR_REBUILD_DES);
        String techRelease = getAttribute(attr, NGRP_MAJOR_TECH_RLS_DES);
        String rebuilds = getAttribute(attr, NGRP_REBUILD_DES);

        return new Ngrp(majorRelease, maintRelease, interimVer, majorRebuild, techRelease, rebuilds);
    }

    /**
     * Inner, non-static classes private to this type; their no-argument constructors put "???" in
     * the message.
     */
    private class AttrNotPresentException extends Exception {
        AttrNotPresentException() {
            this(UNKNOWN);
        }

        AttrNotPresentException(String theAttrName) {
            super("The attribute " + theAttrName + " was not found in the manifest.");
        }
    }

    private class InvalidImplVersionException extends Exception {
        InvalidImplVersionException() {
            this(UNKNOWN);
        }

        InvalidImplVersionException(String jarName) {
            super("The version is incorrect for the " + jarName + " jar file.");
        }
    }
}
