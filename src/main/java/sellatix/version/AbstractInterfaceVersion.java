/*
 * Defines the version contract that concrete interface versions implement, plus shared logic built
 * on it: instance loads and creates an implementation by class name, and isCompatibleWith merges
 * the two sides' one-way compatibility verdicts into a single yes or no.
 */
package sellatix.version;

/**
 * Establishes contract for version (comparison) methods.
 */

public abstract class AbstractInterfaceVersion {

    public abstract Object getVersion();

    public abstract IBuildInformation getBuildInformation();

    public abstract boolean isNewerThan(AbstractInterfaceVersion interfaceVersion)
            throws InvalidScopeException;

    public abstract boolean isSameVersionAs(AbstractInterfaceVersion interfaceVersion)
            throws InvalidScopeException;

    public abstract Compatibility getCompatibilityWith(AbstractInterfaceVersion aiVersion);

    public final String getVersionInExternalCustomerFormat() {
        return this.getBuildInformation().getNgrp().getExternalCustomerVisibleFormat();
    }

    /**
     * Needs a public no-argument constructor; a class that is not a subclass fails on the cast.
     */
    public static AbstractInterfaceVersion instance(String className, ClassLoader classloader)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        Class clazz = classloader.loadClass(className);
        return (AbstractInterfaceVersion) clazz.newInstance();
    }

    /**
     * A FORCE_INCOMPATIBLE from either side wins, then a FORCE_COMPATIBLE from either side.
     * Otherwise one side must say COMPATIBLE and the other COMPATIBLE or UNKNOWN. E.g.
     * INCOMPATIBLE against FORCE_COMPATIBLE gives true, while UNKNOWN both ways gives false. A
     * null argument counts as UNKNOWN for the other side.
     */
    public final boolean isCompatibleWith(AbstractInterfaceVersion EMS) {

        Compatibility CM = this.getCompatibilityWith(EMS);
        Compatibility EMSCM = (EMS == null ? Compatibility.UNKNOWN : EMS.getCompatibilityWith(this));

        boolean ans = true;

        if (CM == Compatibility.FORCE_INCOMPATIBLE) {
            ans = false;

        } else if (EMSCM == Compatibility.FORCE_INCOMPATIBLE) {
            ans = false;

        } else if (CM == Compatibility.FORCE_COMPATIBLE) {
            ans = true;

        } else if (EMSCM == Compatibility.FORCE_COMPATIBLE) {
            ans = true;

        } else if (CM == Compatibility.COMPATIBLE && EMSCM == Compatibility.COMPATIBLE) {
            ans = true;

        } else if (CM == Compatibility.COMPATIBLE && EMSCM == Compatibility.UNKNOWN) {
            ans = true;

        } else if (CM == Compatibility.UNKNOWN && EMSCM == Compatibility.COMPATIBLE) {
            ans = true;

        } else {
            ans = false;
        }
        return ans;
    }
}
