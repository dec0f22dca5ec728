package sellatix.version;

/**
 * Fixed set of five compatibility values in the typesafe-enum style: the private constructor means
 * only these constants exist, so callers compare them by identity.
 */
public final class Compatibility {

    private final static int _COMPATIBLE = 0;
    public final static Compatibility COMPATIBLE = new Compatibility(_COMPATIBLE);

    private final static int _INCOMPATIBLE = 1;
    public final static Compatibility INCOMPATIBLE = new Compatibility(_INCOMPATIBLE);

    private final static int _UNKNOWN = 2;
    public final static Compatibility UNKNOWN = new Compatibility(_UNKNOWN);

    private final static int _FORCE_COMPATIBLE = 3;
    public final static Compatibility FORCE_COMPATIBLE = new Compatibility(_FORCE_COMPATIBLE);

    private final static int _FORCE_INCOMPATIBLE = 4;
    public final static Compatibility FORCE_INCOMPATIBLE = new Compatibility(_FORCE_INCOMPATIBLE);

    private int value;

    private Compatibility(int value) {
        this.value = value;
    }

    /**
     * Returns the constant's int code, from 0 for COMPATIBLE through 4 for FORCE_INCOMPATIBLE.
     */
    public int getValue() {
        return value;
    }
}
