/*
 * Checks FileSaver, which copies songs from the stub iPod root into a target folder under names
 * produced by a filename creator. Each test builds a MusicDB through Stub and runs saveSongs. It
 * then compares the returned status constant, and the bytes of each file written, with the
 * sources. The cases cover playlist and podcast naming, skipping a target that already has the
 * source's size, cancelling from the listener, and the error key and detail reported for a missing
 * source.
 */
package cx.dietrich.podsblitz;

import static org.junit.Assert.*;

import cx.dietrich.podsblitz.db.IPlaylist;
import cx.dietrich.podsblitz.db.ISong;
import cx.dietrich.podsblitz.db.MusicDB;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSaverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the source by resolving the song's relative path against Stub.ROOT and compares it
     * byte for byte with the copy; the copy's path serves as the failure message.
     */
    private static void assertCopy(ISong song, File copy) throws Exception {
        assertArrayEquals(copy.toString(), Files.readAllBytes(new File(Stub.ROOT, song.getPath()).toPath()),
            Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void savesUnderPlaylistAndPodcastNamesAndSkipsSameSize() throws Exception {
        MusicDB db = Stub.load();
        File target = tmp.getRoot();

        IPlaylist trip = Stub.playlist(db, "Road Trip");
        FileSaver saver = new FileSaver(db.getSongsForPlaylist(trip), Stub.ROOT, target,
            new PlaylistFilenameCreator(trip));
        // A null listener is accepted. Files are numbered by their position in the playlist, so
        // song 105 is 01 even though its uid is higher than 101's.
        assertEquals(FileSaver.STATUS_SUCCESS, saver.saveSongs(null));
        assertCopy(db.getSong(105L), new File(target, "Road Trip/01 - Ada Moreau - Northern Line.mp3"));
        assertCopy(db.getSong(101L), new File(target, "Road Trip/02 - The Lanterns - Harbour Lights.mp3"));
        assertCopy(db.getSong(106L), new File(target, "Road Trip/03 - Kepler Quartet - Blue Hour.mp3"));

        // a target of the same size counts as copied before
        ISong storms = db.getSong(202L);
        File stormsCopy = new File(target, "Podcasts/Harbour Radio/Storms.mp3");
        stormsCopy.getParentFile().mkdirs();
        // The placeholder is all zeros but has the source's length, so only the size can make the
        // saver skip it; the last assertion checks that the zeros were not overwritten.
        byte[] placeholder = new byte[(int) storms.getFileSize()];
        Files.write(stormsCopy.toPath(), placeholder);

        final List<File> copied = new ArrayList<>();
        saver = new FileSaver(db.getSongsForPodcast(db.getPodcast(storms)), Stub.ROOT, target,
            new PodcastFilenameCreator(db));
        assertEquals(FileSaver.STATUS_SUCCESS, saver.saveSongs(new FileSaver.Listener() {
            public void statusUpdate(File file, long currentBytes) {
                // Updates with a null file are ignored, so the list holds only files that were
                // really copied; Tides must be the only one.
                if (file != null) copied.add(file);
            }
        }));
        File tidesCopy = new File(target, "Podcasts/Harbour Radio/Tides.mp3");
        assertEquals(List.of(tidesCopy), copied);
        assertCopy(db.getSong(201L), tidesCopy);
        assertArrayEquals(placeholder, Files.readAllBytes(stormsCopy.toPath()));
    }

    @Test
    public void cancelLeavesNoPartialFile() throws Exception {
        MusicDB db = Stub.load();
        File target = tmp.getRoot();
        final FileSaver[] saver = new FileSaver[1];
        saver[0] = new FileSaver(db.getSongs(), Stub.ROOT, target, new ITunesFilenameCreator());

        int result = saver[0].saveSongs(new FileSaver.Listener() {
            public void statusUpdate(File file, long currentBytes) {
                // Cancelling on the first status update must stop the run and remove any file in
                // progress, so no regular file is left anywhere under the target.
                saver[0].cancel();
            }
        });
        assertEquals(FileSaver.STATUS_CANCELED, result);
        assertEquals(0, Files.walk(target.toPath()).filter(Files::isRegularFile).count());
    }

    @Test
    public void missingSourceIsAnError() throws Exception {
        MusicDB db = Stub.load();
        ISong song = db.getSong(101L);
        // The path is set in the iPod's colon form; the detail reported is the same path in slash
        // form.
        song.setPath(":iPod_Control:Music:F99:GONE.mp3");

        FileSaver saver = new FileSaver(new ISong[] {song}, Stub.ROOT, tmp.getRoot(),
            new ITunesFilenameCreator());
        assertEquals(FileSaver.STATUS_ERROR, saver.saveSongs(null));
        assertEquals("err.srcfileopen", saver.getMessageKey());
        assertEquals("iPod_Control/Music/F99/GONE.mp3", saver.getMessageDetail());
    }
}
