package sellatix.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

//
//  takes one or more trace keys (joined with ':')
//    and an optional boolean indicating the 'on' state.
//    The key can represent an instance of an object, or be 
//    a general category as required by the application.
//    The full name of a KDebug is its parent's full name and its own key, '.' separated:
//      ex.  abc
//           abc.pqr
//           abc.pqr.xyz
//
//  The KDebug object has a trace key (Not to be confused with the trace 'on/off' state)
//    KDebug objects form a tree; the application can not add children nodes manually, 
//       it is accomplished through construction of KDebug objects.
//
//  Each KDebug object has a unique key identifying it's trace identity
//     The value is constructed from the key and it's hash code.
//               It is up to the application to make sure the same key always
//               represents the same entity by either using a unique key for each
//               or for using map to associate the key with the entity.
//
//  Guidelines and conventions for subclassing KDebug:
//
//     All commands that a KDebug is to execute will be enumerated as a public
//             final void method.  The implied command string is the name portion of
//	       the method signature.  
//           Ex. command "set" would come from the method,
//               public final void set() {...}
//     
//            If a particular method does not correspond to a command, 
//                   it is declared with a different access (private, protected or package)
//
//           If a test method is declared abc(boolean f), the abc command 
//                is executed based on the state of the boolean flag.
//
//           Help information is accomplished by creating a public String field
//                in the same class as the method using the prefix 'H' 
//                to the method name.
//                    Ex.  a public final method called "list" 
//                              would have a help string Hlist
//         
//            Each method's arguments must be int, boolean or java.lang.String values.
//                Any other object must be declared as java.lang.String
//                and manually constructed from the string value.
//
//  The KDebug object also serves as a basis for the communication channel with the user via 
//  overridable display methods on the root.  The communication channel can be a shell or a
//  GUI based on the concrete implementation.
//
//  This class employs a lazy evaluation model.  The args and 
//    help messages for a method are runtime evaluated.
//
//  This class also permits a basic log level to be set. 

@SuppressWarnings({"unchecked"})

public class KDebug extends Observable implements Comparable
{
    //This is the base command for debugging
    public static KDebug root;

    // trace enabled state of this object
    public boolean     on;

    protected LogLevel myLogLevel = LogLevel.OFF;
    protected static LogLevel DefaultLogLevel = LogLevel.FINE;


    protected String      nameHeader;
    protected String      keyValue;

    protected String      fullName;
    private TreeMap       methods;
    private boolean       localScanned = false;

  
    // This buffer is per instance; it holds text from print() until the next println().
    private StringBuffer printBuffer = new StringBuffer();

    private static final int HELP_COL_OFFSET = 30;


    //Flag that controls if calls to list will show duplicate names.
    //  Duplicates in the same tree could be an indication that there is
    //  more than one instance accessing a given key with different handles
    protected static boolean  listDup = true;
    

    //All KDebug objects form a logical tree where each node is 
    //   identified by the key, which is composed of it's
    //   trace levels and a unique identification ID.
    //   Nodes a sorted by their keys
    private TreeSet   children; 
    //When the parent is set, the fullName is derived from the parent's
    private KDebug parent;

    // A zero-length array gives toArray the element type for the copy.
    protected static final KDebug[] KDebugArrayTemplate = new KDebug[0];

    public static final int ALL_BUT_SPACES = 0;
    public static final int ALPHANUMERIC_ONLY = 1;

    // Help strings for the generic commands, looked up by name ('H' + method name)
    public static final String Hset = "Set (enable) trace";
    public static final String HsetLogLevel = "Set logging level (OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST) and enable tracing";
    public static final String HsetLogLevelChildren = "Set logging level for descendants";
    public static final String HshowLogLevel = "Display the current logging level";
    public static final String Hunset = "Unset (disable) trace";
    public static final String HunsetChildren = "Unset (disable) trace for all descendants";
    public static final String HsetChildren = "Set (enable) trace for all descendants";
    public static final String Hlist = "List all child debug keys";
    public static final String HlistSetKeys = "List all descendant debug keys that are set";
    public static final String Hhelp = "This help message";
    public static final String HtreeList = "Display descendants in a tree format";
    public static final String Hgrep = "Display all descendants containing a string";

    
    public KDebug(KDebug parent,String[] trace) {
        this(parent,trace,false);
    }

