/*
 * Loads the stub iPod database into a MusicDB by passing every song and playlist that
 * DBFileParser's listener reports to the database, and ignoring the library name. It also finds a
 * playlist by exact title, failing the test with an AssertionError when no playlist matches.
 */
package cx.dietrich.podsblitz;

import cx.dietrich.podsblitz.db.DBFileParser;
import cx.dietrich.podsblitz.db.IMusicDB;
import cx.dietrich.podsblitz.db.IPlaylist;
import cx.dietrich.podsblitz.db.ISong;
import cx.dietrich.podsblitz.db.MusicDB;

import java.io.File;
import java.io.IOException;

/** The stand-in iPod under stubs/ipod, read into a MusicDB as the Application does. */
public final class Stub {

    /**
     * A relative path, resolved against the working directory, so tests must run from the project
     * folder.
     */
    public static final File ROOT = new File("stubs/ipod");

    public static MusicDB load() throws IOException {
        final MusicDB db = new MusicDB();
        new DBFileParser(new File(ROOT, PBUtilities.DATABASE_PATH)).parse(new DBFileParser.Listener() {
            public void songParsed(ISong song) { db.addSong(song); }
            public void playlistParsed(IPlaylist playlist) { db.addPlaylist(playlist); }
            public void libraryNameParsed(String name) { }
        });
        return db;
    }

    public static IPlaylist playlist(IMusicDB db, String title) {
        for (IPlaylist playlist : db.getPlaylists()) {
            if (playlist.getTitle().equals(title)) return playlist;
        }
        throw new AssertionError("no playlist " + title);
    }
}
