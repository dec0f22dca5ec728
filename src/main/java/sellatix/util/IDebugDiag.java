package sellatix.util;

/**
 * A debug node that can dump its diagnostic state on request.
 */
public interface IDebugDiag {
    void dumpDiag();
}