    public KDebug(KDebug parent,String[] trace, boolean _on) {
        // An empty array fails at trace[0]. Multiple keys are joined with ':', e.g. {"a","b"}
        // gives "a:b".
        if (trace.length == 1)
            init(parent,trace[0],_on);
        else {
            StringBuffer key = new StringBuffer(trace[0]);
            for (int i = 1; i < trace.length; i++) {
                key.append(":");
                key.append(trace[i]);
            }
            init(parent,key.toString(),_on);
        }
    }

    public KDebug(KDebug parent,String trace) {
        this(parent,trace,false);
    }
    public KDebug(KDebug parent,String trace,boolean _on) {
        this(parent,new String[] {trace},_on);
    }

    // This picks up root as it is at construction time. With no root yet, the node has no parent
    // and its fullName is "".
    public KDebug(String[] trace) {
        this(root,trace,false);
    }

    public KDebug(String[] trace,boolean _on) {
        this(root,trace,_on);
    }


    public KDebug(String trace) {
        this(trace,false);
    }
    public KDebug(String trace,boolean _on) {
        this(new String[] {trace},_on);
    }
    

    private void init(KDebug parent,String trace,boolean _on) {
        String key = KDebug.getDebugFriendlyName(ALL_BUT_SPACES,trace);
        on = _on;

        // setLogLevel ends up calling set(), so the on assignment above is repeated there with the
        // same value.
        if (on)
            setLogLevel(DefaultLogLevel);
        else
            setLogLevel(LogLevel.OFF);

        this.nameHeader = key;
        // The hex hashCode suffix lets several nodes share a name inside one parent's TreeSet,
        // e.g. "abc" with hashCode 0x1f3 becomes "abc1f3". If two same-named nodes report the same
        // hashCode, compareTo returns 0 and the second add is silently dropped.
        this.keyValue = nameHeader + Integer.toHexString(hashCode());

        // A null parent falls back to root. Only when root is also null, as when building root
        // itself, does the node stay parentless.
        if (parent == null)
            parent = root;
        if (parent != null) {
            this.parent = parent;
            // Direct children of root carry their bare name, because the root contributes no
            // prefix.
            if (parent == root)
                this.fullName = nameHeader;
            else
                this.fullName = parent.getFullName() + "." + nameHeader;
            // The node is linked into the tree and reported to root.newInstanceAdded while still
            // inside the constructor, before any subclass constructor body has run.
            parent.addChild(this);
        } else {
            this.fullName = "";
        }
    }


    public void dispose() {
        // The node is unlinked from its parent and drops its children, but those children keep
        // their own parent field.
        if (parent != null)
            parent.removeChild(this);
        
        if (children != null)
            synchronized(children) {
                children.clear();
            }
    }

    public void disposeClassLoader(ClassLoader cl) {
        if (children != null)
            synchronized(children) {
                Iterator it = children.iterator();
                while (it.hasNext()) {
                    KDebug kd = (KDebug)it.next();
                    kd.disposeClassLoader(cl);
                    // The walk is depth-first, so descendants are cleaned before their parent is
                    // tested. A removed child takes its whole remaining subtree with it.
                    if (kd.getClass().getClassLoader() == cl) 
                        it.remove();
                }
            }
    }   




    public synchronized void disposeSameClassLoaderObjects() {
        // Requires root to be set. It removes every node whose class came from this object's class
        // loader, anywhere in the tree.
        KDebug.root.disposeClassLoader(getClass().getClassLoader());
    }


    // This is a Reference Specific On flag.  Not another Path.
    public boolean on() {
        return on;
    }


    // We overload the comparison, so a query on the entire tree 
    //    could easily find the elements for a particular trace
    //    We have a unique hash value in the key due to IDs
    //  *** Since this sorts, and searches with the key ***
    //      if a key is modified, children are typically changed as well!
    //       *** this can throw the map into disarray ***

    public int compareTo(Object obj) {
        if (obj instanceof KDebug) {
            return getKeyValue().compareTo(((KDebug)obj).getKeyValue());
        } else
            return -1; //always in front!
        
    }


