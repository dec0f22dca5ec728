package sellatix.util.proxy;

/**
 * SCKFWD reply code 8: address type not supported.
 */
public class SckfwdUnsupportedAddressException extends SckfwdException {

    SckfwdUnsupportedAddressException() {
        super("address type not supported");
    }
}
