package sellatix.util.proxy;

/**
 * SCKFWD reply code 2: not allowed by ruleset.
 */
public class SckfwdDisallowedException extends SckfwdException {

    SckfwdDisallowedException() {
        super("not allowed by ruleset");
    }
}
