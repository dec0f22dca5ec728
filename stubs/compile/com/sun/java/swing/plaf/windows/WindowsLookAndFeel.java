/*
 * Stand-in for the Windows look and feel of Windows JDKs, which other JDKs do not have.
 * It is the Metal look and feel under the Windows name, supported only on Windows.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {
    public boolean isSupportedLookAndFeel() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
