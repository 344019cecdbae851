package cx.dietrich.podsblitz.db;

/** Represents a podcast in the iPod's music library.
@see IPlaylist
*/
public interface IPodcast {
    /** Returns the title of this podcast. */
    String getTitle();


    /** Returns a string representation of this podcast. */
    String toString();
    /** Compares this podcast with the specified object. */
    boolean equals(Object object);

}
