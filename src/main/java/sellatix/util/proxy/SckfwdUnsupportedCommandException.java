package sellatix.util.proxy;

/**
 * SCKFWD reply code 7: command not supported.
 */
public class SckfwdUnsupportedCommandException extends SckfwdException {

    SckfwdUnsupportedCommandException() {
        super("command not supported");
    }
}
