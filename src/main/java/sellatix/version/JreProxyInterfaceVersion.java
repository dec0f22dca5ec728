/*
 * Compares and judges JRE versions for the launcher's interface-version checks, leaving all
 * parsing and ordering to JreVersion. An instance holds one JreVersion, which is the running JRE's
 * unless setVersion replaces it. The two ordering methods accept only another instance of this
 * class and throw InvalidScopeException for any other type. Compatibility looks only at the other
 * instance's version against the minimum, and build information is the launcher's shared record.
 */
package sellatix.version;

/**
 * The JRE that the launcher may start the client with. Compatible with another instance whose
 * version meets the minimum; a compatible JRE that is not a supported one is offered to the user.
 */
public class JreProxyInterfaceVersion extends AbstractInterfaceVersion {
    /**
     * Defaults to the JRE this process runs on; a caller that describes another JRE sets it first.
     */
    private JreVersion version = JreVersion.USER_VERSION;

    public JreProxyInterfaceVersion() {
    }

    public static boolean meetsMinimumJreRequirements(JreVersion version) {
        return version.compareTo(JreVersion.MINIMUM_VERSION) >= 0;
    }

    public static boolean isSupportedJre(JreVersion version) {
        return JreVersion.isSupported(version);
    }

    public static boolean isRecommendedJre(String version) {
        return JreVersion.RECOMMENDED_VERSION.isFamilyOf(new JreVersion(version));
    }

    public void setVersion(JreVersion version) {
        this.version = version;
    }

    public Object getVersion() {
        return version;
    }

    public IBuildInformation getBuildInformation() {
        return LauncherInterfaceVersion.BUILD_INFORMATION;
    }

    /**
     * Positive only when this version orders above the other's; a different interface type throws
     * rather than comparing.
     */
    public boolean isNewerThan(AbstractInterfaceVersion interfaceVersion) throws InvalidScopeException {
        return version.compareTo(jreVersionOf(interfaceVersion)) > 0;
    }

    public boolean isSameVersionAs(AbstractInterfaceVersion interfaceVersion) throws InvalidScopeException {
        return version.compareTo(jreVersionOf(interfaceVersion)) == 0;
    }

    /**
     * This instance's own version plays no part: any JreProxyInterfaceVersion whose version is at
     * least MINIMUM_VERSION is compatible, and any other type gives UNKNOWN instead of throwing.
     */
    public Compatibility getCompatibilityWith(AbstractInterfaceVersion aiVersion) {
        if (!(aiVersion instanceof JreProxyInterfaceVersion))
            return Compatibility.UNKNOWN;
        return meetsMinimumJreRequirements((JreVersion) aiVersion.getVersion()) ? Compatibility.COMPATIBLE : Compatibility.INCOMPATIBLE;
    }

    /**
     * Shared by both ordering methods, so each rejects a foreign type in the same way.
     */
    private static JreVersion jreVersionOf(AbstractInterfaceVersion interfaceVersion) throws InvalidScopeException {
        if (!(interfaceVersion instanceof JreProxyInterfaceVersion))
            throw new InvalidScopeException("jre");
        return (JreVersion) interfaceVersion.getVersion();
    }
}
