package sellatix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Compares the public instance methods of a set of classes between two
 * separate class loaders.
 */
public class ClassDiffUtil implements Comparator {
  /**
   * Shared zero-length array used so toArray returns a String[].
   */
  private static final String[] stringArrayTemplate = new String[0];
  private static HashMap nonloadableClasses;
  private static HashMap primitiveClasses;
  private static HashMap unprimitiveClasses;

  //-------------------------------------------------------------------------
  // Vars

  ClassLoader lhsLoader; // The left hand side
  ClassLoader rhsLoader; // The right hand side

  boolean quietMode;
  File echoFile;
  PrintWriter echoWriter;

  String className;
  boolean printedHeader;

  boolean leftonly;
  boolean rightonly;

  private ClassDiffUtil(ClassLoader lhs, ClassLoader rhs, boolean quietMode, File echoFile,
      boolean leftonly, boolean rightonly) throws IOException {
    this.lhsLoader = lhs;
    this.rhsLoader = rhs;
    this.quietMode = quietMode;
    this.echoFile = echoFile;
    this.leftonly = leftonly;
    this.rightonly = rightonly;
    if (echoFile != null)
	this.echoWriter = new PrintWriter(new FileWriter(echoFile));
  }

  // skips model interfaces and inner classes
  private static String[] filterModels(String[] array) {
    ArrayList models = new ArrayList();
    for (int i=0; i < array.length; i++) {
      // Any name under sellatix.cms.model. whose simple name starts with "I" is dropped, as is any
      // name containing "$".
      if (array[i].startsWith("sellatix.cms.model.I") || (array[i].indexOf("$") >= 0))
	continue;
      models.add(array[i]);
    }
    return (String[])models.toArray(stringArrayTemplate);
  }

  private void diff(String arg, URLClassLoader loader) {
    if (arg.equals("model")) {
      System.out.println("computing loadable model classes...standby");
      String[] models =
	getSomeClassNames(loader, "sellatix.cms.model.", "Model");
      models = filterModels(models);
      System.out.println("done...");
      diff(models);
    }
    else {
      diff(arg, 0);
    }
  }

  private void diff(String [] files) {
    for (int f=0; f < files.length; ++f)
      diff(files[f], 0);
  }

  /**
   * Returns the number of classes that differ. A name that exists as a file is read as a list of
   * class names, and each line may itself name another list. Only the top-level call, at depth 0,
   * prints the total.
   */
  private int diff(String file, int depth) {
    int diffCount = 0;
    int count = 0;
    
    // a trailing ".java" is stripped so source file names can be given
    if (file.endsWith(".java")) {
      file = file.substring(0, file.lastIndexOf(".java"));
    }
    
    File f = new File(file);
    if (f.exists()) { // a file listing class names, one per line
      try {
	BufferedReader in = new BufferedReader(new FileReader(f));
	try {
	  for (;;) {
	    String s = in.readLine();
	    if (s == null)
	      break;
	    // Lines starting with a space or "#" are skipped; this is checked before trimming, so
	    // indented lines are skipped too.
	    if (s.startsWith(" ")) 
	      continue;
	    if (s.startsWith("#")) 
	      continue;
	    s = s.trim();
	    count++;
	    diffCount += diff(s, depth+1);
	  }
	} catch(IOException ignore) {
	  in.close();
	} finally {
	  in.close();
	}
      } catch(Exception ignore) {
      }
    }
    else {
      count++;
      if (_diff(file)) {
	diffCount++;
      }
    }
    if (depth == 0) {
      if ((diffCount > 0) || ! quietMode) {
	println("# " + diffCount + " diffs found in " + count + 
		" classes processed ");
      }
    }
    return diffCount;
  }
    
