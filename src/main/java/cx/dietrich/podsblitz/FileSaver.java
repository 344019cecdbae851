package cx.dietrich.podsblitz;

import cx.dietrich.podsblitz.db.ISong;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * Copies files. Can be interrupted/canceled.
 */
public final class FileSaver {

    public static final int STATUS_SUCCESS  = 0;
    public static final int STATUS_CANCELED = 1;
    public static final int STATUS_ERROR    = 2;

    /**
     * Error details are kept in fields and are not reset between saveSongs() calls, so read them
     * only right after STATUS_ERROR.
     */
    private final ISong[]             songs;
    private final File                rootDir;
    private final File                targetDir;
    private final IFilenameCreator    filenameCreator;
    private InputStream               in;
    private OutputStream              out;
    private boolean                   canceled = false;
    private String                    messageKey;
    private String                    messageDetail;

    /**
     * 
     * @param songs The songs to copy
     * @param rootDir The directory the song paths are relative to
     * @param targetDir The target directory to copy to
     * @param filenameCreator Implementation of IFilenameCreator
     */
    public FileSaver(ISong[] songs, File rootDir, File targetDir,
        IFilenameCreator filenameCreator) {

        this.songs           = songs;
        this.rootDir         = rootDir;
        this.targetDir       = targetDir;
        this.filenameCreator = filenameCreator;
        this.messageKey      = "";
        this.messageDetail   = "";
    }

    /**
     * Cancel the currently running call of saveSongs().
     */
    public synchronized void cancel() {
        // Synchronized with the checks in saveSongs(), so the flag set here is visible to the
        // copying thread.
        this.canceled = true;
    }

    /**
     * Copy all songs to the target directory. Can be interrupted by calling
     * cancel() from another Thread.
     * @param listener Implementation of FileSaver.Listener interface to give
     * status updates, eg. for a progress bar
     * @return STATUS_SUCCESS | STATUS_CANCELED | STATUS_ERROR
     */
    public int saveSongs(Listener listener) {

        final int BUFFER_SIZE = 1024 * 64;
        byte[] buffer = new byte[BUFFER_SIZE];
        long bytesCopied = 0, bytesProgressed = 0;
        long start = System.currentTimeMillis(), finish;
        int len = 0;
        File target;

        for (int i = 0; i < songs.length; i++) {
            target = filenameCreator.createFileName(songs[i], targetDir);
            // A target of the same size counts as already copied. Its size goes into
            // bytesProgressed but not bytesCopied, so the logged rate covers only the bytes
            // actually written.
            if (target.isFile() && target.length() == songs[i].getFileSize()) {
                // file probably exists from a previous copy process
                // TODO - check if files equal?
                bytesProgressed += songs[i].getFileSize();
                continue;
            }

            if (listener != null) {
                // Called with the target before each copy and with null after it.
                listener.statusUpdate(target, bytesProgressed);
            }
            if (PBUtilities.LOGGER.isLoggable(Level.FINER)) {
                PBUtilities.LOGGER.finer(target.toString());
            }

            try {
                in = new FileInputStream(new File(rootDir, songs[i].getPath()));
            } catch (FileNotFoundException e) {
                PBUtilities.LOGGER.log(Level.SEVERE,
                    new StringBuffer().append("Error opening source: ")
                    .append(songs[i]).toString(), e);
                messageKey    = "err.srcfileopen";
                messageDetail = songs[i].getPath();
                return STATUS_ERROR;
            }
            // there may be more than one subdirectory to create
            target.getParentFile().mkdirs();
            try {
                out = new FileOutputStream(target);
            } catch (FileNotFoundException e) {
                PBUtilities.LOGGER.log(Level.SEVERE,
                    new StringBuffer("Error creating target: ").append(songs[i])
                    .toString(), e);
                messageKey    = "err.dstfileopen";
                messageDetail = target.getAbsolutePath();
                safeCloseIn();
                return STATUS_ERROR;
            }

            try {
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    // Cancel is checked after every 64 KiB write, so at most one more buffer is
                    // written after cancel().
                    synchronized (this) {
                        if (canceled) {
                            // Returning here still runs the finally block. It closes both streams
                            // and deletes the partial target.
                            return STATUS_CANCELED;
                        }
                    }
                }
            } catch (IOException e) {
                PBUtilities.LOGGER.log(Level.SEVERE,
                    new StringBuffer("Error copying song: ").append(songs[i])
                    .toString(), e);
                messageKey    = "err.copying";
                messageDetail = e.getMessage();
                // On a read or write error the partly written target stays on disk, because only a
                // cancel deletes it.
                return STATUS_ERROR;
            } finally {
                safeCloseIn();
                safeCloseOut();
                // cleanup unfinished file on canceled process
                // TODO could this block the UI? use another Thread?
                synchronized (this) {
                    // A read that reached the end of the file (len -1) leaves a complete copy.
                    if (canceled && len != -1 && !target.delete()) {
                        // If deletion fails, for example while the file is still locked, it is
                        // removed when the JVM exits.
                        target.deleteOnExit();
                    }
                }
            }

            bytesCopied     += songs[i].getFileSize();
            bytesProgressed += songs[i].getFileSize();
            if (listener != null) {
                listener.statusUpdate(null, bytesProgressed);
            }
        }
        if (PBUtilities.LOGGER.isLoggable(Level.FINE)) {
            finish = System.currentTimeMillis();
            // Whole seconds with integer division. For example, 10485760 bytes in 4 s gives 2560
            // kb/s. Under one second no rate is shown.
            final long seconds = (finish - start) / 1000;
            StringBuffer message = new StringBuffer();
            message.append(bytesCopied).append(" byte copied / ");
            message.append(seconds).append(" seconds");
            if (seconds > 0) {
                message.append(" / ");
                message.append(bytesCopied / 1024 / seconds);
                message.append(" kb/s");
            }
            PBUtilities.LOGGER.fine(message.toString());
        }

        return STATUS_SUCCESS;
    }

    /**
     * When saveSongs() returned STATUS_ERROR, use this method to get a
     * ressource identifier for a localized message.
     * @return A RessourceBundle identifier with the message text.
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * When saveSongs() returned STATUS_ERROR, use this method to get additional
     * details to insert into the message text.
     * @return Additional details for the error message.
     */
    public String getMessageDetail() {
        return messageDetail;
    }

    private void safeCloseIn() {
        if (in == null) return;
        try { in.close(); } catch (IOException e) {
            PBUtilities.LOGGER.log(Level.WARNING, "Error closing input stream.",
                e);
        }
    }

    private void safeCloseOut() {
        if (out == null) return;
        try { out.close(); } catch (IOException e) {
            PBUtilities.LOGGER.log(Level.WARNING, "Error closing output stream.",
                e);
        }
    }

    /**
     * Implement this interface to receive progress updates of the file-copy
     * process.
     */
    public static interface Listener {

        /**
         * Called by the implementation instance to announce a new file being
         * copied. Also used to report the current number of 'bytes processed'.
         * Beware, 'bytes processed' can be smaller than the file size itself as
         * skipped files add up the file size to 'bytes processed'.
         * @param file The file which is currently transfered. Can be null!
         * @param currentBytes The number of bytes processed so far.
         */
        public void statusUpdate(File file, long currentBytes);
    }
}
