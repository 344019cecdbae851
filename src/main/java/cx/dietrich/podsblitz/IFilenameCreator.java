package cx.dietrich.podsblitz;

import cx.dietrich.podsblitz.db.ISong;

import java.io.File;

/**
 * IFilenameCreator implementations provide a common interface to create
 * filenames for songs.
 */
public interface IFilenameCreator {

    /**
     * Create new File instances constructed from the target directory and
     * the song data itself.
     * @param song The instance of ISong to create a filename from
     * @param targetDir The target directory
     * @return A java.io.File instance created from the parameters
     */
    public File createFileName(ISong song, File targetDir);
}