  /**
   * Returns true when the class differs. A class that loads on only one side counts as a
   * difference. Each side first tries the name as given, then tries it under sellatix.cms.model.
   */
  private boolean _diff(String classname) {
    className = classname;
    int index = 0;
    String prefix = "sellatix.cms.model.";

    // Reset for each class so its header is printed at most once. The plain call prints only
    // outside quiet mode; differences force it.
    printedHeader = false;
    printHeader();
    Class lhsClass;
    String fullClassName = className;
    try { 
      lhsClass = lhsLoader.loadClass(fullClassName); 
    } catch(Exception e0) {
      try { 
	// maybe it is a model class?
	fullClassName = prefix + className;
	lhsClass = lhsLoader.loadClass(fullClassName);
      } catch(Exception e1) {
	printHeader(true);
	println("class " + fullClassName + " now missing from left");
	println("");
	return true;
      }
    }

    Class rhsClass;
    fullClassName = className;
    try { 
      rhsClass = rhsLoader.loadClass(fullClassName); 
    } catch(Exception e0) {
      try { 
	// maybe it is a model class?
	fullClassName = prefix + className;
	rhsClass = rhsLoader.loadClass(fullClassName);
      } catch(Exception e1) {
	printHeader(true);
	println("class " + fullClassName + " new to left");
	println("");
	return true;
      }
    }

    // getMethods includes inherited public methods, so inherited changes are reported as well.
    Method methods1[] = lhsClass.getMethods();
    Method methods2[] = rhsClass.getMethods();
    return diff(sort(methods1), sort(methods2));
  }

  private void printHeader(boolean realHeader) {
    if ( (! quietMode) || realHeader) {
      if ( ! printedHeader) {
	println("# processing class: " + className);
	printedHeader = true;
      }
    }
  }

  private void printHeader() {
    printHeader(false);
  }

  /**
   * Returns a copy of the methods sorted with this comparator; arrays with
   * fewer than two entries are returned as they are.
   */
  private Method [] sort(Method [] methods) {
    // Arrays with fewer than two entries are returned as they are. Otherwise the result is a new
    // sorted array.
    if (methods != null && methods.length > 1) {
      int L = methods.length;
      Object [] newobjs = new Object[L];
      System.arraycopy(methods, 0, newobjs, 0, L);
      Arrays.sort(newobjs, this);
      Method [] sorted = new Method[L];
      System.arraycopy(newobjs, 0, sorted, 0, L);
      methods = sorted;
    }
    return methods;
  }

  /**
   * Both arrays come sorted by the same comparator, so one walk in step finds the differences: the
   * smaller method is the one missing from the other side. Methods that are not public instance
   * methods are stepped over without being reported.
   */
  private boolean diff(Method [] methods1, Method [] methods2) {
    boolean changed = false;
    Method ref1;
    Method ref2;
    int i = 0;
    int j = 0;
    int l1 = methods1.length;
    int l2 = methods2.length;
    String longerCaption = null;

    Method [] longer = null;
    int start = 0;
    int end = 0;
    while (i < l1 && j < l2) {
      ref1 = methods1[i];
      ref2 = methods2[j];

      if (! instanceMethod(ref1)) {
	i++;
	continue;
      }
      
      if (! instanceMethod(ref2)) {
	j++;
	continue;
      }

      // left only
      int c;
      if ((c = compare(ref1,ref2)) < 0) {
	if (! rightonly) {
	  changed = true;
	  report("left only: ", ref1);
	}
	i++;
      } 
      // right only
      else if ((c = compare(ref1,ref2)) > 0) {
	if (! leftonly) {
	  changed = true;
	  report("right only: ", ref2);
	}
	j++;
      }
      else {
	i++;
	j++;
      }
    }

    // Entries left on one side after the walk are reported as present on that side only.
    if (j < l2 && ! leftonly) {
      longerCaption =  "right only: ";
      longer = methods2;
      start = j;
      end = l2;
    } 
    else if (i < l1 && ! rightonly) {
      longerCaption =  "left only: ";
      longer = methods1;
      start = i;
      end = l1;
    }
    if (longer != null) {
      for (int x = start; x < end; x++) {
	if (instanceMethod(longer[x])) {
	  changed = true;
	  report(longerCaption, longer[x]);
	}
      }
    }
    if (changed) {
      println("");
    }
    return changed;
  }


  /**
   * Public and not static; only these are compared.
   */
  private boolean instanceMethod(Method m) {
    int mods = m.getModifiers();
    return ((mods & Modifier.PUBLIC) != 0) && ((mods & Modifier.STATIC) == 0);
  }

  /**
   * Public and final; only these have their values compared.
   */
  private boolean constant(Field f) {
    int mods = f.getModifiers();
    return ((mods & Modifier.PUBLIC) != 0) && ((mods & Modifier.FINAL) != 0);
  }

  private void report(String caption, Method m) {
    printHeader(true);
    print(caption);
    println(signatureString(m));
  }

  private void dumpMethods(Method [] methods) {
    int l = methods.length;
    for (int x = 0; x < l; x++) {
      println(signatureString(methods[x]));
    }
  }

