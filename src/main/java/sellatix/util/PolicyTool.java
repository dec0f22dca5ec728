/*
 * Finds a grant entry that gives java.security.AllPermission to the launcher codeBase, in the
 * user's home policy file and in the JRE's lib/security policy file, and deletes it if the user
 * agrees. run parses both files with the JDK-internal sun.security.provider.PolicyParser and reads
 * a shared preference that can turn off the prompt. For each file that holds the entry, it asks
 * through a Swing confirm dialog, removes the entry from the parsed model and rewrites the file
 * from that model. The dialog's checkbox writes or clears the preference through the shared
 * Preferences object, which decides whether later runs prompt at all.
 */
package sellatix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import sun.security.provider.PolicyParser;

/**
 * Policy Tool looks in the user and system policy files for an unsigned grant entry
 * giving java.security.AllPermission to the launcher jar codeBase and, after asking
 * the user, removes that entry and saves the policy file.
 */
public class PolicyTool {
    private static final KDebug db = new KDebug("PolicyTool");    

    /**
     * Per-user policy file: .java.policy directly inside the directory named by user.home.
     */
    private static final String userPolicyFileName
        = System.getProperty ("user.home")          + File.separator 
        + ".java.policy";

    /**
     * JRE-wide policy file under java.home/lib/security; rewriting it needs write access to the
     * Java installation, and a failed write is reported through errorDialog.
     */
    private static final String sysPolicyFileName
        = System.getProperty ("java.home")          + File.separator 
        + "lib"                                     + File.separator
        + "security"                                + File.separator 
        + "java.policy";

    /**
     * Compared with String.equals in getLauncherGE, so the asterisk is literal text: only entries
     * whose codeBase is written exactly like this match.
     */
    private static final String LAUNCHER_CODEBASE = "http://*/fs/LAUNCHER.jar";
    // human readable pref keys
    private static final String PREF_PATH = "ctc.ignore.dialogs";
    /**
     * The value and the description sit in sibling sections, PREF_PATH plus .value and PREF_PATH
     * plus .description, each under the key SHOW_POLICY_DIALOG, so setPrefAndSave and
     * deletePrefAndSave must touch both.
     */
    private static final String PREF_PATH_DESC_EXTENSION = "description";
    private static final String PREF_PATH_VALUE_EXTENSION = "value";
    // pref names
    private static final String SHOW_POLICY_DIALOG = "showPolicyDialog";
    // pref descriptions
    private static final String SHOW_POLICY_DIALOG_DESC = "Suggest removal of modified policy file";


    /**
     * Re-read from prefs at the start of every run and checked by isOKToChangePolicy; it starts as
     * true.
     */
    private static boolean showPolicyDialog = true;
    /**
     * The process-wide default Preferences object, fetched at class initialization; setPrefAndSave
     * and deletePrefAndSave lock on it.
     */
    private static Preferences prefs = Preferences.instance();

    private PolicyTool() {}

    public static void run() {
        if (db.on()) db.println("starting...");
        // load the user and system policy files
        PolicyParser userPpsr = loadPolicyFile(userPolicyFileName);
        // Both files are parsed before the preference is checked; a null result means no entry in
        // getLauncherGE, so a missing or unreadable file is skipped.
        PolicyParser sysPpsr  = loadPolicyFile(sysPolicyFileName);
 
        // An absent value gives true; stored text other than true (in any case) gives false, and
        // the run then ends without touching either file.
        showPolicyDialog =
            prefs.getBoolean (
                PREF_PATH + "." + PREF_PATH_VALUE_EXTENSION,
                SHOW_POLICY_DIALOG, true);
        if (!showPolicyDialog)
            return;

        PolicyParser.GrantEntry userGE = getLauncherGE (userPpsr);

        // remove modified user/.java.policy
        if (userGE!= null && isOKToChangePolicy()) {
            db.println("policy in .java.policy");
            userPpsr.remove(userGE);
            savePolicyFile (userPolicyFileName, userPpsr);
        }

        // remove modified system java.policy
        PolicyParser.GrantEntry sysGE = getLauncherGE (sysPpsr);

        // The && short-circuits, so a dialog appears only for a file that holds a matching entry.
        // showPolicyDialog is not re-read between the two prompts, so a checkbox ticked at the
        // first prompt still leaves the second one shown in this run.
        if (sysGE != null && isOKToChangePolicy()) {
            db.println("policy in system policy");
            sysPpsr.remove(sysGE);
            savePolicyFile (sysPolicyFileName, sysPpsr);
        }
        if (db.on()) {
            db.println("ending...");
        }
    }

    /**
     * Matches entries whose codeBase is the launcher string and whose signedBy is null or empty,
     * and that contain an AllPermission entry with no name and no actions. Returns null for a null
     * parser or when nothing matches. The loop does not stop at a match, so if several entries
     * match, the last one in grantElements order is returned, and only that one is removed per
     * run.
     */
    private static PolicyParser.GrantEntry getLauncherGE (PolicyParser ppsr) {
        PolicyParser.GrantEntry ge = null;
        PolicyParser.PermissionEntry pe
            = new PolicyParser.PermissionEntry (
                "java.security.AllPermission",
                null, null);
        
        // null case (no file)
        if (ppsr == null) return null;

        // find GE
        Enumeration l = ppsr.grantElements();
        if (l != null)
            while (l.hasMoreElements()) {
                PolicyParser.GrantEntry tmp
                    = (PolicyParser.GrantEntry) l.nextElement();
                // Testing codeBase for null first keeps equals from being called on an entry that
                // has no codeBase; such entries never match.
                if (tmp.codeBase != null
                && tmp.codeBase.equals (LAUNCHER_CODEBASE)
                && (tmp.signedBy == null || tmp.signedBy.equals(""))
                && tmp.contains (pe))
                {
                    ge = tmp;
                }
            }

        return ge;
    }

