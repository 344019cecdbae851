/*
 * Builds an artist/album/file path under the target directory from a song's tags, keeping the
 * extension of the song's stored path.
 */
package cx.dietrich.podsblitz;

import cx.dietrich.podsblitz.db.ISong;

import java.io.File;

/**
 * Creates filenames as iTunes would.
 */
public final class ITunesFilenameCreator extends AbstractFilenameCreator {

    public File createFileName(ISong song, File targetDir) {

        String path = song.getPath();
        int dotPos = path.lastIndexOf('.');
        // The extension keeps its dot: "a/b.mp3" gives ".mp3", and a path with no dot gives an
        // empty extension.
        String extension = dotPos  != -1 ? path.substring(dotPos, path.length())
            : "";

        StringBuffer artistDir;
        // Every compilation item goes under one localized folder instead of an artist folder.
        if (song.hasProperty(ISong.PROPERTY_COMPILATIONITEM)
            && song.getProperty(ISong.PROPERTY_COMPILATIONITEM).equals("true")) {

            artistDir = new StringBuffer(Messages.get("file.compilations"));
        } else if (song.getArtist().length() != 0) {
            artistDir = new StringBuffer(song.getArtist());
        } else {
            artistDir = new StringBuffer(Messages.get("file.noartist"));
        }
        // The trailing dot is replaced first, so "Mr." ends as "Mr_".
        replaceTrailingDot(artistDir);
        replaceIllegalCharacters(artistDir);

        StringBuffer albumDir;
        if (song.getAlbum().length() != 0) {
            albumDir  = new StringBuffer(song.getAlbum());
        } else {
            albumDir  = new StringBuffer(Messages.get("file.noalbum"));
        }
        replaceTrailingDot(albumDir);
        replaceIllegalCharacters(albumDir);

        StringBuffer filename = new StringBuffer(40);
        long trackNumber = song.getTrackNumber();
        // Track 0 gets no number prefix, and the disc prefix is then skipped too.
        if (trackNumber != 0) {
            if (song.hasProperty(ISong.PROPERTY_DISCNUMBER)) {
                filename.append(song.getProperty(ISong.PROPERTY_DISCNUMBER)).append('-');
            }
            // Track 7 on disc 2 yields "2-07 ", and track 12 with no disc yields "12 ".
            if (trackNumber < 10) {
                filename.append('0');
            }
            filename.append(trackNumber).append(' ');
        }
        if (song.getTitle().length() != 0) {
            filename.append(song.getTitle());
        } else {
            // no song title exists
            filename.append(dotPos != -1 ? path.substring(0, dotPos) : path);
        }
        filename.append(extension);
        // The whole name is cleaned, so a slash in a title becomes "_" and cannot add a directory
        // level.
        replaceIllegalCharacters(filename);

        StringBuffer result = new StringBuffer(80);
        // Separators are added after cleaning, so they survive.
        result.append(artistDir).append(File.separatorChar);
        result.append(albumDir) .append(File.separatorChar);
        result.append(filename);

        return new File(targetDir, result.toString());
    }
}