  public String signatureString(java.lang.reflect.Method m) {
    Class mclass = m.getClass();
    String mname = mclass.getName();
    String name = m.getName();
    StringBuffer s = new StringBuffer();

    // return value
    s.append(fromJvmClassname(m.getReturnType().getName())).append(" ");

    // name
    s.append(name);

    // parameters
    Class [] pts = m.getParameterTypes();

    s.append("(");
    int l = pts.length;
    for (int i = 0; i < l; i++) {
      if (i > 0) 
	s.append(", ");
      s.append(fromJvmClassname(pts[i].getName()));
    }
    s.append(")");
    return s.toString();
  }

  public String signatureString(java.lang.reflect.Field f) {
    Class mclass = f.getClass();
    String mname = mclass.getName();
    String name = f.getName();
    StringBuffer s = new StringBuffer();

    // field type
    s.append(fromJvmClassname(f.getType().getName())).append(" ");

    // name
    s.append(name);

    return s.toString();
  }

  public boolean equals(Object obj) {
    // never call this
    return true;
  }
  
  /**
   * Compares two objects for order.  Returns a negative integer,
   * zero, or a positive integer as the first argument is less
   * than, equal to, or greater than the second.<p>

   */
  public int compare(Object o1, Object o2) {
    if (o1 instanceof Method) {
      return compare((Method)o1, (Method)o2);
    }
    else if (o1 instanceof Field) {
      return compare((Field)o1, (Field)o2);
    }
    
    // other types are treated as equal
    return 0;
  }

  /**
   * Orders by method name, then parameter type names pair by pair, then parameter count, then
   * return type name. For example, foo(int) sorts before foo(int, long) because the shared
   * parameter matches and 1 - 2 is negative.
   */
  private int compare(Method m1, Method m2) {
    int rval;
    if (m1 == null && m2 != null) {
      rval = -1;
    }
    else if (m1 != null && m2 == null) {
      rval = 1;
    }
    else if (true) {
      Class c1 = m1.getClass();
      Class c2 = m2.getClass();
      String n1 = c1.getName();
      String n2 = c2.getName();
      String P = ".";
      String s1 = n1+P+m1.getName();
      String s2 = n2+P+m2.getName();
      rval = s1.compareTo(s2);
      if (rval == 0) {
	Class p1[] = m1.getParameterTypes();
	Class p2[] = m2.getParameterTypes();
	int l1 = p1.length;
	int l2 = p2.length;
	int end = l1 <= l2 ? l1 : l2;
	int i;
	for (i = 0; rval == 0 && i < end; i++) {
	  rval = p1[i].getName().compareTo(p2[i].getName());
	}
	if (rval == 0) {
	  rval = l1 - l2;
	}
	if (rval == 0) {
	  rval = m1.getReturnType().getName().compareTo
	    (m2.getReturnType().getName());
	}
      }
    }
    return rval;
  }

  /**
   * Orders by field name, then type name; when both fields are public and final, their numeric
   * values decide.
   */
  private int compare(Field f1, Field f2) {
    int rval;
    if (f1 == null && f2 != null) {
      rval = -1;
    }
    else if (f1 != null && f2 == null) {
      rval = 1;
    }
    else if (true) {
      Class c1 = f1.getClass();
      Class c2 = f2.getClass();
      String n1 = c1.getName();
      String n2 = c2.getName();
      String P = ".";
      String s1 = n1+P+f1.getName();
      String s2 = n2+P+f2.getName();
      rval = s1.compareTo(s2);
      if (rval == 0) {
	rval = f1.getType().getName().compareTo
	  (f2.getType().getName());
      }
      if (rval == 0 && constant(f1) && constant(f2)) {
	rval = compareConstValues(f1, f2);
      }
    }
    return rval;
  }

  private int compareConstValues(Field f1, Field f2) {
    Number value1;
    Number value2;
    value1 = null;
    value2 = null;
    try { 
      value1 = (Number)f1.get(null); 
    } catch(IllegalAccessException e) { }
    try { 
      value2 = (Number)f2.get(null); 
    } catch(IllegalAccessException e) { }
    // Only the sign of the long difference is returned, since the difference itself could exceed
    // the int range.
    long delta = value1.longValue() - value2.longValue();
    return delta < 0 ? -1 : delta > 0 ? 1 : 0;
  }