    protected String getName() {
        return nameHeader;
    }

    protected String getFullName() {
        return fullName;
    }



    // Any style other than ALPHANUMERIC_ONLY only strips spaces: "my key" becomes "mykey", while
    // ALPHANUMERIC_ONLY turns "a-b c" into "abc". A null name becomes "NULL".
    public static String getDebugFriendlyName(int style, String name) {
        StringBuffer buff = new StringBuffer();
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (style == ALPHANUMERIC_ONLY ) {
                    if (Character.isLetterOrDigit(c))
                        buff.append(c);
                }
                else if (c != ' ') {
                    buff.append(c);
                }
            }
        } else
            buff.append("NULL");
        return buff.toString();
    }

    protected String getKeyValue() {
        return keyValue;
    }

    // the key is compared with the leaf level name;
    // a trailing '*' indicates the remaining string is to be ignored

    public boolean matches(String key) {
        boolean match = false;
        String      keyPrefix = null;
        int            prefixMaxIdx = 0;

        if (key.endsWith("*")) {
            keyPrefix = key.substring(0,key.length()-1);
            // The prefix length is clamped to the name length so substring cannot overrun. For
            // example, "abcd*" against "ab" compares "ab" with "abcd" and fails. A bare "*"
            // matches every name. Unlike apply, this comparison is case-sensitive.
            prefixMaxIdx = keyPrefix.length()>getName().length()
                ?getName().length():keyPrefix.length();
        }
        if (getName().equals(key) ||
            keyPrefix != null && getName().substring(0,prefixMaxIdx).equals(keyPrefix)
            )
            match = true;
        
        return match;
    }

    protected void printLocalMethods() {
        scanMethods();
        Iterator it = methods.values().iterator();
        while(it.hasNext()) {
            DebugCmd dc = (DebugCmd)it.next();
            dc.printHelpString();
        }
    }

    protected void printHelp(String help,String comment) {
        StringBuffer temp = new StringBuffer("  " + help);
        // Help text longer than 30 columns goes on its own line, and the comment follows on the
        // next line. Shorter text is padded, e.g. "  set " is padded with 24 spaces.
        if (temp.length() > HELP_COL_OFFSET) {
            root.display(temp.toString());
            temp.setLength(0);
        }
        if (comment != null && comment.length() > 0) {
            while (temp.length() < HELP_COL_OFFSET)
                temp.append(' ');
            temp.append("(");
            temp.append(comment);
            temp.append(")");
        }
        root.display(temp.toString());
    }


    public void print(String msg) {
        printBuffer.append(msg);
    }

    public void println(String msg) {
        String debugText;

        // Text gathered by print() is prefixed here, and the buffer is cleared at the end so the
        // next line starts empty.
        if (printBuffer.length() > 0) {
            printBuffer.append(msg);
            debugText = printBuffer.toString();
        } else
            debugText = msg;

        if (!on())
            if (root != null)
                root.display(fullName,debugText);
            else if (fullName != null && fullName.length() > 0)
                System.out.println(fullName + " - " + debugText);
            else
                System.out.println(debugText);
        else logMessage(debugText,LogLevel.FINE);
        
        printBuffer.setLength(0);
    }

    public static void printStackTrace(Throwable t) {
        if (root != null)
            root.rootPrintStackTrace(t);
        else
            System.out.println(t);
    }

    public void rootPrintStackTrace(Throwable t) {
    }

    //Overridable method for displaying non-trace messages
    public void display(String s) {
        // Every node forwards to root, so the root instance must override both display methods and
        // printTable. On a plain KDebug root these calls recurse into themselves.
        root.display(s);
    }

    public void display(String s,String s1) {
        root.display(s,s1);
    }


    void printTable(Iterator it) {
        root.printTable(it);
    }

    protected void newInstanceAdded(KDebug db) {
        
    }

    // Follows the path given by the levels argument
    //   for unique matches
    
    boolean apply(String[] levels,int idx) {
        // the end of the levels array or a "?" indicates help is needed at this level

        if (levels.length == idx || levels[idx].equals("?")) {
            help();
            return true;
        } else { // find all children that meet the exact match, else the prefix match
            // Child keys are matched case-insensitively. An exact name match takes priority, and
            // prefix matching is used only when no exact match exists. Every matching child is
            // tried, not just the first.
            String key = levels[idx].toUpperCase(Locale.ENGLISH);
            boolean childFlg = false;
            Collection coll = getChildrenExactMatch(key);
            if (coll.size() == 0)
                coll = getChildren(key,true);
            Iterator it = coll.iterator();
            while(it.hasNext()) {
                KDebug kdb = (KDebug)it.next();
                if (kdb.apply(levels,idx+1)) // move on to the matching children
                    childFlg = true;
            }
            
            if (childFlg) // the recursive call found a match on next level
                return true;
            else { //the children did not match any commands, try this level's commands
                // Commands are only considered once no child consumed the remaining words, so a
                // child whose name prefixes a command word takes precedence over that command.
                scanMethods(); //force scan before looking for command match
                Iterator it2 = methods.values().iterator();
                while(it2.hasNext()) {
                    DebugCmd dc = (DebugCmd)it2.next();
                    try {
                        if (dc.exec(levels,idx)) {
                            return true;
                        }
                    } catch (Exception e) {
                        // A failing command is reported and the loop moves on, so another matching
                        // command can still run.
                        KDebug.printStackTrace(e);
                    }
                }
                return false;
            }
        }
    }


    private void scanMethods() {
        if (!localScanned) {
            addCommands(this);
            localScanned = true;
        }

    }



    public void addCommands(Object proxy) {
        Method[] meths = proxy.getClass().getMethods();
        for (int i = 0; i < meths.length; i++) {
            if (isEligible(meths[i])) {
                // Help comes from a public String field named "H" plus the method name. Renaming a
                // command means renaming its field too, or its help comment is lost.
                String helpFieldName = "H" + meths[i].getName();
                String comment = null;
                try {
                    Field f = proxy.getClass().getField(helpFieldName);
                    if (f != null && f.getType() == String.class) {
                        comment = (String)f.get(proxy);
                    }
                } catch (Exception e) {}
                addCommand(proxy,meths[i],comment);
            }
        }
    }

    public void addCommand(Object proxy, String methodName,String help) {
        Method[] meths = proxy.getClass().getMethods();
        for (int i = 0; i < meths.length; i++) {
            if (meths[i].getName().equals(methodName)) {
                addCommand(proxy,meths[i],help);
                return;
            }
        }
        severe("addCommand cannot find method " + methodName + " in proxy " + proxy);
        
    }

    public synchronized void removeCommands(Object proxy) {
        if (methods == null) return;
        Iterator it = methods.keySet().iterator();
        while(it.hasNext()) {
            Object key = it.next();
            DebugCmd dc = (DebugCmd)methods.get(key);
            if (dc.getProxy() == proxy)
                it.remove();
        }
    }

    
    public synchronized void removeCommand(Object proxy, String methodName) {
        if (methods == null) return;
        Iterator it = methods.keySet().iterator();
        while(it.hasNext()) {
            Object key = it.next();
            DebugCmd dc = (DebugCmd)methods.get(key);
            // Only the first matching overload is removed per call.
            if (dc.getProxy() == proxy && dc.getName().equals(methodName)) {
                 it.remove();
                 return;
            }
        }
    }             
    
    public synchronized void addCommand(Object proxy,Method method, String help) {
        if (methods == null)
            methods = new TreeMap();
        String key = method.getName();
        // Overloads share a name, so later ones get a numeric suffix, e.g. list() and list(String)
        // are stored as "list" and "list0". The order follows getMethods(), which is unspecified.
        // Matching in exec uses the method name, so the suffix only affects ordering.
        for (int i = 0;methods.containsKey(key);i++) {
            key = method.getName()+i;
        }
        methods.put(key, new DebugCmd(proxy,method, help));
    }
            

    private boolean  isEligible(Method m) {
        // The declaring-class test keeps Object's final void methods, such as wait and notify, out
        // of the command table.
        return  Modifier.isPublic(m.getModifiers()) && 
            Modifier.isFinal(m.getModifiers()) &&
            m.getDeclaringClass() != Object.class && 
            m.getReturnType() == void.class;
    }


    private Object[] parseArgs(Method m,String[] levels,int idx) {
        Object[] args = null;
        Class[] types = m.getParameterTypes();
      
        // The remaining words must equal the parameter count exactly. A null result means "not
        // this method", and apply then goes on to the next command.
        if (levels.length - idx == types.length) {
            try {
                args = new Object[types.length];
                for(int i = 0; i < types.length; i++) {
                    String argString = levels[i+idx];
                    // A bad number makes Integer.valueOf throw. The catch below turns that into a
                    // non-match instead of an error.
                    if (types[i] == int.class)
                        args[i] = Integer.valueOf(argString);
                    else if (types[i] == boolean.class)
                        if (isTrue(argString))
                            args[i] = new Boolean(true);
                        else if (isFalse(argString))
                            args[i] = new Boolean(false);
                        else { // not a boolean value, this method does not match
                            args = null;
                            break;
                        }
                    else if (types[i] == String.class) {
                        args[i] = argString;
                    } else { // unsupported argument type, this method does not match
                        args = null;
                        break;
                    }
                }
            } catch (Exception e) { // argument conversion failed, this method does not match
                args = null;
            }
        }
        return args;
    }




    // set the specific flag
    public void set(boolean flg) {
        // Turning trace on or off resets the level to DefaultLogLevel or OFF and discards any
        // level chosen earlier. This is why setLogLevel(LogLevel) calls set() before it assigns
        // its own level.
        on = flg;
        if (on) {
            myLogLevel = DefaultLogLevel;

        } else {
            myLogLevel = LogLevel.OFF;

        }
    }

    public String toString() {
        return status() + getName();
    }

    private boolean isTrue(String s) {
        return s.equalsIgnoreCase("ON") || s.equalsIgnoreCase("TRUE");
    }

    private boolean isFalse(String s) {
        return s.equalsIgnoreCase("OFF") || s.equalsIgnoreCase("FALSE");
    }

