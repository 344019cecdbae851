/*
 * Checks small value rules of the db package. DBMapKey's equality, hashing and ordering ignore
 * case and, when asked, a leading The. SongComparator puts blank values and track 0 last. Song and
 * Playlist are equal by uid and Podcast by title. Song turns colon paths into relative slash
 * paths.
 */
package cx.dietrich.podsblitz.db;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class RulesTest {

    private static Song song(long uid, String artist, String album, long track, String title) {
        Song song = new Song(uid);
        song.setArtist(artist);
        song.setAlbum(album);
        song.setTrackNumber(track);
        song.setTitle(title);
        return song;
    }

    @Test
    public void mapKeyIgnoresCaseAndPrefix() {
        DBMapKey beatles = new DBMapKey("The Beatles", true);
        assertEquals(new DBMapKey("beatles", false), beatles);
        assertEquals(new DBMapKey("BEATLES", true).hashCode(), beatles.hashCode());
        assertEquals("The Beatles", beatles.toString());
        // The boolean decides whether the leading The is dropped. With false, "The Beatles" keeps
        // it and so differs from the stripped key, yet it still equals a plain String of any case.
        assertNotEquals(new DBMapKey("The Beatles", false), beatles);
        assertTrue(new DBMapKey("The Beatles", false).equals("the beatles"));
        // Ordering uses the stripped text, so The Beatles sorts as Beatles: after Abba and before
        // Cream.
        assertTrue(DBMapKey.COMPARATOR.compare(beatles, new DBMapKey("Abba", true)) > 0);
        assertTrue(DBMapKey.COMPARATOR.compare(beatles, new DBMapKey("Cream", true)) < 0);
        try {
            new DBMapKey("", true);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void comparatorPutsBlankValuesAndTrackZeroLast() {
        Song[] songs = {
            song(1, "", "X", 1, "A"),
            song(2, "The Cure", "Disintegration", 0, "Lullaby"),
            song(3, "The Cure", "Disintegration", 2, "Pictures"),
            song(4, "The Cure", "", 1, "Single"),
            song(5, "Blur", "Parklife", 1, "B"),
            song(6, "The Cure", "Disintegration", 2, "Closedown"),
        };
        Arrays.sort(songs, new SongComparator());
        long[] uids = new long[songs.length];
        for (int i = 0; i < songs.length; i++) uids[i] = songs[i].getUid();
        // Blur comes first, then The Cure, sorted as Cure. Within Disintegration the two track-2
        // songs come by title (Closedown, Pictures) before the track-0 Lullaby. The blank album
        // follows, and the blank artist comes last.
        assertArrayEquals(new long[] {5, 6, 3, 2, 4, 1}, uids);
    }

    @Test
    public void equalItemsHashAlike() {
        assertEquals(1, new HashSet<>(Arrays.asList(new Song(7L), new Song(7L))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new Playlist(7L, "A", new Long[0], 0),
            new Playlist(7L, "B", new Long[] {1L}, 0))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new Podcast("P"), new Podcast("P"))).size());
    }

    @Test
    public void colonPathsBecomeRelativePaths() {
        Song song = new Song(1L);
        song.setPath(":iPod_Control:Music:F00:AB.mp3");
        assertEquals("iPod_Control/Music/F00/AB.mp3", song.getPath());
        song.setPath("Music:x.mp3");
        assertEquals("Music/x.mp3", song.getPath());
        // A lone colon leaves nothing once the leading colon is dropped, and it is rejected just
        // as the empty string and null are.
        for (String bad : new String[] {":", "", null}) {
            try {
                song.setPath(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