  /**
   * Directory layouts searched by makeUsefulUrls.
   */
  static String classdebugTestDir = "myclasses";
  static String[] classdebugSuffixes = {
    "myelementclasses",
    "myelementidlclasses",
    "myinterfaceclasses",
    "",
    "vbjorb.jar"
  };
  static String runCTCTestDir = "pacwan";
  static String[] runCTCSuffixes = { 
    "CTC/ELE15454.jar",
    "CTC/IF.jar",
    "CTC/LAUNCHER.jar",
    "CTC/vbjorb.jar"
  };

  /**
   * Turns a JVM type name into source form. For example, "[[I" has two dimensions and base "I",
   * giving "int[][]", and "[Ljava.lang.String;" gives "java.lang.String[]".
   */
  private static String fromJvmClassname(String internalName) {
    if (internalName == null || internalName.length() == 0)
      return internalName;
    int dims = 0;
    while (internalName.startsWith("[")) {
      internalName = internalName.substring(1);
      dims++;
    }
    // Object reference arrays include class names
    if (internalName.startsWith("L") && internalName.endsWith(";")) {
      internalName = internalName.substring(1, internalName.length()-1);
    }
    String base = internalName;
    String prim = (String)unprimitiveClasses.get(base);
    boolean isprim = prim != null;
    if (isprim)
      base = prim;
    if (dims > 0) {
      StringBuffer s = new StringBuffer();
      s.append(base);
      for (int j = 0; j < dims; j++) {
	s.append("[]");
      }
      base = s.toString();
    }
    return base;
  }

  static {
    primitiveClasses = new HashMap();
    primitiveClasses.put("byte", "B");
    primitiveClasses.put("char", "C");
    primitiveClasses.put("double", "D");
    primitiveClasses.put("float", "F");
    primitiveClasses.put("int", "I");
    primitiveClasses.put("long", "J");
    primitiveClasses.put("short", "S");
    primitiveClasses.put("boolean", "Z");
    // The reverse table, from JVM letter to primitive name, is built from the forward one so the
    // two always agree.
    unprimitiveClasses = new HashMap();
    for (Iterator it = primitiveClasses.keySet().iterator();
	 it.hasNext(); ) {
      String objclass = (String)it.next();
      String jvmclass = (String)primitiveClasses.get(objclass);
      unprimitiveClasses.put(jvmclass, objclass);
    }
    nonloadableClasses = new HashMap();
    nonloadableClasses.put("B", byte.class);
    nonloadableClasses.put("C", char.class);
    nonloadableClasses.put("D", double.class);
    nonloadableClasses.put("F", float.class);
    nonloadableClasses.put("I", int.class);
    nonloadableClasses.put("J", long.class);
    nonloadableClasses.put("S", short.class);
    nonloadableClasses.put("Z", boolean.class);
    nonloadableClasses.put("void", Void.TYPE);
  }

  static String urlPath(String pathspec) {
    if ( (! pathspec.endsWith(".jar")) && (! pathspec.endsWith("/"))) {
      pathspec = pathspec + "/";
    }
    return pathspec;
  }

  static URL createUrl(String pathspec) {
    // Null is returned, after a message, when the spec is not a valid URL.
    URL url = null;
    try {
      url = new URL(urlPath(pathspec));
    } catch (Exception e) {
      System.out.println("bad URL: " + pathspec);
    }
    return url;
  }

  /**
   * Returns null when rootdir or rootdir/tcdir does not exist, which lets the caller try the next
   * layout. An empty suffix yields the directory itself.
   */
  static URL[] makeUsefulUrls(String rootdir, String tcdir, 
			      String[] tcsuffixes) {
    URL [] rval = null;

    File f = new File(rootdir);
    if (f.exists()) {
      String fullpath = rootdir + "/" + tcdir;
      f = new File(fullpath);
      if (f.exists()) {
	rval = new URL[tcsuffixes.length];
	for (int u = 0; u < rval.length; u++) {
	  rval[u] = createUrl("file:///" + fullpath + "/" + tcsuffixes[u]);
	}
      }
    }
    return rval;
  }

  /**
   * Turns a file or http URL into a single URL; otherwise looks for the
   * known class debugging or CTC directory layouts below the given path.
   */
  static URL[] makeUsefulUrls(String pathspec) {
    URL [] rval = null;
    if (pathspec.startsWith("file") || (pathspec.startsWith("http"))) {
      rval = new URL[1];
      rval[0] = createUrl(pathspec);
    }
    if (rval == null) {
      // look for class debugging dir
      rval = makeUsefulUrls(pathspec, classdebugTestDir, 
			    classdebugSuffixes);
    }
    if (rval == null) {
      // look for CTC dir 
      rval = makeUsefulUrls(pathspec, runCTCTestDir,
			    runCTCSuffixes);;
    }
    return rval;
  }

