package sellatix.util.proxy;

/**
 * SCKFWD reply code 4: host unreachable.
 */
public class SckfwdUnreachableHostException extends SckfwdException {

    SckfwdUnreachableHostException() {
        super("host unreachable");
    }
}
