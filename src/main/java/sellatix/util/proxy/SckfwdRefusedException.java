package sellatix.util.proxy;

/**
 * SCKFWD reply code 5: connection refused.
 */
public class SckfwdRefusedException extends SckfwdException {

    SckfwdRefusedException() {
        super("connection refused");
    }
}