  static URL[] makeUrls(String testpath) {
    ArrayList list = new ArrayList();
    StringTokenizer tokens = new StringTokenizer(testpath, ";");
    while (tokens.hasMoreTokens()) {
      String pathspec = tokens.nextToken();
      // A spec that matches no layout yields null; reading its length then throws, and the catch
      // reports it as a bad URL.
      URL [] usefuls = makeUsefulUrls(pathspec);
      try {
	for (int s = 0; s < usefuls.length; s++) {
	  list.add(usefuls[s]);
	}
      } catch (Exception e) {
	System.out.println("bad URL: " + pathspec);
      }
    }
    return (URL[])list.toArray(new URL[0]);
  }

  private void print(String msg) {
    System.out.print(msg);
    // Flushed on every write so the echo file keeps all output written so far even if the run
    // stops early.
    if (echoWriter != null) {
      echoWriter.print(msg);
      echoWriter.flush();
    }
  }

  private void println(String msg) {
    System.out.println(msg);
    if (echoWriter != null) {
      echoWriter.println(msg);
      echoWriter.flush();
    }
  }

  /** 
     * Looks for classes with the given name prefix and suffix
     * reachable from the URLs of a URLClassLoader.
     * @param loader is the class loader whose URLs are searched.
     * @see getClassNames()
     */
  public String[] getSomeClassNames(URLClassLoader loader, String namestart,
				    String nameend) {
    URL [] allurls = loader.getURLs();
    String [] classnames = getClassNames(allurls);
    
    List names = new ArrayList();
    
    for (int i = 0; i < classnames.length; i++) {
      if (classnames[i].startsWith(namestart) && 
	  classnames[i].endsWith(nameend)) {
	names.add(classnames[i]);
      }
    } 
    return (String[])names.toArray(stringArrayTemplate);
  }

  /**
   * Lists all classes reachable from the URLs of a URLClassLoader.
   * @param loader is the class loader whose URLs are searched.
   * @see getClassNames()
   */
  public String[] getClassNames(URLClassLoader loader) {
    URL [] allurls = loader.getURLs();
    return getClassNames(allurls);
  }

  /**
     * Lists all classes found in the given jar, zip or directory URLs.
     * @param allurls are the URLs searched for class files.
     * @see getSomeClassNames()
     */
  public static String[] getClassNames(URL [] allurls) {
    int l = allurls.length;
    Set classNameColl = new HashSet();
    for (int i = 0; i < l; i++) {
      URL url = allurls[i];
      try { 
	if (isJarLike(url))
	  addZipClasses(classNameColl, url);
	else
	  addDirectoryClasses(classNameColl, url);
      } catch(IOException e) { 
	// ignore 
      } 
    }
    return (String[])classNameColl.toArray(new String[0]);
  }

  /**
   * Recognizes ZIP or JAR files.
   */
  protected static boolean isJarLike(URL url) {
    String name = url.toString();
    return name.endsWith(".jar") || name.endsWith(".zip");
  }

  /**
   * Get all class files from a jar.
   * @param coll is a Collection where the class names including
   * package qualification are added.
   * @param url is a URL which references a .jar.
   */
  protected static void addZipClasses(Collection coll, URL url) 
    throws IOException {
    ZipInputStream zin = null;
    try {
      zin = new ZipInputStream(url.openStream());
      while (zin.available() != 0) {
	ZipEntry e = zin.getNextEntry();
	if (e == null)
	  continue;
	String name = e.getName();
	// Directory and resource entries are ignored.
	if (name.endsWith(".class")) {
	  addRawEntry(coll, name);
	}
      }
    } finally {
      if (zin != null)
	zin.close();
    }
  }

  /**
   * Add all class files contained in a directory tree; class names are
   * taken relative to the directory of the URL.
   * @param coll is a Collection where the class names including
   * package qualification are added.
   * @param url is typically the top-level dir containing 'com' etc
   */
  protected static void addDirectoryClasses(Collection coll, URL url) {
    File startdir = new File(url.getFile());
    addDirectoryClasses(coll, startdir);
  }

