package cx.dietrich.podsblitz.db;

/** Provides access to the contents of an iPod's music database.
*/
public interface IMusicDB {
    /** Adds the specified song to the database. */
    boolean addSong(ISong song);
    /** Returns the song with the specified uid in this database. */
    ISong getSong(Long uid);
    /** Returns the number of songs in this database. */
    int getSongCount();

    /** Returns an array of all songs in this database. */
    ISong[] getSongs();

    /** Returns an array of all songs for the given artist in this database.
    @param artist The name of the artist to look for songs
    */
    ISong[] getSongsForArtist(String artist);

    /** Returns an array of all songs with the given album name in this
    database.
    @param album The name of the album to look for songs
    */
    ISong[] getSongsForAlbum(String album);

    /** Returns an array of all artists in this database. */
    DBMapKey[] getArtists();

    /** Returns an array of all album names in this database. */
    DBMapKey[] getAlbums();

    /** Returns an array of all album names which contain songs of <code>artist</code>.
    @param artist The artist to look for in the database
    */
    DBMapKey[] getAlbumsForArtist(String artist);

    /** Adds the specified playlist to the database. */
    boolean addPlaylist(IPlaylist playlist);
    /** Returns an array of all playlists in this database. */
    IPlaylist[] getPlaylists();
    /** Returns an array of all songs in the specified playlist. */
    ISong[] getSongsForPlaylist(IPlaylist playlist);
    /** Returns an array of all podcasts in this database. */
    IPodcast[] getPodcasts();
    /** Returns an array of all songs (episodes) of the specified podcast. */
    ISong[] getSongsForPodcast(IPodcast podcast);
    /** Returns the podcast the specified song belongs to. */
    IPodcast getPodcast(ISong song);

}
