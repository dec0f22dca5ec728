package sellatix.util;

import java.io.File;

/**
 * Told by FileDeleteMonitor when a watched file has been deleted.
 */
public interface FileDeleteListener {
    void fileDeleted(File file);
}
