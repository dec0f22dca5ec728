/*
 * Reports and orders the launcher's own version from one shared build record, which is read when
 * the class initializes. The customer-visible text serves as the version. Ordering compares Ngrp
 * records and accepts only other LauncherInterfaceVersion instances, throwing
 * InvalidScopeException otherwise. Any two launcher versions count as compatible.
 */
package sellatix.version;

/**
 * The launcher jar's version, read from its manifest (Specification-Title "bootstrap").
 * Compatible with any other launcher version.
 */
public class LauncherInterfaceVersion extends AbstractInterfaceVersion {
    /**
     * The empty braces make an anonymous subclass; this class's loader decides which manifest is
     * read. JreProxyInterfaceVersion returns this same object.
     */
    static final IBuildInformation BUILD_INFORMATION =
        new AbstractJarBuildInformation(AbstractJarBuildInformation.LAUNCHER_MANIFEST, LauncherInterfaceVersion.class.getClassLoader()) {};

    public LauncherInterfaceVersion() {
    }

    public Object getVersion() {
        return BUILD_INFORMATION.getNgrp().getExternalCustomerVisibleFormat();
    }

    public IBuildInformation getBuildInformation() {
        return BUILD_INFORMATION;
    }

    public boolean isNewerThan(AbstractInterfaceVersion interfaceVersion) throws InvalidScopeException {
        // Compares the Ngrp records, which order by their developer text.
        return BUILD_INFORMATION.getNgrp().compareTo(launcherNgrpOf(interfaceVersion)) > 0;
    }

    public boolean isSameVersionAs(AbstractInterfaceVersion interfaceVersion) throws InvalidScopeException {
        return BUILD_INFORMATION.getNgrp().compareTo(launcherNgrpOf(interfaceVersion)) == 0;
    }

    public Compatibility getCompatibilityWith(AbstractInterfaceVersion aiVersion) {
        return aiVersion instanceof LauncherInterfaceVersion ? Compatibility.COMPATIBLE : Compatibility.UNKNOWN;
    }

    /**
     * Reads the other side's record through its getter, and rejects any type that is not a
     * launcher version.
     */
    private static Ngrp launcherNgrpOf(AbstractInterfaceVersion interfaceVersion) throws InvalidScopeException {
        if (!(interfaceVersion instanceof LauncherInterfaceVersion))
            throw new InvalidScopeException(InternalLayerVersion.LAUNCHER);
        return interfaceVersion.getBuildInformation().getNgrp();
    }
}
