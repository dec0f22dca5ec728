/*
 * Acts as a pluggable RMI class loader provider that forwards class loading, proxy loading and
 * loader lookup to the JDK's sun.rmi.server.LoaderHandler, substituting a default loader when the
 * caller supplies none. loadClass and loadProxyClass install that loader as the thread's context
 * class loader only for the length of the delegated call. getClassAnnotation builds the codebase
 * string itself. It uses the internal handler's private codebaseProperty field, its
 * codebaseLoaders map and its loader's getClassAnnotation method, all reached through reflection
 * objects looked up once at class initialisation. Lookup and access failures are reported through
 * the shared KDebug logger and replaced with null, an empty string or false.
 */
package sellatix.util.rmi;

import sellatix.launcher.Bootstrap;
import sellatix.launcher.CTMBootstrap;
import sellatix.util.KDebug;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.server.RMIClassLoaderSpi;
import java.security.Permission;
import java.util.Map;

/**
 * RMI class loader provider that delegates to the internal rmi LoaderHandler.
 */

public class LoaderHandler extends RMIClassLoaderSpi
{
    /**
     * Implementation:
     *
     * We basically reuse the rmi versions of these methods and specialize them (i.e. delegate things:
     * e.g. get the correct default classloader from our jar.
     */

    @Override
    public Class<?> loadClass(String name,
                              String codebase,
                              ClassLoader extLoader)
            throws MalformedURLException,
                   ClassNotFoundException
    {
        if (db.isFinestEnabled()) db.finest("loadClass: '" + name + "', " + codebase);

        // A null extLoader is replaced by the first non-null of the two bootstrap interface
        // loaders. The result can still be null, in which case the context loader is left
        // unchanged and null is passed on to the internal handler.
        ClassLoader cl = getDefaultLoader(extLoader);
        // Saved so the finally block can put it back whether the delegated load returns or throws;
        // without it the thread would keep the substituted loader.
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();

        if (cl != null) Thread.currentThread().setContextClassLoader(cl);

        Class<?> ans = null;
        try {
            ans = sun.rmi.server.LoaderHandler.loadClass(name, codebase, cl);
        } catch (ClassNotFoundException cnf) {
            // Only a ClassNotFoundException is logged, and it is rethrown unchanged; other
            // exceptions pass through without logging.
            if (db.isFinerEnabled()) db.finer("loadClass failed for: '" + name + "', " + codebase);
            throw cnf;
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }

        return ans;
    }

    @Override
    public Class<?> loadProxyClass(String name,
                                   String[] interfaces,
                                   ClassLoader extLoader)
            throws MalformedURLException,
                   ClassNotFoundException
    {
        // The interface names are joined with a leading space each, e.g. {"A","B"} logs " A B"; a
        // null array logs nothing after the name.
        if (db.isFinestEnabled()) {
            StringBuffer sb = new StringBuffer();
            int ilen = (interfaces == null ? 0 : interfaces.length);
            for (int i = 0; i < ilen; i++) {
                sb.append(" ").append(interfaces[i]);
            }
            db.finest("loadProxyClass: '" + name + "', " + sb.toString());
        }

        // Same loader substitution and context-loader swap as loadClass, but failures propagate
        // without any logging.
        ClassLoader cl = getDefaultLoader(extLoader);
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();

        if (cl != null) Thread.currentThread().setContextClassLoader(cl);

        Class<?> ans = null;
        try {
            ans = sun.rmi.server.LoaderHandler.loadProxyClass(name, interfaces, cl);
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }

        return ans;
    }

    @Override
    public ClassLoader getClassLoader(String codebase)
            throws MalformedURLException
    {
        // Unlike the loading methods, no default loader is substituted here; the codebase goes to
        // the internal handler as given.
        return sun.rmi.server.LoaderHandler.getClassLoader(codebase);
    }

