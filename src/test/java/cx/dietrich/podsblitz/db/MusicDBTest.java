/*
 * Checks the indexes MusicDB builds over the stub database, namely artists, albums, podcasts and
 * playlists, together with the song lookups for each. Results are compared as sets of display text
 * or titles, so their order is not tested, except in the playlist case, where order follows the
 * playlist.
 */
package cx.dietrich.podsblitz.db;

import static org.junit.Assert.*;

import cx.dietrich.podsblitz.Stub;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MusicDBTest {

    /**
     * Uses toString, because artists, albums and podcasts come back as Object arrays.
     */
    private static Set<String> texts(Object[] values) {
        Set<String> result = new HashSet<>();
        for (Object value : values) result.add(value.toString());
        return result;
    }

    private static Set<String> titles(ISong[] songs) {
        Set<String> result = new HashSet<>();
        for (ISong song : songs) result.add(song.getTitle());
        return result;
    }

    @Test
    public void indexesArtistsAndAlbums() throws Exception {
        MusicDB db = Stub.load();

        // podcast episodes are not songs of the library; blank artists and albums not indexed
        assertEquals(8, db.getSongCount());
        assertEquals(new HashSet<>(Arrays.asList("The Lanterns", "Ada Moreau", "Kepler Quartet")),
            texts(db.getArtists()));
        assertEquals(5, db.getAlbums().length);
        assertEquals(texts(new String[] {"Night Ferry", "Quiet Rooms"}),
            texts(db.getAlbumsForArtist("The Lanterns")));
        // Lookups match regardless of case and of a leading The, so "lanterns" and "LANTERNS" find
        // the same three songs.
        assertEquals(3, db.getSongsForArtist("lanterns").length);
        assertEquals(titles(db.getSongsForArtist("The Lanterns")),
            titles(db.getSongsForArtist("LANTERNS")));
        assertEquals(texts(new String[] {"Glass Harbour", "Northern Line"}),
            titles(db.getSongsForAlbum("glass harbour")));
        assertEquals(0, db.getSongsForArtist("").length);

        // Adding a song whose uid is already present returns false and leaves the count unchanged.
        assertFalse(db.addSong(db.getSong(101L)));
        assertEquals(8, db.getSongCount());
    }

    @Test
    public void indexesPodcastsAndPlaylists() throws Exception {
        MusicDB db = Stub.load();

        assertEquals(texts(new String[] {"Harbour Radio", "Night Sky Notes"}), texts(db.getPodcasts()));
        ISong episode = db.getSong(203L);
        assertEquals("Night Sky Notes", db.getPodcast(episode).getTitle());
        assertEquals(texts(new String[] {"Tides", "Storms"}),
            titles(db.getSongsForPodcast(db.getPodcast(db.getSong(201L)))));

        ISong[] favourites = db.getSongsForPlaylist(Stub.playlist(db, "Favourites"));
        // Favourites holds three ids but yields two songs, in playlist order; the id with no
        // matching song is dropped.
        assertEquals(2, favourites.length);
        assertEquals("Glass Harbour", favourites[0].getTitle());
        assertEquals("Salt Wind", favourites[1].getTitle());
    }
}
