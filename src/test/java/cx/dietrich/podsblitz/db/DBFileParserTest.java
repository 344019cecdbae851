/*
 * Feeds files to DBFileParser and collects what its listener reports: songs keyed by uid,
 * playlists in arrival order, and library names. One test reads the stub database and checks tags,
 * paths, sizes and properties, and which playlists are reported. One builds a minimal database
 * with no tracks by hand, and one checks the exceptions for a damaged tag and a missing file. The
 * collections are instance fields, and JUnit creates a new instance for each test, so every test
 * starts empty.
 */
package cx.dietrich.podsblitz.db;

import static org.junit.Assert.*;

import cx.dietrich.podsblitz.PBUtilities;
import cx.dietrich.podsblitz.Stub;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBFileParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<Long, ISong> songs = new HashMap<>();
    private final List<IPlaylist> playlists = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    private void parse(File dbFile) throws Exception {
        new DBFileParser(dbFile).parse(new DBFileParser.Listener() {
            public void songParsed(ISong song) { songs.put(song.getUid(), song); }
            public void playlistParsed(IPlaylist playlist) { playlists.add(playlist); }
            public void libraryNameParsed(String name) { names.add(name); }
        });
    }

    @Test
    public void parsesTracksPlaylistsAndLibraryName() throws Exception {
        parse(new File(Stub.ROOT, PBUtilities.DATABASE_PATH));

        assertEquals(Arrays.asList("Stand-in iPod"), names);
        assertEquals(11, songs.size());

        ISong song = songs.get(106L);
        assertEquals("Blue Hour", song.getTitle());
        assertEquals("Kepler Quartet", song.getArtist());
        assertEquals("Live at the Dome", song.getAlbum());
        assertEquals(3, song.getTrackNumber());
        assertEquals(402000, song.getLength());
        // The colon path stored in the database comes back relative and with slashes, and the size
        // reported equals the real file's length under ROOT.
        assertEquals("iPod_Control/Music/F02/PLOK.mp3", song.getPath());
        assertEquals(new File(Stub.ROOT, song.getPath()).length(), song.getFileSize());
        assertEquals("2", song.getProperty(ISong.PROPERTY_DISCNUMBER));
        assertFalse(song.hasProperty(ISong.PROPERTY_COMPILATIONITEM));
        // A property is present only when the track carries it: 106 has a disc number and 101 has
        // none.
        assertFalse(songs.get(101L).hasProperty(ISong.PROPERTY_DISCNUMBER));

        assertEquals("true", songs.get(107L).getProperty(ISong.PROPERTY_COMPILATIONITEM));
        // Missing strings come back empty rather than null.
        assertEquals("", songs.get(108L).getTitle());
        assertEquals("", songs.get(108L).getArtist());

        ISong episode = songs.get(202L);
        assertEquals("http://podcasts.example.org/harbour.xml", episode.getProperty(ISong.PROPERTY_PODCASTRSS));
        assertEquals("http://podcasts.example.org/harbour", episode.getProperty(ISong.PROPERTY_PODCASTURL));
        assertEquals("3787000000", episode.getProperty(ISong.PROPERTY_RELEASEDATE));
        assertFalse(song.hasProperty(ISong.PROPERTY_PODCASTRSS));

        // neither the main list nor the one flagged 0x10000
        assertEquals(2, playlists.size());
        assertEquals("Road Trip", playlists.get(0).getTitle());
        assertEquals("Favourites", playlists.get(1).getTitle());
        // Playlist ids are reported in stored order and are not resolved, so 999 appears here even
        // though MusicDBTest gets only two songs for this playlist.
        assertArrayEquals(new Long[] {104L, 999L, 102L}, playlists.get(1).getSongsIds());
    }

    @Test
    public void parsesDatabaseWithNoTracks() throws Exception {
        // mhbd, then an mhsd of type 1 holding an mhlt whose count field is 0
        ByteBuffer bytes = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        // Each chunk is a four-byte ASCII tag followed by little-endian ints. The first int equals
        // the bytes the chunk writes itself (12, 16, 12). For mhbd and mhsd the second int adds
        // everything nested inside: 40 = 12 + 16 + 12 and 28 = 16 + 12. Together they fill the
        // 40-byte buffer exactly.
        bytes.put("mhbd".getBytes("US-ASCII")).putInt(12).putInt(40);
        bytes.put("mhsd".getBytes("US-ASCII")).putInt(16).putInt(28).putInt(1);
        bytes.put("mhlt".getBytes("US-ASCII")).putInt(12).putInt(0);
        File empty = tmp.newFile("iTunesDB");
        Files.write(empty.toPath(), bytes.array());

        parse(empty);
        assertTrue(songs.isEmpty());
    }

    @Test
    public void damagedOrMissingFileFails() throws Exception {
        File damaged = new File(tmp.getRoot(), "iTunesDB");
        Files.copy(new File(Stub.ROOT, PBUtilities.DATABASE_PATH).toPath(), damaged.toPath());
        try (RandomAccessFile file = new RandomAccessFile(damaged, "rw")) {
            // Overwriting the first four bytes breaks the leading tag, so the exception reports
            // file pointer 0.
            file.write("mhxx".getBytes("US-ASCII"));
        }
        try {
            parse(damaged);
            fail();
        } catch (DBFileFormatException e) {
            assertEquals(0, e.getFilePointer());
        }

        try {
            parse(new File(tmp.getRoot(), "missing"));
            fail();
        } catch (FileNotFoundException e) {
            // expected
        }
    }
}
