package cx.dietrich.podsblitz.db;

/** Represents a playlist in the iPod's music library: a titled list of song
ids.
@see IPodcast
*/
public interface IPlaylist {
    /** Returns the unique identifier of this playlist. */
    Long getUid();
    /** Returns the title of this playlist. */
    String getTitle();
    /** Returns an array of all songs ids in this playlist. */
    Long[] getSongsIds();
    /** Returns the flags field of this playlist. */
    long getFlags();

    /** Returns a string representation of this playlist. */
    String toString();
    /** Compares this playlist with the specified object. */
    boolean equals(Object object);

}
