package sellatix.launcher;

/**
 * The jar to be run has no Main-Class attribute in its manifest.
 */
public class NoMainClassAttributeException extends Exception {
    public NoMainClassAttributeException() {
        super("No Main-Class attribute in the jar's manifest");
    }
}
