package sellatix.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A URLClassLoader whose jars can be let go of, so that they can be deleted after use.
 */
public class DisposableURLClassLoader extends URLClassLoader {
    private static KDebug db = new KDebug("DisposableURLClassLoader");

    public DisposableURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void dispose() {
        try {
            close();
        } catch (IOException e) {
            db.printStackTrace(e);
        }
    }
}
