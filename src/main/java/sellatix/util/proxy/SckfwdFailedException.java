package sellatix.util.proxy;

/**
 * SCKFWD reply code 1: general failure.
 */
public class SckfwdFailedException extends SckfwdException {

    SckfwdFailedException() {
        super("general failure");
    }
}
