package cx.dietrich.podsblitz;

import java.util.BitSet;

/**
 * Superclass for filename creator implementations. Provides some
 * common/shared methods.
 */
abstract class AbstractFilenameCreator implements IFilenameCreator {

    /**
     * Sized to 0x10000 so every char value can be looked up without a range check.
     */
    static final BitSet ILLEGAL_CHARACTERS = new BitSet(0x10000);
    static final char REPLACEMENT_CHARACTER = '_';

    static {
        // collect characters not allowed in file and directory
        // names on various filesystems
        ILLEGAL_CHARACTERS.set('"');
        ILLEGAL_CHARACTERS.set('*');
        ILLEGAL_CHARACTERS.set('/');
        ILLEGAL_CHARACTERS.set(':');
        ILLEGAL_CHARACTERS.set('<');
        ILLEGAL_CHARACTERS.set('>');
        ILLEGAL_CHARACTERS.set('?');
        ILLEGAL_CHARACTERS.set('\\');
        ILLEGAL_CHARACTERS.set('|');
        // acute accent
        ILLEGAL_CHARACTERS.set('´');
    }

    /**
     * Changes the buffer in place and returns the same instance. Only the final character is
     * checked for a space, so "ab  " becomes "ab _".
     */
    static StringBuffer replaceIllegalCharacters(StringBuffer string) {

        for (int i = 0; i < string.length(); i++) {
            // replace all illegal characters with an underscore
            if (ILLEGAL_CHARACTERS.get(string.charAt(i))) {
                string.setCharAt(i, REPLACEMENT_CHARACTER);
            }
        }

        // a trailing space is replaced as well
        if (string.length() > 0 && string.charAt(string.length() - 1) == ' ') {
            string.setCharAt(string.length() - 1, REPLACEMENT_CHARACTER);
        }
        return string;
    }
    
    /**
     * Only the last character is checked: "abc.." becomes "abc._". An empty buffer is returned
     * unchanged.
     */
    static StringBuffer replaceTrailingDot(StringBuffer string) {
        int lastIndex = string.length() - 1;
        if (lastIndex >= 0 && string.charAt(lastIndex) == '.') {
            string.setCharAt(lastIndex, REPLACEMENT_CHARACTER);
        }
        return string;
    }
}
