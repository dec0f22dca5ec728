package sellatix.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>Error Message Catalog Manager - Provides access to error messages and confirmations.</p>
 *
 * <p>MsgMgr retrieves messages from a ResourceBundle and formats them
 * with a MessageFormat using the configured locale.</p>
 *
 * @see java.util.ResourceBundle
 * @see java.text.MessageFormat
 */

public class MsgMgr {
    /**
     * The preferences from which the catalog's language and country are read.
     */
    protected static Preferences preferences = Preferences.instance();

    /**
     * An easy-to-use, locale identifier.
     */
    public static Locale currentLocale = new Locale(getLanguage(), getCountry());

    /**
     * The Messages Manager's Error Message debugger.
     */
    protected final static KDebug db = new KDebug("MsgMgr");

/** Non-public default constructor and methods */

    protected MsgMgr() {
    }

    /**
     * Create the message and return it.
     * This code finds the message in the bundle and substitutes
     * the variable bindings needed to build the full message.
     *
     * @param identifier The string key of a message in the Resource Bundle.
     * @param argv       an array of objects containing variable bindings to
     *                   substitute in the message.
     * @param bundle     The Bundle object contains the messages for a codeset.
     * @return A String containing a fully translated message.
     */
    protected static String buildMsg(String identifier, Object[] argv, ResourceBundle bundle) {
        // fetch the message in the current locale.
        //
        String message = getMessageFromCat(identifier, bundle);
        if (message == null) {
            return null;
        }

        // use MessageFormat to format the message with the variable bindings
        //
        MessageFormat msgFormat = new MessageFormat("");
        msgFormat.setLocale(currentLocale);
        msgFormat.applyPattern(message);
        return (msgFormat.format(argv));
    }

    /**
     * retrieve a message from the bundle. Just fetch the localized
     * version of the string that matches the given identifier.
     *
     * @param identifier The string key of a message in the Resource Bundle.
     * @param bundle     The Bundle object contains the messages for a codeset.
     * @return A String containing a localized message.
     */
    protected static String getBaseMessageFromCat(String identifier, ResourceBundle bundle) {
        String message = null;

        if (bundle == null) {
            db.severe("MsgMgr.retrieveMessageFromCat(): Error Catalog not loaded.");
            return (message);
        }

        // retrieve message
        //
        try {
            message = bundle.getString(identifier);
        }
        catch (NullPointerException npe) {
            db.severe("MsgMgr.retrieveMessageFromCat(): null pointer " + npe.getMessage());
        }
        catch (MissingResourceException e) {
            db.severe("MsgMgr.retrieveMessageFromCat():Invalid Key " + e.getMessage());
        }

        return (message);
    }

    /**
     * Get the text of a message and prefix the Message ID onto the message text.
     *
     * @return the prefixed message, or null if the message was not found.
     */
    protected static String getMessageFromCat(String id, ResourceBundle rBundle) {
        return (composeMsg(id, getBaseMessageFromCat(id, rBundle)));
    }

    /**
     * Prefix the Message ID.
     *
     * @param id      The msgId of the message.
     * @param message The message to return.
     * @return the message prefixed with the messageID.
     */
    protected static String composeMsg(String id, String message) {
        if (message == null)
            return null;
        return (new StringBuffer().append(id).append("\n").append(message).toString());
    }


    /**
     * Get the Locale language code.  If none specified, set it to English.
     *
     * @return String with the language code.
     */
    protected static String getLanguage() {
        String language = getProperty("Language");
        if (language == null)
            language = "en";
        return (language);
    }

    /**
     * Get the Locale country code.  If none specified, set it to an empty String.
     *
     * @return String with the country code.
     */
    protected static String getCountry() {
        String country = getProperty("Country");
        if (country == null)
            country = "";
        return (country);
    }

    /**
     * Get the property.
     *
     * @param key property key
     * @return String with the property or NULL if the property has not been found.
     */
    protected static String getProperty(String key) {
        String qualifier = "ctc.ErrorCatalog";
        String retval;
        try {
            retval = preferences.getProperty(qualifier, key, null);
        }
        catch (Exception e) {
            retval = null;
        }
        return (retval);
    }
}
