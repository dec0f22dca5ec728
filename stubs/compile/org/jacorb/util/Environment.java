/*
 * Stand-in for org.jacorb.util.Environment of the JacORB releases before 2.x, which no registry
 * serves: JacORB's configuration, read here from the system properties.
 */
package org.jacorb.util;

public class Environment {
    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * JacORB's switches are "on" or "off".
     */
    public static boolean isPropertyOn(String key) {
        return "on".equalsIgnoreCase(System.getProperty(key));
    }
}
