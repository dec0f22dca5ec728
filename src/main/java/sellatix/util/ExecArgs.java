package sellatix.util;

import com.cisco.ctc.core.IFutureProofer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class ExecArgs implements IExecArgs
{
   /**
    * Determine if the windows oses are being used
    */

   public final static boolean isWindows = File.separatorChar !='/';

   /**
    * Construct a new, empty instance.
    */

   public ExecArgs()
   {
   }

   /**
    * Get the arguments for creating a process that execute a java class file.
    *
    * @param args    The list of arguments to execute the class.
    *
    * @param jar     The JAR file to execute.
    *
    * @param console  If <code>true</code> then the arguments indicate that the
    * a console is needed.  Otherwise, it indicates that only the graphical
    * interface is needed.
    *
    * @param sys  Use this java systemProperties object to create the execution
    * arguments.
    *
    * @param java props for ctc "-D"
    *
    * @return An array of arguments which have been properly filled to execute
    * a child vm.
    *
    * @throws IOException   If a temporary file cannot be created for execution
    * on a windows system.
    */

   public ArrayList execArgs(ArrayList args, String jar, boolean console, Properties sys, Properties java) throws IOException
   {
         // No script writer is given, so the Windows script is written with a FileWriter.
         return execArgs(args, jar, console, sys, (IFutureProofer) null, java);
   }

   /**
    * Get the arguments for creating a process that execute a java class file.
    *
    * @param args    The list of arguments to execute the class.
    *
    * @param jar     The JAR file to execute.
    *
    * @param console  If <code>true</code> then the arguments indicate that the
    * a console is needed.  Otherwise, it indicates that only the graphical
    * interface is needed.
    *
    * @param sys  Use this java systemProperties object to create the execution
    * arguments.
    *
    * @param futureProofer  The object used to write the windows script file.
    * May be <code>null</code>, in which case the file is written directly.
    *
    * @return An array of arguments which have been properly filled to execute
    * a child vm.
    *
    * @throws IOException   If a temporary file cannot be created for execution
    * on a windows system.
    */

   public ArrayList execArgs(ArrayList args, String jar, boolean console, Properties sys, IFutureProofer futureProofer) throws IOException
   {
      // Passing null for the properties adds no -D options.
      return (execArgs(args, jar, console, sys, futureProofer, null));
   }

   /**
    * Get the arguments for creating a process that execute a java class file.
    *
    * @param args    The list of arguments to execute the class.
    *
    * @param jar     The JAR file to execute.
    *
    * @param console  If <code>true</code> then the arguments indicate that the
    * a console is needed.  Otherwise, it indicates that only the graphical
    * interface is needed.
    *
    * @param sys  Use this java systemProperties object to create the execution
    * arguments.
    *
    * @param futureProofer  The object used to write the windows script file.
    * May be <code>null</code>, in which case the file is written directly.
    *
    * @param ctcprops props for ctc "-D"
    *
    * @return An array of arguments which have been properly filled to execute
    * a child vm.
    *
    * @throws IOException   If a temporary file cannot be created for execution
    * on a windows system.
    */

   public ArrayList execArgs(ArrayList args, String jar, boolean console, Properties sys, IFutureProofer futureProofer, Properties ctcprops) throws IOException
   {
      // On Windows, args.get(0) must be the program path without its .exe suffix, and the caller's
      // list is changed in place. For example, "C:\jre\bin\java" becomes "C:\jre\bin\java.exe"
      // with a console or "C:\jre\bin\javaw.exe" without one. An empty args list throws on
      // Windows.
      ArrayList a = new ArrayList();

      if (isWindows)
      {
         String prog = (String)args.get(0);

         if (console)
         {
            prog = prog + ".exe";
         }
         else
         {
            prog = prog + "w.exe";
         }

         args.set(0, prog);
      }
      else
      {
         // Without a console on a non-Windows system, the command runs bare. With a console, it
         // runs in a minimized xterm that has a scrollbar and keeps 4096 lines. "-e" must come
         // last, because xterm treats everything after it as the command.
         if (console)
         {
            a.add("xterm");
            a.add("-iconic");
            a.add("-sb");
            a.add("-sl");
            a.add("4096");
            a.add("-e");
         }
      }
      // The order matters. The program and its options come first, then the -D properties, then
      // "-jar jar", because the JVM passes anything after the JAR to the application.
      a.addAll(args);
      // add user props
      if (ctcprops != null) {
          // propertyNames() also lists keys from the defaults, and getProperty resolves them.
          // Entries whose value is null are skipped.
          Enumeration e = ctcprops.propertyNames();
          while( e.hasMoreElements() ) {
              String key = (String) e.nextElement();
              String value = ctcprops.getProperty(key);
              if( value != null ) {
                  a.add( "-D"+key+"="+value );
              }
          }
      }
      a.add("-jar");
      a.add(jar);

      if (isWindows)
      {
         // On Windows, the whole list becomes the invocation of a generated script, so none of the
         // entries above are returned directly.
         a = getWindowsArgs(a, false, console, sys, futureProofer);
      }

      return (a);
   }

   /**
    * Tell if this system is Windows 9x operating system, also know as a DOS
    * based system.
    *
    * @param os  The os name (e.g. Windows XP, Windows 95, Solaris, etc.
    * @return  <code>true</code> if this is a Windows 9x system.
    */

   protected static boolean isWin9x(String os)
   {
      // Only a Windows name ending in "95", "98" or "Me" counts as 9x; "Windows 7" does not. os is
      // dereferenced only on Windows.
      return (isWindows && (os.endsWith("95") || os.endsWith("98") || os.endsWith("Me")));
   }

   /**
    * Modify the list of windows arguments to ensure that the environment
    * is preserved after execution, i.e. I/O redirection, etc.
    *
    * @param args  The original system arguments.
    *
    * @param pipe  If <code>true</code>, then this system should setup the
    * system arguments for piping its output to a parent system.
    *
    * @param console   If this is a GUI system, then set this to <code>false</code>
    * so that the arguments are setup so that the GUI system can properly create
    * its own console.
    *
    * @param sys  System properties supplying the line separator, the os name
    * and the temporary directory for the script file.
    *
    * @return An <code>ArrayList</code> which correctly sets up a windows system
    * to be executed by retaining the I/O streams.
    *
    * @throws IOException   If a temporary file cannot be created for execution
    * on a windows system.
    */

   protected final ArrayList getWindowsArgs(ArrayList args, boolean pipe, boolean console, Properties sys) throws IOException
   {
      return (getWindowsArgs(args, pipe, console, sys, (IFutureProofer) null));
   }

   /**
    * Modify the list of windows arguments to ensure that the environment
    * is preserved after execution, i.e. I/O redirection, etc.
    *
    * @param args  The original system arguments.
    *
    * @param pipe  If <code>true</code>, then this system should setup the
    * system arguments for piping its output to a parent system.
    *
    * @param console   If this is a GUI system, then set this to <code>false</code>
    * so that the arguments are setup so that the GUI system can properly create
    * its own console.
    *
    * @param sys  System properties supplying the line separator, the os name
    * and the temporary directory for the script file.
    *
    * @param futureProofer  The object used to write the windows script file.
    * May be <code>null</code>, in which case the file is written directly.
    *
    * @return An <code>ArrayList</code> which correctly sets up a windows system
    * to be executed by retaining the I/O streams.
    *
    * @throws IOException   If a temporary file cannot be created for execution
    * on a windows system.
    */

   protected final ArrayList getWindowsArgs(ArrayList args, boolean pipe, boolean console, Properties sys, IFutureProofer futureProofer) throws IOException
   {
      // The script has this shape: "@echo off", an optional CD line, then one launch line of
      // quoted arguments ending in "%*". The "%*" passes any arguments given to the script on to
      // the program.
      String newline = sys.getProperty("line.separator");
      String osName = sys.getProperty("os.name");
      boolean win9x = isWin9x(osName);
      ArrayList newArgs = new ArrayList();
      FileWriter out = null;

      try
      {
         StringBuffer sb = new StringBuffer("@echo off");
         File f;
         String s;

         sb.append(newline);

         if (win9x)
         {
            sb.append("start /m ");
            newArgs.add("command.com");
            newArgs.add("/C");
         }
         else
         {
            // In pipe mode on NT, the script runs without start, and the result is only the script
            // path.
            if (!pipe)
            {
               if (!console)
               {
                  // start takes its first quoted argument as the window title. The empty "" title
                  // keeps a quoted program path from being used as the title.
                  sb.append("start /B \"\"");
               }
               else
               {
                  // The script changes into the program's directory and runs it by relative name.
                  // For example, "C:\Java bin\java.exe" gives a CD to "C:\Java bin" and
                  // ".\java.exe". This again changes the caller's args. A bare name found on the
                  // PATH is run as it is.
                  File file = new File((String)args.get(0));
                  String path = file.getParent();

                  if (path != null)
                  {
                     sb.append("CD \"" + path + "\"");
                     sb.append(newline);

                     args.set(0, ".\\" + file.getName());
                  }
                  sb.append("start /min cmd /c ");
               }

               newArgs.add("cmd");
               newArgs.add("/c");
            }
         }

         for (Iterator it = args.iterator() ; it.hasNext() ;)
         {
            s = (String)it.next();
            sb.append(" ");

            // Only arguments that contain a space are wrapped in quotes.
            if (s.indexOf(' ') >= 0)
            {
               sb.append("\"" + s + "\"");
            }
            else
            {
               sb.append(s);
            }
         }

         sb.append(" %*");
         sb.append(newline);


         s = sb.toString();

         String tmpDir = sys.getProperty("java.io.tmpdir");
         // Every call writes the same file name, so each script overwrites the previous one.
         f = new File(tmpDir, "ctc.bat");

         if (futureProofer != null) {
             futureProofer.writeFile( f, s );
         } else {
             out = new FileWriter(f);
             out.write(s);
         }

         // If this throws, the script has already been written.
         newArgs.add(f.getCanonicalPath());
      }
      finally
      {
         // Only the FileWriter path is closed here. The futureProofer writes the file itself.
         if (out != null)
         {
            try { out.close(); } catch (IOException ignore) {}
         }
      }

      return (newArgs);
   }
}
