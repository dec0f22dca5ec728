package sellatix.launcher;

import sellatix.util.CtcSecurityManager;
import sellatix.util.DebugManager;
import sellatix.util.DebugTelnetd;
import sellatix.util.DebugWindow;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

/** Bootstrap class: loads the IF and NET jars through cached class loaders,
  * hands the IF loader to 'sellatix.cms.loader.ElementFactory.setParent(..)'
  * and then invokes the Main-Class of the NET jar.
 */
public class CTMBootstrap
{
  // bootstrap loader parameter names
  private static final String JARFILE_PARM = "ctc.orb.jarfile";
  private static final String JARFILEDOWNLOAD_PARM = "ctc.orb.jarfiledownload";
  private static final String CTC = "ctc";

  private static final String DEBUG_PORT = "telnet.port";     //debugging
  private static final String TELNET_PSWD = "telnet.password"; //debugging
  private static final String DEFAULT_TELNET_PSWD = "CHANGE_ME"; //debugging
  private static final String BOOT_DEBUG = "boot.debug";      //debugging

  private static KDebug db = null;

  private static WeakReference icl_ = null;

  private static final String RMI_SECURITY_MGR = "rmisecuritymgr";

  /** Preference key for a suffix of the bootstrap debug name **/
  private static final String BOOT_DEBUG_NAME="boot.debug.name";
  private String bootDebugName = "CTMBootstrap";


   /** This is the bootstrap entry point for a Java Virtual Machine process.
    *  @param args parameters used to configure operation of this VM & its start-up jars
    */
  public static void main(String[] args)
  {
    try {
      DebugManager.instance(); //Initialize KDebug system

      CTMBootstrap c = new CTMBootstrap();
      c.begin(args);
    }catch(NoMainClassAttributeException e) {
      fatal("'Main-Class:' missing from JAR manifest");
    }catch(ClassNotFoundException e) {
      fatal("Load class failed to load a class..." + e);
    }catch(IllegalAccessException e) {
      System.err.println(e);
      fatal("cannot access the 'main(String[])' method");
    }catch(InstantiationException e) {
      System.err.println(e);
      fatal("failed to instantiate a class loader");
    }catch(NoSuchMethodException e) {
      System.err.println(e +": "+e.getMessage());
      fatal("'setParent(CmsClassLoader)' not in ElementFactory OR 'main(String[])' not in class tagged as Main-Class");
    }catch(InvocationTargetException e) {
      e.getTargetException().printStackTrace();
      fatal("failed to invoke 'main(String[])'");
    }catch(MalformedURLException e) {
      System.err.println(e);
      e.printStackTrace();
      fatal("invalid URL parts on command line");
    }catch(IOException e) {
      System.err.println(e);
      fatal("I/O error while caching JAR");
    }catch(Exception e) {
      System.err.println(e);
      e.printStackTrace();
	  fatal("Error starting CTC");
    }
  }

  private CTMBootstrap()
  {
      if (Preferences.instance().propertyExist(CTC,BOOT_DEBUG_NAME)) {
          bootDebugName = bootDebugName.concat(":"+Preferences.instance().getProperty(CTC, BOOT_DEBUG_NAME, "Debug"));
      }
      db = new BsClass(bootDebugName);
  }

  //****** Interface Methods *************
  public static ClassLoader getIFClassLoader() {
	return icl_ == null ? null : (ClassLoader)icl_.get();
	}

  /** Prepares and invokes 'main(String[])' of 2nd JAR Main-Class
    *  @param args arguments passed on to the Main-Class of the NET jar
    */
  private void begin(String[] args)
      throws NoMainClassAttributeException,
      ClassNotFoundException, IllegalAccessException, InstantiationException,
      NoSuchMethodException, InvocationTargetException,
      MalformedURLException, IOException, Exception
  {
    Preferences pm = Preferences.instance();
    pm.init();


    String jarFile = System.getProperty(JARFILE_PARM);    
    String jarFileDownLoad = System.getProperty(JARFILEDOWNLOAD_PARM);

	int port = Preferences.instance().getInt(CTC,DEBUG_PORT,-1); //-debug
	if (port > 0) new DebugTelnetd(DebugManager.instance().getRoot(),port,
		Preferences.instance().getProperty(CTC,TELNET_PSWD,DEFAULT_TELNET_PSWD),false).start();

    boolean paused = Preferences.instance().getBoolean(CTC, BOOT_DEBUG, false);
    if ( paused == true ) {
        DebugWindow.instance().display();
        db.println(bootDebugName+" paused, type \""+bootDebugName+" resume\" to resume.");
        db.println("To avoid modal dialog blocking, it is recommended to");
        db.println("start telnetd \"telnetd <password> [<port>]\" before resuming");
        synchronized(db) {
            try { db.wait(); } catch (Exception e) { db.finest("Exception in begin() "+e); }
        }
        db.println(bootDebugName+" resumed");
    }

    ClassLoader loader = myLoader(); 

    if (db.on()) db.println("Loading IF.jar from "+jarFile);
    ClassLoader newLoader = ClassLoaderFactory.getClassLoader(
        new CachedJarFactory(jarFile, "IF", jarFileDownLoad), loader);
	icl_ = new WeakReference(newLoader);
    loader = newLoader;

    // the NET loader has the IF loader as parent; 'loader' stays the IF loader
    if (db.on()) db.println("Loading NET.jar from "+jarFile);
    newLoader = ClassLoaderFactory.getClassLoader(
        new CachedJarFactory(jarFile, "NET", jarFileDownLoad), loader);

    Class element = newLoader.loadClass("sellatix.cms.loader.ElementFactory");
    Class[] parmClass = { loader.getClass() };  //build parameter array to specify the loader method
    java.lang.reflect.Method loaderMethod = element.getMethod("setParent", parmClass);
    loaderMethod.setAccessible(true);

    if(pm.getBoolean(CTC,RMI_SECURITY_MGR,false)) {
        SecurityManager securityManager =  new CtcSecurityManager(){
        public void checkConnect(String host, int port) {}
        public void checkConnect(String host, int port, Object context) {}
        public void checkRead(java.io.FileDescriptor fd) {}
        public void checkRead(String file) {}
        public void checkRead(String file, Object context) {}
        public void checkPropertiesAccess() {}
        public void checkPropertyAccess(String key) {}
        public void checkPermission(java.security.Permission perm) {}
        public void checkPermission(java.security.Permission perm, Object context) {}
 	};
	System.setSecurityManager(securityManager);
   }

    Object[] parmValues = { loader };
    loaderMethod.invoke(null, parmValues);

    // invoke 'main(String) of 2nd on up JAR file
    ((CmsClassLoader)newLoader).invokeMain(args);
  } 

  /** Returns the class loader that loaded this class.
    */ 
  private ClassLoader myLoader()
  {
    return getClass().getClassLoader();
  }

  /** Prints the message and exits the VM with status 1.
    */
  private static void fatal(String msg)
  {
    System.err.println(msg); System.err.flush();
    System.exit(1);
  }
  
	public class BsClass extends KDebug {
		BsClass(String name) { super(name); }

		/** Wakes the bootstrap paused in begin() **/
		public final synchronized void resume() { notifyAll(); }

		/** Sets whether the bootstrap pauses and displays the debug window at next start.
		*/
		public final void debugAtBoot(boolean on) {
			if ( on == true ) {
				display(getName()+" will pause and display the debug window at next start");
			} else {
				display(getName()+" debug at boot reset (normal setting)");
			}
			Preferences.instance().setBoolean(CTC,BOOT_DEBUG,on);
		}
	}

}
