package sellatix.util.proxy;

/**
 * SCKFWD reply code 3: network unreachable.
 */
public class SckfwdUnreachableNetException extends SckfwdException {

    SckfwdUnreachableNetException() {
        super("network unreachable");
    }
}