  /**
   * Add all the classes for a directory
   */
  protected static void addDirectoryClasses(Collection coll, File dir) {
    addDirectoryClasses(coll, dir, dir.toString());
  }

  /**
   * Add all the classes for a directory
   */
  protected static void addDirectoryClasses(Collection coll, File dir,
					    String prefix) {
    File [] files = dir.listFiles();
    String urlDir = dir.toString();
    int adjust = prefix.length() + 1;

    // A directory that does not exist lists as null and holds no classes.
    int l = files != null ? files.length : 0;
    for (int i = 0; i < l; i++) {
      File f = files[i];
      if (f.isDirectory()) {
	addDirectoryClasses(coll, f, prefix);
      } else {
	String filestr = f.toString();
	if (filestr.endsWith(".class")) {
	  addRawEntry(coll, filestr.substring(adjust));
	}
      }
    }
  }

  /**
   * Both separators are converted so zip entries and Windows paths give the same name. For
   * example, "sellatix/cms/model/FooModel.class" becomes "sellatix.cms.model.FooModel".
   */
  protected static void addRawEntry(Collection coll, String name) {
    String name2 = name.replace('/', '.');
    String name3 = name2.replace('\\', '.');
    String name4 = name3.substring(0, name3.lastIndexOf(".class"));
    coll.add(name4);
  }

  /**
   * Prints the command line usage.
   */
  private static void usage() {
    System.out.println("usage: ClassDiffUtil [-q] [-f filename] left-classpath right-classpath files...");
    System.out.println("where -q is quiet mode and -f echoes output to filename");
    System.out.println("The run this application requires only that ClassDiffUtil be in the system");
    System.out.println("class path. The run line is generally of the form:\n");
    System.out.println("<left class path> <right class path> classes...\n");
    System.out.println("Class path can be a directory of .JAR file. Multiple paths are separated");
    System.out.println(");by a ;. For example:\n");
    System.out.println("\"file:///D:/projects/myclasses/myelementclasses;file:///D:/projects/myclasses/myelementidlclasses;file:///D:/projects/myclasses/myinterfaceclasses;file:///D:/projects/myclasses;file:///D:/projects/myclasses/vbjorb.jar\" \"file:///U:/pacwan/CTC/ELE15454.jar;file:///U:/pacwan/CTC/IF.jar;file:///U:/pacwan/CTC/LAUNCHER.jar;file:///U:/pacwan/CTC/vbjorb.jar\" d:\files1.txt");
    System.out.println("d:\files1.txt is classname file list");
  }

  public static void main(String [] argv) {
    if (argv == null || argv.length == 0) {
      usage();
      return;
    }
    
    try {
      boolean quietMode = false;
      File echoFile = null;
      // number of leading option arguments
      int optCount = 0;
      boolean leftonly = false;
      boolean rightonly = false;
      for (int x = 0; x < argv.length; x++) {
	if (argv[x].equals("-q")) {
	  quietMode = true;
	  optCount++;
	} else if (argv[x].equals("-f")) {
	  // The file name is the argument after -f, so it is consumed here and counted with the
	  // option.
	  x++;
	  String filename = argv[x];
	  echoFile = new File(filename);
	  optCount += 2;
	} else if (argv[x].equals("-l")) {
	  leftonly = true;
	  optCount++;	  
	} else if (argv[x].equals("-r")) {
	  rightonly = true;
	  optCount++;
	} 
      }

      // Options must come before the class paths, because the first optCount arguments are dropped
      // wherever the options appeared. For example, "-q -f out.txt L R a" counts 3 and leaves {L,
      // R, a}.
      if (optCount > 0) {
	String[] newarg = new String[argv.length - optCount];
	System.arraycopy(argv, optCount, newarg, 0, argv.length - optCount);
	argv = newarg;
      }
      URL[] urls1 = makeUrls(argv[0]);
      URLClassLoader loader1 = new URLClassLoader(urls1);
      URL[] urls2 = makeUrls(argv[1]);
      URLClassLoader loader2 = new URLClassLoader(urls2);
      
      ClassDiffUtil v = new ClassDiffUtil(loader1, loader2, quietMode, 
					  echoFile, leftonly, rightonly);
      // no classes named: diff the model classes
      if (argv.length <= 2) {
	v.diff("model", loader1);
      }
      else {
	for (int o = 2; o < argv.length; ++o) {
	  v.diff(argv[o], null);
	}
      }
    } catch (Exception e) {
      System.out.println(e.getMessage()); 
    }
  }
}