    @Override
    public String getClassAnnotation(Class<?> cl) {

        String ans = null;

        String className = cl.getName();
        // Array classes are named by descriptor, e.g. "[[I" for int[][] or "[Ljava.lang.String;"
        // for String[]. For "[[I" the loop stops at index 2, finds 'I' rather than 'L' and returns
        // null. Object arrays fall through and are annotated like their element class, since an
        // array class reports its element type's loader.
        int len = className.length();

        // Test for an array:

        if (len > 0 && className.charAt(0) == '[') {

            // Skip over array designators:

            int i = 1;
            while (len > i && className.charAt(i) == '[') i++;

            // Skip arrays of primitives:

            if (len > i && className.charAt(i) != 'L') return null;
        }

        ClassLoader loader = cl.getClassLoader();

        // A null loader (the bootstrap loader), or one the internal handler has already registered
        // in codebaseLoaders, gets the cached codebase property alone.
        if (loader == null || codebaseLoadersContainsKey(loader))
            return codebaseProperty;

        // Loaders of the internal handler's Loader class are recognised by class name and asked
        // for their own annotation through reflection.
        if (isRMIInternalClassLoader(loader)) {
            ans = getLoaderClassAnnotation(loader);
        }

        else if (loader instanceof URLClassLoader) {

            // When a security manager is installed, the permission for opening each URL is checked
            // first. A denial or an I/O error while opening leaves ans null, so the codebase
            // property is used instead.
            try {

                /*
                 * If loader is an URLClassLoader, use it to derive
                 * the annotation.
                 */

                URL[] urls = ((URLClassLoader) loader).getURLs();
                if (urls != null) {
                    SecurityManager security =
                            System.getSecurityManager();
                    if (security != null) {
                        for (int i = 0; i < urls.length; i++) {
                            Permission p =
                                    urls[i].openConnection().getPermission();
                            if (p != null) {
                                security.checkPermission(p);
                            }
                        }
                    }
                    ans = urlsToPath(urls, codebaseProperty);
                }
            } catch (SecurityException ex) {
                // ignore it
            } catch (IOException ex) {
                // ignore it
            }
        }

        // Also covers a URLClassLoader that returns null URLs and a loader of none of the
        // recognised kinds. The "" that getLoaderClassAnnotation gives on failure is not null, so
        // it is returned as is.
        if (ans == null) ans = codebaseProperty;

        if (db.isFinestEnabled()) db.finest("+++ CB annot for " + cl.getName() + ": " + ans);

        return ans;
    }

    // Utilities:

    protected final static String rmiInternalClass = "sun.rmi.server.LoaderHandler";
    /**
     * The internal classes are resolved by name; isRMIInternalClassLoader compares loader class
     * names against this second string.
     */
    protected final static String rmiInternalLoaderClass = "sun.rmi.server.LoaderHandler$Loader";

    // Before the lookups below, since a failed one reports through it.
    private static KDebug db = new KDebug("LoaderHandler");

    // The following block of caching lookups is reliant upon the rmi implementation classes.

    protected final static Class internalHandlerClass = _getClass(rmiInternalClass);
    /**
     * Like the line above, each of these is resolved once during class initialisation, in
     * declaration order, because the field and method lookups take the classes found first. A
     * failed lookup is reported and leaves its field null.
     */
    protected final static Class  internalCLClass = _getClass(rmiInternalLoaderClass);
    protected final static Field  cbField = _getField("codebaseProperty", internalHandlerClass);
    protected final static Field  cbLoadersField = _getField("codebaseLoaders", internalHandlerClass);
    protected final static Method getClassAnnotationMethod = _getMethod("getClassAnnotation",internalCLClass);

    /**
     * Joins the per-URL strings with single spaces, the separator RMI codebase lists use. E.g. two
     * URLs with paths /a.jar and /b.jar under property P give "P/a.jar P/b.jar". An empty array
     * gives null, which getClassAnnotation replaces with the property.
     */
    protected static String urlsToPath(URL[] CodebaseArray, String codebaseProperty) {
        /*
         * Count the URLs.
         */
        if (CodebaseArray.length == 0) {
            return null;

        } else if (CodebaseArray.length == 1) {
            return url2String(CodebaseArray[0],codebaseProperty);

        } else {
            StringBuffer codebase = new StringBuffer(url2String(CodebaseArray[0], codebaseProperty));
            for (int i = 1; i < CodebaseArray.length; ++i) {
                codebase.append(' ');
                codebase.append(url2String(CodebaseArray[i], codebaseProperty));
            }
            return codebase.toString();
        }
    }

    /**
     * With a non-empty property only the URL's path is kept and appended to the property, so the
     * URL's own protocol and host are dropped. A null or empty property yields the full URL text.
     */
    protected static String url2String(URL url, String codebaseProperty) {
        if (codebaseProperty != null && codebaseProperty.length() != 0) {
            StringBuffer buf = new StringBuffer(codebaseProperty);
            buf.append(url.getPath());
            return buf.toString();
        } //end if

        /*
         * The property did not exist, so just use
         * URL.toExternalForm().
         */
        return url.toExternalForm();
    }

    /**
     * Reads the internal handler's static codebaseProperty reflectively after opening access to
     * it. On an access failure the error is reported and "" is returned, which url2String treats
     * like an absent property.
     */
    protected static String getCodebaseProperty() {
        String ans = "";
        try {
            cbField.setAccessible(true);
            ans = (String)cbField.get(null);
        } catch (IllegalArgumentException ex) {
            displayFatal("couldn't access field: " + cbField.getName(), ex);
        } catch (IllegalAccessException ex) {
            displayFatal("couldn't access field: " + cbField.getName(), ex);
        }
        return ans;
    }

