/*
 * IOException subtype for SCKFWD protocol failures, built from a message, an unrecognised numeric
 * code, or nothing.
 */
package sellatix.util.proxy;

import java.io.IOException;

/**
 * Signals failures of the SCKFWD protocol.
 */

public class SckfwdException extends IOException {

    SckfwdException() {
        super();
    }

    SckfwdException(int code) {
        super("SCKFWD failed with unknown code " + code);
    }

    SckfwdException(String message) {
        super(message);
    }
}
