package cx.dietrich.podsblitz.db;

/** Represents a song in the iPod's music library. This package of the
application only considers these attributes for each song that are needed for
the synchronisation process.
@see IMusicDB
*/
public interface ISong {

    // Songs may have some additional properties. These are saved as song "properties".
    /** Set to "true" for songs that are part of a compilation; otherwise this property is not set. */
    static final String PROPERTY_COMPILATIONITEM = "compilationitem";
    /** Number of the disc within a set of discs, such as a double CD. */
    static final String PROPERTY_DISCNUMBER = "discnumber";
    /** URL of the podcast feed (RSS). */
    static final String PROPERTY_PODCASTRSS = "podcastrss";
    /** URL of the podcast show. */
    static final String PROPERTY_PODCASTURL = "podcasturl";
    /** Release date of a podcast episode, as stored in the iTunes DB. */
    static final String PROPERTY_RELEASEDATE = "releasedate";

    /** Returns the unique identifier of this song. */
    Long getUid();

    /** Returns the album this song belongs to. */
    String getAlbum();
    /** Sets the album property of this song. */
    void setAlbum(String album);

    /** Returns the artist of this song. */
    String getArtist();
    /** Sets the artist property of this song. */
    void setArtist(final String artist);

    /** Returns the size of this song in bytes. */
    long getFileSize();
    /** Sets the size of this song in bytes. */
    void setFileSize(long fileSize);

    /** Returns the length of this song in milliseconds. */
    long getLength();
    /** Sets the length of this song in milliseconds. */
    void setLength(long length);

    /** Returns the path of this song's file on the iPod. */
    String getPath();
    /** Sets the path of this song, see {@link #getPath} for details about the
    format.
    @throws IllegalArgumentException If <code>path</code> is not usable
    */
    void setPath(String path);

    /** Returns the title of this song. */
    String getTitle();
    /** Sets the title property of this song. */
    void setTitle(String title);

    /** Returns the number of this song in its album. */
    long getTrackNumber();
    /** Sets the number of this song in its album. */
    void setTrackNumber(long trackNumber);

    /** Returns the value of an additional property of this song.
    @see #PROPERTY_COMPILATIONITEM
    @see #PROPERTY_DISCNUMBER
    @see #PROPERTY_RELEASEDATE */
    String getProperty(String propertyName);
    /** Returns whether the given property is set for this song.
    @see #getProperty(java.lang.String) */
    boolean hasProperty(String propertyName);
    /** Sets an additional property for this song item.
    @see #getProperty(java.lang.String) */
    void setProperty(String propertyName, String value);


    /** Compares this song with the specified object. */
    boolean equals(Object object);
}
