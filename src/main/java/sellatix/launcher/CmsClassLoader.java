/*
 * Loads one cached component's jars as a child class loader and refuses to build when a parent
 * loader of the same kind judges the jar incompatible. After that check it instantiates the jar's
 * declared interface version class. Each local jar file is registered with the shared delete
 * monitor. A deletion unregisters that file and posts a JAR_FILE_DELETED event, which receivers
 * can match back to this loader with isMyJar. invokeMain finds a main class from a system property
 * or a jar manifest and calls its static main, and destroy removes the delete registrations and
 * disposes the debug channel.
 */
package sellatix.launcher;

import sellatix.util.EventBus;
import sellatix.util.FileDeleteListener;
import sellatix.util.FileDeleteMonitor;
import sellatix.util.IDebugDiag;
import sellatix.util.JarFileDeleteEvent;
import sellatix.util.KDebug;
import sellatix.version.AbstractInterfaceVersion;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.jar.Attributes;

/**
 * Custom ClassLoader for the CTC launcher.
 *
 * <p>
 * It loads the jars of one cached component and watches them for deletion.
 */
public class CmsClassLoader extends URLClassLoader
          implements FileDeleteListener
{
    /**
     * Debug channel tagged with "CCL" and the jar's file name joined to its version, so it reads
     * myJar and must only be built after myJar is set.
     */
    public class CclDebug extends KDebug
        implements IDebugDiag
    {
        CclDebug()
        {
            super(new String[] { "CCL", 
                                 myJar.fileName() + "-" + myJar.getSwVersion()
                               });
        }

        /**
         * Prints the cached jar name and then each class path URL of the enclosing loader, one per
         * line.
         */
        final public void dumpDiag()
        {
            if(myJar != null)
            {
                println("cachedJar=" + myJar.getCachedName());
            }
            URL [] urls = getURLs();

            if(urls != null)
            {
                for(int i=0; i<urls.length; ++i)
                {
                    println("   " + urls[i].toExternalForm());
                }
            }
        }

        final public void loadClass(String nm)
            throws ClassNotFoundException
        {
            // Loads and initializes the named class through the enclosing loader, so its static
            // initializers run with this loader's class path.
            Class.forName(nm, true, CmsClassLoader.this);
        }
    }

    /**
     * Thrown by the constructor when a parent CmsClassLoader rejects this jar; the message names
     * both jars with their versions.
     */
    public class IncompatibleException extends Exception
    {
        public IncompatibleException()
        {
            super();
        }

        public IncompatibleException(String s)
        {
            super(s);
        }
    }

    /**
     * Names of classes this loader defined itself through findClass; classes supplied by the
     * parent chain are not added.
     */
    private HashSet  myClasses = new HashSet();
    private CachedJar myJar;
    private KDebug    db;

    public static final String JAR_FILE_DELETED = "JAR_DELETED";
    /**
     * Instance of the jar's interface version class, or null when that class can't be found or
     * built; a child loader reads it from its parent during construction.
     */
    private AbstractInterfaceVersion interfaceVersion;

    public CmsClassLoader(CachedJar jar, ClassLoader parent)
        throws IOException, MalformedURLException, Exception
    {
        // The class path is fixed here from the jar's URLs; a later setMainJar call does not
        // change it.
        super(jar.getURLs(), parent);

        myJar = jar;

        // Built after myJar is assigned because the debug tags read the jar's name and version.
        db = new CclDebug();

        if(db.on())
        {
            db.println("<init>");
        }

        if(db.on())
        {
            URL[] urls = getURLs();
            int nn = urls.length;
            db.println("# classpaths: " + nn);

            for(int ii = 0; ii < nn; ++ii)
            {
                db.println("classpath[" + ii + "]: " + urls[ii]);
            }
        }

        if(parent instanceof CmsClassLoader)
        {
            CmsClassLoader cml = (CmsClassLoader)parent;

            // The parent's value is the object its own constructor instantiated, so it is null
            // when the parent jar declared no interface version.
            AbstractInterfaceVersion parentInterfaceVersion = cml.getInterfaceVersion();
            AbstractInterfaceVersion myInterfaceVersion = myJar.getInterfaceVersion();

            // The check depends on both jars declaring an interface version. If they do, the
            // parent's interface version object decides; otherwise the parent's cached jar
            // compares the two jars.
            if(myInterfaceVersion != null && parentInterfaceVersion != null)
            {
                // Compatibility decided by the declared interface versions
                if(!parentInterfaceVersion.isCompatibleWith(myInterfaceVersion))
                    throw new IncompatibleException(   jarName()
                                  + "/" + myJar.getSwVersion()
                                  + " is incompatible with "
                                  + cml.jarName()
                                  + "/" + cml.myJar.getSwVersion()
                               );
            }
            else
            {
                // No interface version: ask the parent's cached jar
                if(!cml.myJar.isCompatibleWith(myJar))
                    throw new IncompatibleException(   jarName()
                                  + "/" + myJar.getSwVersion()
                                  + " is incompatible with "
                                  + cml.jarName()
                                  + "/" + cml.myJar.getSwVersion()
                               );
            }

            if(db.on())
            {
                String child = myJar.toUrl().toExternalForm();
                String par = cml.myJar.toUrl().toExternalForm();

                db.println("[CVM] " + child + " isCompatibleWith " + par);
            }
        }
        // Registration follows the compatibility check, so a rejected jar never gets delete
        // listeners.
        monitorJarFiles();

        // Instantiate the interface version, if any
        try
        {
            // Loaded through this loader, so the class may come from this jar or any parent; a
            // missing class just leaves interfaceVersion null.
            Class icvImplementingClass = loadClass(myJar.getInterfaceVersionClassName());
            interfaceVersion = (AbstractInterfaceVersion) icvImplementingClass.newInstance();
        }
        catch(ClassNotFoundException e)
        {
            // it's ok, this Jar doesn't declare an interface version
        }
        catch(InstantiationException e)
        {
            KDebug.printStackTrace(e);
        }
        catch(IllegalAccessException e)
        {
            KDebug.printStackTrace(e);
        }
    }

    private void monitorJarFiles()
    {
        URL[] files = getURLs();
        int nn = files.length;

        for(int ii = 0; ii < nn; ++ii)
        {
            // Can only get deletes for files in a file system
            // We can't get deletes for web based files (http/https...)
            if(files[ii].getProtocol().equals("file"))
            {
                // The watched file is the URL's path part, e.g. file:/opt/c/a.jar gives
                // /opt/c/a.jar; destroy and isMyJar rely on the same conversion.
                FileDeleteMonitor.instance().addListener(this,
                                                         new File(files[ii].getFile())
                                                        );
                db.fine("Listening for delete of " + files[ii].toString());
            }
            else
            {
                db.fine("Ignoring deletes for " + files[ii].toString());
            }
        }
    }

    private void unmonitorJarFile(File f)
    {
        FileDeleteMonitor.instance().removeListener(this,
                                                    f
                                                   );
        db.fine("Deleting listener for " + f.getPath());
    }

    /**
     * Called by the delete monitor; the listener for that file is removed before the event is
     * posted, and the event carries jar type, version and NE type so isMyJar can find this loader
     * again.
     */
    public void fileDeleted(File deletedFile)
    {
        unmonitorJarFile(deletedFile);

        EventBus.instance().notifyEvent( JAR_FILE_DELETED,
                                         new JarFileDeleteEvent( myJar.fileName(),
                                                                 myJar.getSwVersion(),
                                                                 myJar.getNeType(),
                                                                 deletedFile
                                                               )
                                       );

        db.fine("Notifying of missing Jar file -- " + deletedFile.getPath());
    }

   public String toString()
   {
      return "CmsClassLoader " + myJar.fileName() + " " + myJar.getSwVersion();
   }

   public AbstractInterfaceVersion getInterfaceVersion()
   {
       return interfaceVersion;
   }

   public String jarName()
   {
      String name = myJar.sourceName();
      int lse = name.lastIndexOf('/');
      return name.substring(lse+1);
   }

    protected Class findClass(String n) throws ClassNotFoundException {

        // Reached only for classes the parent chain did not supply; a ClassNotFoundException from
        // the superclass passes out before anything is recorded.
        Class cls = super.findClass(n);

        if ( db.on() ){
           db.println("<<<(" + jarName() + ").findClass(" + n + ")");
        }

        myClasses.add(cls.getName());
        return cls;
    }

    /**
     * Resolves the main class name, then runs its main with args; failures from the lookup and
     * from the invocation pass to the caller.
     */
    protected void invokeMain(String[] args)
            throws NoMainClassAttributeException, NoSuchMethodException,
               ClassNotFoundException, IllegalAccessException,
               InvocationTargetException
    {
        String  mcName    = null;

        try
        {
            mcName = getMainClassName();
        }
        catch( NoMainClassAttributeException e )
        {
            throw e;
        }

        invokeClass(mcName, args);
    }

    private String getMainClassName()
          throws NoMainClassAttributeException
    {
        String mcName = null;
        URL[]  files  = getURLs();

        String jarName = myJar.fileName();
        // A system property named ctc.mainclass followed directly by the jar file name overrides
        // the manifest, e.g. ctc.mainclassapp for a file name of app.
        String jarMainClass = System.getProperty("ctc.mainclass" + jarName);

        if(jarMainClass != null)
        {
            if(db.on())
            {
                db.println("!(" + jarName + ") Main class configured to " + jarMainClass);
            }

            return jarMainClass;
        }

        int nn = files.length;

        // Stops at the first jar whose manifest has a Main-Class entry, so the URL order decides
        // between jars.
        for(int ff = 0; mcName == null && ff < nn; ++ff)
        {
            try
            {
                // Wraps the URL as jar:<url>!/ so the connection exposes that jar's manifest main
                // attributes.
                URL url = new URL("jar", "", files[ff].toString() + "!/");
                JarURLConnection conn = (JarURLConnection) url.openConnection();

                Attributes attrs = conn.getMainAttributes();

                if(attrs != null)
                    mcName = attrs.getValue(Attributes.Name.MAIN_CLASS);
            }
            catch(Exception e)
            {
                // A jar that can't be opened or read is logged and skipped, so later URLs are
                // still tried.
                if ( db.on() )
                {
                    db.println("Exception in getMainClassName() " + e);
                }
            }
        }

        if( db.on() )
        {
            db.println("getMainClassName result is " + mcName);
        }

        if (mcName == null)
        {
            throw new NoMainClassAttributeException();
        }

        return mcName;
    }

    /**
     * Replaces the jar used for names, versions and event matching; the URLs and delete listeners
     * stay those of the constructor's jar.
     */
    public void setMainJar(CachedJar jar) {
        myJar = jar;
    }
    
    /**
     * getMethod already returns only public methods; this also requires static and a void return,
     * as a launchable main needs.
     */
    private boolean methodOk( Method m ){
        int mods = m.getModifiers();

        return( m.getReturnType() == Void.TYPE 
             && Modifier.isStatic(mods)
             && Modifier.isPublic(mods) 
               );
    }

    private void invokeClass(String name, String[] args)
        throws ClassNotFoundException,  InvocationTargetException,
            IllegalAccessException,  NoSuchMethodException
    {
        Class             cls;
        Method            m;
        // The parameter type is String[] taken from args itself, so args must not be null.
        Class[]           method_arg = new Class[] {args.getClass()};

        cls = loadClass(name);

        m = cls.getMethod("main", method_arg);
        m.setAccessible(true);

        if(methodOk(m))
        {
            // args is wrapped in an Object array so invoke passes it as the single argument rather
            // than spreading its elements.
            Object[] invoke_arg = new Object[] {args};
            // The receiver is null because main is static; an exception thrown by main arrives
            // wrapped in InvocationTargetException.
            m.invoke(null, invoke_arg);
        }
        else
        {
            throw new java.lang.NoSuchMethodException("main");
        }
    }

    public String baseUrl()
    {
        String bu = myJar.sourceName();

        for(int i=0; i<2; ++i)
        {
            int si = bu.lastIndexOf('/');
            bu = bu.substring(0, si);
        }
        return bu;
    }

    /**
     * Get a sw version number.
     */
    public String getSwVersion()
    {
        URL[] files  = getURLs();
        // The version is worked out by the cached jar from this loader's class path URLs.
        return myJar.getCachedSwVersion(files);
    }

    public String getSwVersionAndDate()
    {
        return myJar.getSwVersionAndDate();
    }

    /**
     * Removes the listeners added by monitorJarFiles using the same file-protocol filter and path
     * conversion, then disposes the debug channel.
     */
    public void destroy()
    {
        URL[] files = getURLs();
        for(int ii = 0; ii < files.length; ++ii)
        {
            if(files[ii].getProtocol().equals("file"))
            {
                unmonitorJarFile(new File(files[ii].getFile()));
            }
        }
        db.dispose();
    }

    public CachedJar getCachedJar()
    {
        return myJar;
    }

    /**
     * Null-tolerant equality: two nulls match, and null against a value does not.
     */
    private boolean matches( String a, String b )
    {
        if(a == null) {
            return (b == null);
        }
        return a.equals(b);
    }

    /**
     * True only when the event's jar type, version and NE type equal this jar's and the deleted
     * file's path equals the path part of one of this loader's URLs.
     */
    public boolean isMyJar( JarFileDeleteEvent jfde )
    {
        if(    matches(jfde.getJarType(), myJar.fileName())
            && matches(jfde.getVersion(), myJar.getSwVersion())
            && matches(jfde.getNeType(), myJar.getNeType())
          )
        {
            URL[] files = getURLs();
            String deletedPath = jfde.getJarFile().getPath();

            for(int ii=0; ii<files.length; ++ii)
            {
                if(files[ii].getFile().equals(deletedPath))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
