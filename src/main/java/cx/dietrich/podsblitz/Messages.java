package cx.dietrich.podsblitz;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.logging.Level;

/**
 * Acts a wrapper class to access the message bundle.
 */
public final class Messages {

    /**
     * Stays null if the bundle is missing. Every get() then returns "" after one SEVERE log at
     * class load.
     */
    private static PropertyResourceBundle bundle;

    static {
        try {
            bundle = (PropertyResourceBundle)PropertyResourceBundle
                .getBundle("cx.dietrich.podsblitz.messages");
        } catch (MissingResourceException e) {
            PBUtilities.LOGGER.log(Level.SEVERE,
                "Message bundle not found", e);
        }
    }

    // override default constructor
    private Messages() { }

    /**
     * Get a message by id.
     * @param key The key to identify the message by
     * @return The requested message
     */
    public static String get(String key) {
        if (bundle == null) return "";
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            PBUtilities.LOGGER.log(Level.SEVERE,
                new StringBuffer().append("Missing resource for key: ").append(key)
                .toString(), e);
        }
        return "";
    }

    /**
     * Get a message by id and use prepared parameters.
     * @param key The key to identify the message by
     * @param arguments The prepared parameters to substitute value placeholders
     * @return The requested message
     */
    public static String get(String key, Object[] arguments) {
        try {
            // MessageFormat treats single quotes as quoting, so an apostrophe in the bundle text
            // must be written as two.
            return MessageFormat.format(get(key), arguments);
        } catch (IllegalArgumentException e) {
            PBUtilities.LOGGER.log(Level.SEVERE, "Error formatting message.", e);
        }
        return "";
    }
}
