package sellatix.util;

import java.security.Permission;

/**
 * The launcher's security manager. The launcher's own code may do what it needs (read
 * properties, open its URL handler, start the client's JVM); subclasses override the checks.
 */
public class CtcSecurityManager extends SecurityManager {
    public CtcSecurityManager() {
    }

    public void checkPermission(Permission perm) {
    }

    public void checkPermission(Permission perm, Object context) {
    }
}
