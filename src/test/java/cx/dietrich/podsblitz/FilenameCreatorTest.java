/*
 * Checks the three filename creators against expected relative paths under a fixed output folder,
 * using songs from the stub database and edited copies of them. The cases show how a blank artist,
 * album or title falls back to a placeholder name, how compilations are grouped, how podcast
 * episodes are placed, and how characters that are unsafe in file names become underscores.
 */
package cx.dietrich.podsblitz;

import static org.junit.Assert.*;

import cx.dietrich.podsblitz.db.IPlaylist;
import cx.dietrich.podsblitz.db.ISong;
import cx.dietrich.podsblitz.db.MusicDB;

import java.io.File;

import org.junit.Test;

public class FilenameCreatorTest {

    private static final File DIR = new File("out");

    private static void assertName(String expected, IFilenameCreator creator, ISong song) {
        assertEquals(new File(DIR, expected), creator.createFileName(song, DIR));
    }

    @Test
    public void iTunesNames() throws Exception {
        MusicDB db = Stub.load();
        IFilenameCreator creator = new ITunesFilenameCreator();

        assertName("Kepler Quartet/Live at the Dome/2-03 Blue Hour.mp3", creator, db.getSong(106L));
        assertName("Compilations/Summer Mix/04 Summer Rain.mp3", creator, db.getSong(107L));
        // Song 108 has blank tags, so its name falls back to the song's iPod path with the slashes
        // turned into underscores.
        assertName("Unknown Artist/Unknown Album/iPod_Control_Music_F03_NOTG.mp3", creator,
            db.getSong(108L));

        ISong song = db.getSong(101L);
        song.setArtist("AC/DC ");
        song.setAlbum("Live?.");
        song.setTitle("Who: me*");
        song.setTrackNumber(12);
        // Each of / ? : * becomes an underscore, and so do the artist's trailing space and the
        // album's trailing dot; the space inside the title is kept.
        assertName("AC_DC_/Live__/12 Who_ me_.mp3", creator, song);
    }

    @Test
    public void playlistAndPodcastNames() throws Exception {
        MusicDB db = Stub.load();
        IPlaylist trip = Stub.playlist(db, "Road Trip");
        ISong song = db.getSong(108L);

        assertName("Road Trip/00 - Unknown Artist - Unknown Title.mp3",
            new PlaylistFilenameCreator(trip), song);

        // an episode of a podcast whose title needs cleaning, and one of no known podcast
        song.setAlbum("Late: Show.");
        // The RSS property ties the edited song to a podcast in a fresh MusicDB, and the folder is
        // the cleaned album text. Song 101 belongs to no podcast there, so it gets the Untitled
        // Podcast folder.
        song.setProperty(ISong.PROPERTY_PODCASTRSS, "http://podcasts.example.org/late.xml");
        MusicDB podcasts = new MusicDB();
        podcasts.addSong(song);
        PodcastFilenameCreator creator = new PodcastFilenameCreator(podcasts);
        assertName("Podcasts/Late_ Show_/Untitled Episode.mp3", creator, song);
        assertName("Podcasts/Untitled Podcast/01 Harbour Lights.mp3", creator, db.getSong(101L));
    }
}