// ADD/REMOVE the specific instance as a child.

    public void addChild(KDebug kd) {
        synchronized(this) {
            if (children == null)
                children = new TreeSet();
        }
        // The set is created under the instance lock; after that, every access to it synchronizes
        // on the set itself.
        synchronized(children) {
            children.add(kd);
        }
        if (root != null)
            root.newInstanceAdded(kd);
    }

    public void removeChild(KDebug kd) {
        if (children != null) {
            synchronized(children) {
                children.remove(kd);
            }
        }
    }

    public KDebug getChild(String key) {
        if (children != null) {
            synchronized(children) {
                Iterator it = children.iterator();
                while(it.hasNext()) {
                    KDebug kd = (KDebug)it.next();
                    if (kd.getName().equals(key))
                        return kd;
                }
            }
        }
        return null;
    }

    public Collection getChildren(boolean showDup) {
        if (children != null) {
            // With showDup true the live set is returned, not a copy, so callers iterating it must
            // hold its lock.
            if (showDup)
                return children;
            else
                return filterOutDup(children);
        } else
            return new LinkedList();
    }


    public Collection getChildrenExactMatch(String key) {
        List coll = new LinkedList();
        if (children != null) {
            synchronized(children) {
                Iterator it = children.iterator();
                while(it.hasNext()) {
                    KDebug kd = (KDebug)it.next();
                    if (kd.getName().equalsIgnoreCase(key))
                        coll.add(kd);
                }
            }
        }
        return coll;
    }


    public Collection getChildren(String key,boolean listDup) {
        List coll = new LinkedList();
        String matchPcmd = key.toUpperCase(Locale.ENGLISH);
        if (children != null) {
            synchronized(children) {
                Iterator it = children.iterator();
                while(it.hasNext()) {
                    KDebug kd = (KDebug)it.next();
                    if (kd.getName().toUpperCase(Locale.ENGLISH).startsWith(matchPcmd))
                        coll.add(kd);
                }
            }
        }
        if (!listDup)
            return filterOutDup(coll);
        else
            return coll;
    }

    private Collection filterOutDup(Collection coll) {
        TreeMap filteredDbg = new TreeMap();
        Iterator it = coll.iterator();
        while(it.hasNext()) {
            KDebug kd = (KDebug)it.next();
            // Per upper-cased name, the last node in iteration order wins, which is the one with
            // the highest keyValue. The result is ordered by upper-cased name.
            filteredDbg.put(kd.getName().toUpperCase(Locale.ENGLISH),kd);
        }
        return filteredDbg.values();
    }


    public void addAllDebugObjects(Set set, boolean showAll) {
        if (children != null) {
            synchronized(children) {
                Iterator it = children.iterator();
                while(it.hasNext()) {
                    KDebug kd = (KDebug)it.next();
                    // This collects descendants only, never the node it is called on.
                    kd.addAllDebugObjects(set,showAll);
                    if (showAll)
                        set.add(kd);
                    else if (kd.on())
                        set.add(kd);
                }
            }
        }
    }


    // This method descends the KDebug object hierarchy and
    //   dumps diagnostic information to the debug stream.
    //      Any class that extends this class can be a debug
    //      diagnostic so long as it implements the IDebugDiag 
    //      interface
    public void execDebugDiag() {
        if (this instanceof IDebugDiag) {
            println("Diagnostic Dump==========================================");
            ((IDebugDiag)this).dumpDiag();
        }

        if (children != null) {
            // Iterating an array copy means a dumpDiag that adds or removes children does not
            // disturb this loop.
            KDebug[] childArray = (KDebug[])children.toArray(KDebugArrayTemplate);
            synchronized(children) {
                for (int i = 0; i < childArray.length; i++)
                    childArray[i].execDebugDiag();
            }
        }
    }

    public final void set() {
        set(true);
        println("trace=" + on);
    }


    /** Sets this debug object's logging level  */
    public final void setLogLevel(String level) {
        // Parse errors are shown through display rather than thrown, since this runs from a typed
        // command.
        try {
            setLogLevel(LogLevel.parse(level));
        }
        catch(IllegalArgumentException iae) { display(iae.getMessage()); }
        catch(NullPointerException npe) { display("No logging level specified"); }
    }


    /** Sets this debug object's and all its children object's logging level  */
    public final void setLogLevelChildren(String level) {
        try {
            setLogLevelChildren(LogLevel.parse(level));
        }
        catch(IllegalArgumentException iae) { display(iae.getMessage()); }
        catch(NullPointerException npe) { display("No logging level specified"); }
    }


    /** Displays the debug object's logging level  */
    public final void showLogLevel() {
        StringBuffer text = new StringBuffer(getFullName());
        text.append("-->");
        text.append(getLogLevel().toString());
        display(text.toString());
    }



    //The following methods implement the KDebug generic command set
    //   They are final to enforce the consistency of these commands
    //   since they will be exposed to an external users.
    
    
    public final void unset() {
        set(false);
        println("trace=" + on);
    }

    public final void setChildren(){
        setAll(true);
    }

    public final void unsetChildren(){
        setAll(false);
    }
    
    public final void list() {
        list("");
    }

    public final void list(String prefix){
        listInstances(prefix);
    }
    
    public final void listSetKeys(){
        display("  ----------------------- " + getFullName() + " Set Keys  -----------------------  ");
        // Only descendants with trace on are shown; this node itself is never listed.
        if (children == null)
            display("(empty)");
        else {
            Set set = new HashSet();
            addAllDebugObjects(set,false);
            printTable(set.iterator());
        }
    }

    public final void help() {
        root.display("-------------- Available commands for \"" + getFullName() + "\":");
        printLocalMethods();
    }

    public final void treeList(){
        treeList("");
    }

    public final void treeList(String prefix){
        treeList(" ",prefix);
    }

    //Finds all KDebug objects containing the following string
    //    it is a forced conversion to upper case, so the search
    //    for the string should be as well.

    public final void grep(String pattern){
        // All descendants are searched by name, case-insensitively. Results are keyed by keyValue,
        // so same-named nodes all appear.
        String matchPcmd = pattern.toUpperCase(Locale.ENGLISH);
        Set coll = new HashSet();
        addAllDebugObjects(coll,true);
        TreeMap filteredDbg = new TreeMap();
        Iterator it = coll.iterator();
        while(it.hasNext()) {
            KDebug kd = (KDebug)it.next();
            String match = kd.getName().toUpperCase(Locale.ENGLISH);
            if (match.indexOf(matchPcmd) != -1)
                filteredDbg.put(kd.getKeyValue(),kd);
        }
        it = filteredDbg.values().iterator();
        while(it.hasNext()) {
            KDebug kd = (KDebug)it.next();
            root.display("   "  + kd.status() + kd.getFullName());
            
        }
        
    }

    public class DebugCmd {
        private String help;
        /**
         * The proxy is held weakly, so registering a command does not keep it alive. Once it is
         * collected, help skips the entry, and invoke on a null target throws, which apply
         * reports.
         */
        private WeakReference proxy;

        private Method method;

        public DebugCmd(Object proxy,Method method,String help) {
            this.proxy = new WeakReference(proxy);
            this.help = help;
            this.method = method;
        }
        public boolean isLocal() {
            // For a plain KDebug, commands declared outside KDebug are local. For a subclass, only
            // methods declared directly in the proxy's class are local. Local commands get a "+"
            // in help.
            if (KDebug.this.getClass() == KDebug.class)
                return method.getDeclaringClass() != KDebug.class;
            else
                return method.getDeclaringClass() == getProxy().getClass();
        }
        public void printHelpString() {
            if (getProxy() != null) {
                StringBuffer buff = new StringBuffer();
                buff.setLength(0);
                if (isLocal())
                    buff.append("+");
                else
                    buff.append(" ");
                buff.append(getName());
                buff.append(" ");        
                Class[] types;
                types = method.getParameterTypes();
                for (int j = 0; j < types.length; j++) {
                    if (j > 0)
                        buff.append(" ");
                    if (types[j] == String.class)
                        buff.append("String");
                    else
                        buff.append(types[j].getName());
                }
                printHelp(buff.toString(),help);
            }
        }
        public String getName() {
            return method.getName();
        }
         public Object getProxy(){
             return proxy.get();
         }  
        public boolean exec(String[] levels,int idx) throws Exception {
            // Commands match on a case-insensitive prefix, so "se" can pick set, setChildren or
            // setLogLevel. The first entry in TreeMap key order whose arguments parse wins.
            if (method.getName().toLowerCase(Locale.ENGLISH).startsWith(levels[idx].toLowerCase(Locale.ENGLISH))) {
                Object[] args = KDebug.this.parseArgs(method,levels,idx+1);
                if (args != null) {
                    method.invoke(getProxy(),args);
                    return true;
                }
            }
            return false;
        }
    }    

    private void setAll(boolean flg) {
        set(flg);
        if (children != null) {
            synchronized(children) {
                Iterator it = children.iterator();
                while (it.hasNext()) {
                    KDebug kd = (KDebug)it.next();
                    kd.setAll(flg);
                }
            }
        }
    }


    private void listInstances(String cmd){
        // An empty prefix lists all children. Matching is case-insensitive on the start of the
        // name.
        cmd = cmd.trim().toUpperCase(Locale.ENGLISH);
        if (children == null)
            display("  ----------------------- " + getFullName() + " " + cmd + " (empty) --------------------  ");
        else {
            LinkedList col = new LinkedList();
            synchronized(children){
                Iterator it = getChildren(cmd,listDup).iterator();
                while (it.hasNext()) {
                    KDebug kd = (KDebug)it.next();
                    col.add(kd);
                }
                display("  ----------------------- " + getFullName() + " " + cmd +
                                   " (" + col.size() + ") --------------------  ");
            }
            printTable(col.iterator());
        }
    }

    
    // The filter applies only at the first level; deeper levels pass "" and show everything,
    // indented four more spaces per level.
    private void treeList(String prefix,String pcmd) {
        Collection col = getChildren(pcmd,listDup);
        Iterator it1 = col.iterator();
        while (it1.hasNext()) {
            KDebug kd = (KDebug)it1.next();
            root.display(prefix + kd.toString());
            kd.treeList(prefix + "    ","");
        }
    }


    private String status() {
        // "*" marks nodes whose trace is on in list, tree and grep output.
        return on()?"*":"";
    }


    // Observer registration from JAVA's Observable class is disabled

    public void deleteObserver(Observer o) {}
    // Observer registration is disabled, so no Observer is ever attached to a KDebug.
    public void addObserver(Observer o) {}

    // Can be overriden by a subclass to do more....

    public void config(String msg) {logMessage(msg,LogLevel.CONFIG);}
    public void fine(String msg) {logMessage(msg,LogLevel.FINE);}
    public void finer(String msg) {logMessage(msg,LogLevel.FINER);}
    public void finest(String msg) {logMessage(msg,LogLevel.FINEST);}
    public void severe(String msg) {logMessage(msg,LogLevel.SEVERE);}
    public void warning(String msg) {logMessage(msg,LogLevel.WARNING);}
    public void info(String msg) {logMessage(msg,LogLevel.INFO);}

    
    /**
    * Returns if logging level CONFIG is enabled for this debug object
    */
    public final boolean isConfigEnabled() {
        // These checks are true when this node's level value is at or below the named level,
        // matching the test in logMessage.
        return getLogLevel().intValue() <= LogLevel.CONFIG.intValue();
    }

    /**
    * Returns if logging level FINE is enabled for this debug object
    */
    public final boolean isFineEnabled() {
        return getLogLevel().intValue() <= LogLevel.FINE.intValue();
    }

    /**
    * Returns if logging level FINER is enabled for this debug object
    */
    public final boolean isFinerEnabled() {
        return getLogLevel().intValue() <= LogLevel.FINER.intValue();
    }

    /**
    * Returns if logging level FINEST is enabled for this debug object
    */
    public final boolean isFinestEnabled() {
        return getLogLevel().intValue() <= LogLevel.FINEST.intValue();
    }

    /**
    * Returns if logging level INFO is enabled for this debug object
    */
    public final boolean isInfoEnabled() {
        return getLogLevel().intValue() <= LogLevel.INFO.intValue();
    }

    /**
    * Returns if logging level SEVERE is enabled for this debug object
    */
    public final boolean isSevereEnabled() {
        return getLogLevel().intValue() <= LogLevel.SEVERE.intValue();
    }

    /**
    * Returns if logging level WARNING is enabled for this debug object
    */
    public final boolean isWarningEnabled() {
        return getLogLevel().intValue() <= LogLevel.WARNING.intValue();
    }


    /**
     * Sets this debug object's logging level. 
     * @param logLevel New logging level
     */
    public void setLogLevel(LogLevel logLevel)
    {
        set(logLevel != LogLevel.OFF);
        // This must run after set(), which overwrote myLogLevel; swapping the two lines would
        // replace the requested level with DefaultLogLevel.
        myLogLevel = logLevel;
    }  


    /**
     * Sets this debug object's and all its children debug objects logging level 
     * @param logLevel New logging level
     */
    public void setLogLevelChildren(LogLevel logLevel)
    {
        // The new level applies to this node first and then to every descendant.
        setLogLevel(logLevel);
        if (children != null)
        {
            synchronized(children)
            {
                Iterator it = children.iterator();
                while (it.hasNext())
                {
                    KDebug kdb = (KDebug) it.next();
                    kdb.setLogLevelChildren(logLevel);
                }
            }
        }
    }


    /**
     * Returns the logging level of this debug object
     */
    public LogLevel getLogLevel()
    {
        return myLogLevel;
    }



    /**
     * Sends a message when this debug object's logging level permits it
     */
    public void logMessage(String msg,LogLevel msgLevel)
    {
        // Without a root, log messages are dropped.
        if (root == null)
            return;
        // root sees every message before filtering, including ones this node's level will
        // suppress.
        root.preLogMessage(this, msgLevel, msg);
        // Lower level values are more verbose. A message is shown when this node's level is at or
        // below the message's level.
        if (getLogLevel().intValue() <= msgLevel.intValue())
            root.display(fullName,msg);                
    }

    
    /**
     * Method to override in cases where logging level info is needed
     * prior to sending a message
     */
    protected void preLogMessage(KDebug sourceDebugObject,LogLevel logLevel,String msg)
    {
    }
}
