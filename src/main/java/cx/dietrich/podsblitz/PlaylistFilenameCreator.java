/*
 * Names each copied song by its position in a playlist, inside a folder named after the playlist.
 * The constructor cleans the title once and records the playlist's song ids and the number width.
 * createFileName then looks up each song's uid in that list to build "NN - artist - title.ext".
 */
package cx.dietrich.podsblitz;

import cx.dietrich.podsblitz.db.IPlaylist;
import cx.dietrich.podsblitz.db.ISong;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Creates numbered filenames inside a directory named after a playlist.
 */
public final class PlaylistFilenameCreator extends AbstractFilenameCreator {

    private final String dirname;
    private final List   songIds;
    private final int    indexWidth;

    public PlaylistFilenameCreator(IPlaylist playlist) {
        StringBuffer buffer = new StringBuffer(playlist.getTitle());
        replaceTrailingDot(buffer);
        replaceIllegalCharacters(buffer);
        dirname = buffer.toString();
        songIds = Arrays.asList(playlist.getSongsIds());
        // The width is the digit count of the playlist size, with a minimum of 2. For example, 9
        // songs give 2 and 150 songs give 3.
        indexWidth = Math.max(Integer.toString(songIds.size()).length(), 2);
    }

    public File createFileName(ISong song, File targetDir) {

        String path = song.getPath();
        int dotPos = path.lastIndexOf('.');
        String extension = dotPos  != -1 ? path.substring(dotPos, path.length())
            : "";

        StringBuffer filename = new StringBuffer(80);
        // indexOf finds the first match, so a song listed twice gets its earlier position. Adding
        // 1 makes positions 1-based and turns a missing song (-1) into 0.
        int index = songIds.indexOf(song.getUid()) + 1;
        int indexLength;
        if (index == 0) {
            // song not found in the playlist, so it keeps an index of 0
            PBUtilities.LOGGER.warning(new StringBuffer().append("Song not in playlist: ")
                .append(song).toString());
        }
        indexLength = Integer.toString(index).length();
        // build file name fill blanks with leading zeros
        for (int i = indexLength; i < indexWidth; i++) {
            filename.append('0');
        }
        filename.append(index).append(" - ");

        if (song.getArtist().length() != 0) {
            filename.append(song.getArtist());
        } else {
            filename.append(Messages.get("file.noartist"));
        }

        filename.append(" - ");

        if (song.getTitle().length() != 0) {
            filename.append(song.getTitle());
        } else {
            filename.append(Messages.get("file.notitle"));
        }
        
        filename.append(extension);
        // Cleaning after assembly also covers slashes in the artist or title. The directory name
        // was already cleaned in the constructor.
        replaceIllegalCharacters(filename);

        // The capacity is the exact final length.
        StringBuffer result = new StringBuffer(dirname.length() + 1 + filename.length());
        result.append(dirname).append(File.separatorChar).append(filename);

        return new File(targetDir, result.toString());
    }
}
