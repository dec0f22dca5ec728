/*
 * Stand-in for org.jacorb.util.LoggerFactory of the JacORB releases before 2.x, which no registry
 * serves: the plug-in point for JacORB's logging back end.
 */
package org.jacorb.util;

import java.io.IOException;

import org.apache.avalon.framework.logger.Logger;

public interface LoggerFactory {
    String getLoggingBackendName();

    Logger getNamedLogger(String name);

    Logger getNamedRootLogger(String name);

    Logger getNamedLogger(String name, String fileName, long maxFileSize) throws IOException;
}