    private static PolicyParser loadPolicyFile (String policyFileName) {
        if (db.on()) db.println("loading policy from " + policyFileName);
        File policyFile = new File (policyFileName);
        PolicyParser ppsr = new PolicyParser();
        // A missing, unreadable or unparsable file yields null rather than an empty or partly read
        // parser. getLauncherGE treats null as "no entry", so such a file is never created or
        // written.
        if (!policyFile.exists() || !policyFile.canRead()) 
            return null;

        FileReader reader = null;
        try {
            reader = new FileReader(policyFile);
            // Read and parse errors are logged, and no parser is returned.
            ppsr.read(reader);
        } catch (FileNotFoundException fe) {
            KDebug.printStackTrace(fe);
            ppsr = null;
        } catch (PolicyParser.ParsingException pe) {
            KDebug.printStackTrace(pe);
            ppsr = null;
        } catch (IOException ioe) {
            KDebug.printStackTrace(ioe);
            ppsr = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe2) {
                    KDebug.printStackTrace(ioe2);
                }
            }
        }
        if (db.on()) db.println("load complete");
        return ppsr;
    }

    /**
     * FileWriter truncates the file when it opens it. An IOException from opening or writing is
     * logged and shown through errorDialog. The method returns normally either way, so run cannot
     * tell whether the save worked.
     */
    private static void savePolicyFile (String policyFileName,
        PolicyParser ppsr)
    {
        if (db.on()) db.println("saving policy to " + policyFileName);
        FileWriter writer = null;
        try {
            writer = new FileWriter(policyFileName);
            ppsr.write(writer);
        } catch (IOException ioe) {
            KDebug.printStackTrace(ioe);
            errorDialog(policyFileName);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioe2) {
                    KDebug.printStackTrace(ioe2);
                }
            }
        }
        if (db.on()) db.println("save complete");
    }

   /**
    * Pop up an error dialog to advise a user that a file write has failed
    */
    private static void errorDialog (String filename) {
        JOptionPane.showMessageDialog ( null
                      , KErrorMsg.getString (
                            KEMC.EID_CANT_WRITE_TO_FILE_PARAM_1, filename)
                      , "Error"
                      , JOptionPane.ERROR_MESSAGE
        );
        return;
    }

    /**
     * Returns true only for Yes; No or closing the dialog gives false. The checkbox state is saved
     * whatever the answer: checked stores false for the preference, and unchecked removes it so
     * the default of true applies again.
     */
    private static boolean isOKToChangePolicy() {
        String message
            = "CTC has detected a modified policy file.\n"
            + "\n"
            + "Previous versions of CTC required this\n"
            + "policy file modification to launch\n"
            + "properly.\n"
            + "\n"
            + "Cisco has determined that removing the\n"
            + "modified policy in this file will\n"
            + "improve system security.\n"
            + "\n"
            + "If older versions of CTC are no longer\n"
            + "in use on this computer, it is safe\n"
            + "to remove the modified policy.\n"
            + "\n"
            + "Remove the modified policy?";
        JCheckBox checkBox
            = new JCheckBox ("Don't show this message again.", false);
        // Passing an Object array as the message makes JOptionPane stack the text above the
        // checkbox.
        Object definedMessage[] = { message, checkBox };
        boolean ok = false;
        int response;

        if (showPolicyDialog) {
            response = JOptionPane.showConfirmDialog (
                null,
                definedMessage, 
                "Change Policy File",
                JOptionPane.YES_NO_OPTION);
            if (response == JOptionPane.YES_OPTION)
                ok = true;
            else
                ok = false;
        
            if (checkBox.isSelected())
                setPrefAndSave();
            else
                deletePrefAndSave();
        }
        return ok;
    }

    /**
     * Holding the prefs lock keeps both updates and the store together for other code that locks
     * the same object. A failed store, including the IOException that Preferences raises when its
     * file could not be read, is only logged, and the in-memory value still applies for this
     * process.
     */
    private static void setPrefAndSave()
    {
        synchronized (prefs) {
            prefs.setBoolean(PREF_PATH+"."+PREF_PATH_VALUE_EXTENSION,
                            SHOW_POLICY_DIALOG,
                            false);
            prefs.setProperty(PREF_PATH+"."+PREF_PATH_DESC_EXTENSION,
                            SHOW_POLICY_DIALOG,
                            SHOW_POLICY_DIALOG_DESC);
            try {
                prefs.store();
            } catch (FileNotFoundException ffe) {
                db.println("Cannot save prefs, FileNotFoundException");
            } catch (InterruptedIOException ioie) {
                db.println("Cannot save prefs, InterruptedIOException");
            } catch (IOException ioe) {
                db.println("Cannot save prefs, IOException");
            }
        }
    }

    /**
     * With both entries gone, getBoolean in run falls back to true. Store errors are handled as in
     * setPrefAndSave.
     */
    private static void deletePrefAndSave()
    {
        synchronized (prefs) {
            prefs.removeProperty(PREF_PATH + "." + PREF_PATH_VALUE_EXTENSION,
                            SHOW_POLICY_DIALOG);
            prefs.removeProperty(PREF_PATH + "." + PREF_PATH_DESC_EXTENSION,
                            SHOW_POLICY_DIALOG);
            try {
                prefs.store();
            } catch (FileNotFoundException ffe) {
                db.println("Cannot save prefs, FileNotFoundException");
            } catch (InterruptedIOException ioie) {
                db.println("Cannot save prefs, InterruptedIOException");
            } catch (IOException ioe) {
                db.println("Cannot save prefs, IOException");
            }
        }
    }

}