    /**
     * Looks the loader up as a key in the internal handler's static codebaseLoaders map. An access
     * failure is reported and answers false, so the caller moves on to the remaining cases.
     */
    protected static boolean codebaseLoadersContainsKey(ClassLoader cl) {
        try {
            cbLoadersField.setAccessible(true);
            Map<ClassLoader, ?> codebaseLoaders = (Map<ClassLoader, ?>) cbLoadersField.get(null);
            return codebaseLoaders.containsKey(cl);
        } catch (IllegalArgumentException ex) {
            displayFatal("couldn't access field: " + cbLoadersField.getName(), ex);
        } catch (IllegalAccessException ex) {
            displayFatal("couldn't access field: " + cbLoadersField.getName(), ex);
        }
        return false;
    }

    protected static boolean isRMIInternalClassLoader(ClassLoader cl) {
        if (cl == null) return false;
        // Compares the exact runtime class name, so subclasses of the internal Loader do not
        // count.
        return cl.getClass().getName().equals(rmiInternalLoaderClass);
    }

    /**
     * Calls the internal loader's no-argument getClassAnnotation reflectively. Any reflection
     * failure, including an exception thrown inside that method, is reported and yields "".
     */
    protected static String getLoaderClassAnnotation(ClassLoader cl) {

        String ans = "";
        try {
            getClassAnnotationMethod.setAccessible(true);
            ans = (String)getClassAnnotationMethod.invoke(cl, null);
        } catch (IllegalArgumentException ex) {
            displayFatal("couldn't invoke method: " + getClassAnnotationMethod.getName(), ex);
        } catch (IllegalAccessException ex) {
            displayFatal("couldn't invoke method: " + getClassAnnotationMethod.getName(), ex);
        } catch (InvocationTargetException ex) {
            displayFatal("couldn't invoke method: " + getClassAnnotationMethod.getName(), ex);
        }

        return ans;
    }

    // Singleton behavior: compute once per JVM.
    protected static String codebaseProperty = null;
    static {
        // Runs once when the class initialises, after the reflective lookups above, because
        // getCodebaseProperty reads cbField.
        codebaseProperty = getCodebaseProperty();
    }

    /*
     * Return Class.forName(name), or null after reporting
     * that the reflective resource can't be obtained.
     */

    static protected Class _getClass(String name) {
        Class c = null;
        try {
            // Class.forName with one argument resolves through this class's own loader.
            c = Class.forName(name);
        } catch (ClassNotFoundException ex) {
            displayFatal("can't load class: " + name
                        , ex);
        }
        return c;
    }

    /*
     * Return a field object, or null after reporting that
     * the resource can't be obtained.
     */

    static protected Field _getField(String name, Class theClass) {
        Field f = null;
        try {
            // getDeclaredField also finds private fields, which the accessors above open with
            // setAccessible before reading.
            f = theClass.getDeclaredField(name);
        } catch (NoSuchFieldException ex) {
            displayFatal("can't lookup field: " + name
                         + " in class " + theClass.getName()
                         , ex);
        } catch (NullPointerException ex) {
            displayFatal("can't lookup field: " + name
                         + " in class " + theClass.getName()
                         , ex);
        } catch (SecurityException ex) {
            displayFatal("can't lookup field: " + name
                         + " in class " + theClass.getName()
                         , ex);
        }
        return f;
    }


    /*
     * Return a method object, or null after reporting that
     * the resource can't be obtained.
     */

    static protected Method _getMethod(String name, Class theClass) {
        Method m = null;
        try {
            // A null parameter-type array selects the method that takes no parameters.
            m = theClass.getDeclaredMethod(name,null);
        } catch (NoSuchMethodException ex) {
            displayFatal("can't lookup method: " + name
                         + " in class " + theClass.getName()
                         , ex);
        } catch (NullPointerException ex) {
            displayFatal("can't lookup method: " + name
                         + " in class " + theClass.getName()
                         , ex);
        } catch (SecurityException ex) {
            displayFatal("can't lookup method: " + name
                         + " in class " + theClass.getName()
                         , ex);
        }
        return m;
    }

    /*
     * Report a fatal lookup failure with its stack trace.
     */

    static private void displayFatal(String message, Throwable ex) {
        // The log level is raised to FINEST and not restored afterwards.
        LoaderHandler.db.setLogLevel("FINEST");
        LoaderHandler.db.println(message);
        KDebug.printStackTrace(ex);
    }

    /**
     * Fallback order: the caller's loader, then CTMBootstrap's interface loader, then Bootstrap's.
     * The result is null only when all three are null.
     */
    protected ClassLoader getDefaultLoader(ClassLoader cl) {

        ClassLoader ans = cl;

        if (ans == null) ans = CTMBootstrap.getIFClassLoader();
        if (ans == null) ans = Bootstrap.getIFClassLoader();

        if (db.isFinerEnabled()) db.finer("default CL is now: " + (ans == null ? "null" : ans.toString()));

        return ans;
    }

}
