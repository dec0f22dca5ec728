package sellatix.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class DebugManager {

    // preference keys
    private static final String PREF_EXC_SYSOUT = "debug.excsysout";
    private static final String PREF_PATH = "ctc";

    private static final String COPYRIGHT = "Copyright (c) 2000 Example Corp.";

    private static final int MAX_HISTORY = 30;
    private static final String prompt = "> ";

    // Singleton of DebugManager
    private static DebugManager _instance = null;

    // LinkedList of PrintStreams for all Debug Manager modules to write to
    private static LinkedList printList = new LinkedList();

   //  History object for DebugTelnetd console
    private History history = new History();

    // Debug Manager root handle
    private RootDebug root;

    // indicates whether exc.printStackTrace() is sent to the console
    // when printStackTrace() is called.
    private static boolean excToSysOut = true;

    // indicates that System.out has been added.
    private static boolean sysOutInList = false;


    /****************** Constructors ***************************/

    private DebugManager() {
        if (_instance == null) {
            _instance = this;
        } else {
            throw new RuntimeException("Fatal Error: Multiple DebugManager instances present!");
        }

        root = new RootDebug(this);
        excToSysOut = Preferences.instance().getBoolean(PREF_PATH, PREF_EXC_SYSOUT, false);
    }


    /****************** Public Methods *************************/

    /**
     * Gets the instance of the DebugManager -- constructing it if necessary.
     */
    public static DebugManager instance() {
        if (_instance == null) {
           _instance = new DebugManager();
        }
        return _instance;
    }


    /**
     * Add a PrintStream to the Debug Manager.
     * @param   out        the PrintStream.
     */
    public void addPrintStream(PrintStream out) {
        addPrintStream(out, true);
    }

    /**
     * Add a PrintStream to the Debug Manager.
     * @param   out        the PrintStream.
     * @param   withBanner Writes a banner on the PrintStream.
     */
    public void addPrintStream(PrintStream out, boolean withBanner) {
        synchronized(printList) {
            if (printList.contains(out) != true) {
                printList.add(out);

                if (withBanner) {
                    out.println("CTC debugger");
                    out.println(COPYRIGHT);
                    out.print(prompt);  //print initial prompt
                }

                if (out == System.out) {
                    sysOutInList = true;
                }
            }
        }
    }


    /**
     * Remove a PrintStream from the Debug Manager.
     * @param   out    the PrintStream to attempt to remove.
     */
    public void removePrintStream(PrintStream out) {
        synchronized(printList) {
            printList.remove(out);
            if (out == System.out) {
                sysOutInList = false;
            }
        }
    }


    /**
     * Executes a debug command line.
     * @return true if the command ends the debug session.
     */
    public synchronized boolean exec(String line) {

        String cmd;
        if (line == null) cmd = "";
        else              cmd = line.trim();

        try {

            // history commands
            if (cmd.startsWith("!")) {
                cmd = history.load(cmd);
                if (cmd == null) {
                    history.print();
                    // goto finally and print prompt
                    // return false therefore will not terminate session
                    return false;
                }
            }

            StringTokenizer st = new StringTokenizer(cmd);

            // a dotted first token is split into its parts
            boolean first = true;
            ArrayList tokens = new ArrayList();
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (first && token.indexOf(".") != -1) {
                    StringTokenizer st2 = new StringTokenizer(token, ".");
                    while (st2.hasMoreTokens()) {
                        tokens.add(st2.nextToken());
                    }
                }
                else {
                    tokens.add(token);
                }
                first = false;
            }
            String [] _token = new String[tokens.size()];
            tokens.toArray(_token);

            if (_token.length == 0) return false;

            // Check to see if the command is quit.
            String cmdUC = _token[0].toUpperCase(Locale.ENGLISH);
            // Terminates the telnet session in the DebugTelnetd object.
            if (cmdUC.equals("QUIT") || cmdUC.equals("BYE") || cmdUC.equals("EXIT")) {
                println("Goodbye");
                return true;
            }

            //if a command was applied successfully it is added to the session's
            //command history
            if (root.apply(_token, 0)) {
                history.save(cmd);
            }
            else {
                println("Syntax error");
            }
        } catch (NoSuchElementException e) {
            printStackTrace(e);
            return false;

        } catch (Exception e) {
            printStackTrace(e);
            return false;
        } finally {
            print(prompt);
        }
        return false;
    }


    public synchronized void disposeClassLoader(ClassLoader cl) {
        root.disposeClassLoader(cl);
    }


    public static void printStackTrace(Throwable t) {
        synchronized(printList) {
            for (Iterator it=printList.iterator(); it.hasNext();) {
                t.printStackTrace((PrintStream)it.next());
            }
        }
        if (excToSysOut && !sysOutInList) {
            t.printStackTrace(System.out);
        }
    }


    /****************** Private stuff **************************/

    /**
     * Built-in session commands and their help texts.
     */
    private static final String[][] helpMatrix = {
        { "?", "Print this help message" },
        { "quit, exit, bye", "Terminate debug session" },
        { "!!", "Execute last command" },
        { "!?", "Print command history" },
        { "!<number>", "Execute command at rank <number>" },
        { "!<text>", "Execute previous command matching <text>" }
    };

    /**
    * Returns the built-in session commands and their help texts.
    */
    String[][] getHelpMatrix() {
        return helpMatrix;
    }

    // Write a String to PrintStreams.
    public void println(String s) {
        synchronized(printList) {
            for (Iterator it=printList.iterator(); it.hasNext();) {
                ((PrintStream)it.next()).println(s);
            }
        }
    }


    // Write a String to PrintStreams.
    private void print(String s) {
        synchronized(printList) {
            for (Iterator it=printList.iterator(); it.hasNext();) {
                ((PrintStream)it.next()).print(s);
            }
        }
    }


    /** the history object
     */
    class History {
         private LinkedList _history = new LinkedList();

         void save (String cmd) {
             for (ListIterator li=_history.listIterator(); li.hasNext();) {
                 if (cmd.equals((String) li.next())) {
                     li.remove();
                     break;
                 }
             }
             _history.addFirst(cmd);
             if (_history.size() > MAX_HISTORY) {
                 _history.removeLast();
             }

         }
         void print() {
             for (int i=0; i<_history.size(); i++) {
                  String offset = (i < 10) ? " ":"";
                  println( "[" + offset + i + "] " +
                                          (String) _history.get(i));
             }
         }

         String load (String cmd) {
             StringTokenizer st = null;
             String token = null;
             String newCmd = null;
             int tokenNum = 0;

             cmd = cmd.substring(1);

             if (cmd.startsWith ("?"))
                 return null;


             st = new StringTokenizer(cmd);

             if (!st.hasMoreTokens())
                 return null;

             token = st.nextToken();

             if (token.equals("!"))
                 token = "0";

            try {
                    tokenNum = Integer.parseInt(token);
                    if (tokenNum >= 0 && tokenNum < _history.size())
                        newCmd = (String)_history.get(tokenNum);
            } catch (NumberFormatException e) {
                for (ListIterator li=_history.listIterator(); li.hasNext();) {
                    String tempCmd = (String) li.next();
                         if (tempCmd.indexOf(token) != -1) {
                             newCmd = tempCmd;
                             break;
                         }
                }
            }
            if(newCmd != null) {
                while(st.hasMoreTokens()){
                    newCmd = newCmd + " " + st.nextToken();
                }
            }
            println("->" + newCmd);
            return newCmd;
        }
    }


    public boolean getExcToSysOut() {
        return excToSysOut;
    }
    public void setExcToSysOut(boolean b) {
        excToSysOut = b;
        Preferences.instance().setBoolean(PREF_PATH, PREF_EXC_SYSOUT, excToSysOut);
    }

    /**
     * Gets The Debug Manager root handle.
     * @return RootDebug root debug handle.
     */
    public RootDebug getRoot() {
        return root;
    }
}
