package cx.dietrich.podsblitz.db;

import cx.dietrich.podsblitz.Messages;

import java.util.Comparator;

/** A {@link cx.dietrich.podsblitz.db.IMusicDB IMusicDB}-helper class that
serves as a key for internal <code>Maps</code> that map Strings to some other
object. This class ensures case-insensitive sorting and can ignore a leading
prefix (such as an article) for sorting.
<p>This class is immutable.</p>
*/
public final class DBMapKey {

    /* --- Constants --- */
    /** A <code>Comparator</code> for sorting {@link DBMapKey} objects
    according to their internal string value. The <i>real</i> values of the
    keys (i.e. the value returned by {@link #toString()}) are ignored. */
    public static final Comparator COMPARATOR = new Comparator() {
        public int compare(final Object o1, final Object o2) {
            final DBMapKey key1 = (DBMapKey) o1;
            final DBMapKey key2 = (DBMapKey) o2;

            // Compares the lower-cased, possibly prefix-stripped values. Keys differing only in
            // case or in a stripped prefix compare as equal, which matches equals for two
            // DBMapKeys.
            return key1.keyValue.compareTo(key2.keyValue);
        }
    };

    /** Prefixes that should be removed before sorting by {@link ISong#getArtist()}. */
    private static final String[] prefixes = Messages.get("app.artistprefixes").split(",");

    /* --- Member variables --- */
    private final String keyValue;
    private final String realValue;
    private final int hashCode;

    /* --- Constructors --- */
    /** Constructs a <code>DBMapKey</code> with the specified value, optionally
    removing a leading prefix from the string used for sorting.
    @param value The (real) value of the key
    @param clean If <code>true</code>, a leading prefix is removed from the
    string used for sorting
    @throws IllegalArgumentException If <code>value</code> is <code>null</code>
    or empty
    */
    public DBMapKey(final String value, final boolean clean) {
        if (value == null || value.length() == 0) { throw new IllegalArgumentException(); }

        this.realValue = value;
        // Lower-casing happens before stripping. For example, with a prefix "the ", "The Beatles"
        // gets the key "beatles" while toString still returns "The Beatles".
        this.keyValue = (clean) ? DBMapKey.stripPrefix(value.toLowerCase()) : value.toLowerCase();
        // Cached from keyValue, so keys that are equal have the same hash code.
        this.hashCode = this.keyValue.hashCode();
    }

    /* --- Public methods --- */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (obj instanceof DBMapKey) { return this.keyValue.equals(((DBMapKey)obj).keyValue); }

        // Any other object matches when its lower-cased toString equals the key value; no prefix
        // is stripped from it.
        return this.keyValue.equals(obj.toString().toLowerCase());
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }

    @Override
    public String toString() {
        return this.realValue;
    }

    /** Removes the first matching prefix from <code>key</code>. */
    public static String stripPrefix(String key) {
        // The first matching prefix in list order wins, and only one prefix is removed. A value
        // consisting of just a prefix gives an empty key.
        for (int i=0; i < prefixes.length; i++) {
            if (key.startsWith(prefixes[i])) { return key.substring(prefixes[i].length()); }
        }
        return key;
    }
}
