/*
 * Places each podcast episode under a shared localized podcasts folder. Inside it, a folder is
 * named after the episode's podcast, looked up in the music database. The file is named by track
 * number and title, plus the extension from the song's stored path.
 */
package cx.dietrich.podsblitz;

import cx.dietrich.podsblitz.db.IMusicDB;
import cx.dietrich.podsblitz.db.IPodcast;
import cx.dietrich.podsblitz.db.ISong;

import java.io.File;

/**
 * Creates filenames inside a directory named after the song's podcast.
 */
public final class PodcastFilenameCreator extends AbstractFilenameCreator {
    
    private static final String PODCASTS_DIR;

    static {
        // This is computed once when the class loads, so every instance shares one cleaned folder
        // name.
        StringBuffer buffer = new StringBuffer(Messages.get("file.podcasts"));
        replaceTrailingDot(buffer);
        replaceIllegalCharacters(buffer);
        PODCASTS_DIR = buffer.toString();
    }

    private final IMusicDB musicDB;

    public PodcastFilenameCreator(IMusicDB musicDB) {
        this.musicDB = musicDB;
    }

    public File createFileName(ISong song, File targetDir) {

        String path = song.getPath();
        int dotPos = path.lastIndexOf('.');
        String extension = dotPos  != -1 ? path.substring(dotPos, path.length())
            : "";
        // When no podcast is found, the folder falls back to a localized untitled name.
        IPodcast podcast = musicDB.getPodcast(song);

        StringBuffer albumDir;
        if (podcast != null) {
            albumDir  = new StringBuffer(podcast.getTitle());
        } else {
            albumDir  = new StringBuffer(Messages.get("podcast.untitled"));
        }
        replaceTrailingDot(albumDir);
        replaceIllegalCharacters(albumDir);

        StringBuffer filename = new StringBuffer(40);
        long trackNumber = song.getTrackNumber();
        // Only positive track numbers get a prefix, and no disc number is added. For example, 3
        // becomes "03 ", while 0 or a negative number gives no prefix.
        if (trackNumber > 0) {
            if (trackNumber < 10) {
                filename.append('0');
            }
            filename.append(trackNumber).append(' ');
        }
        if (song.getTitle().length() != 0) {
            filename.append(song.getTitle());
        } else {
            // no song title exists
            filename.append(Messages.get("podcast.untitledshow"));
        }
        filename.append(extension);
        // Slashes in the title become "_" here, so the path keeps exactly two folder levels.
        replaceIllegalCharacters(filename);

        StringBuffer result = new StringBuffer(80);
        result.append(PODCASTS_DIR).append(File.separatorChar);
        result.append(albumDir).append(File.separatorChar);
        result.append(filename);

        return new File(targetDir, result.toString());
    }
}
