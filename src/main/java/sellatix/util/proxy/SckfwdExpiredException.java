package sellatix.util.proxy;

/**
 * SCKFWD reply code 6: TTL expired.
 */
public class SckfwdExpiredException extends SckfwdException {

    SckfwdExpiredException() {
        super("TTL expired");
    }
}
