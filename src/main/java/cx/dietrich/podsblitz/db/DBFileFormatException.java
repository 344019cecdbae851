package cx.dietrich.podsblitz.db;

import java.io.IOException;

/** An exception that indicates a file format error while parsing the iTunes
DB file.
*/
public class DBFileFormatException extends IOException {

    /* --- Member variables --- */
    private final long filePointer;

    /* --- Constructors --- */
    /** Initializes a <code>DBFileFormatException</code> with the specified
    detail message that occurred at a given offset in the input stream.
    @param message The detail message
    @param offset The input stream offset at which the error occurred
    */
    public DBFileFormatException(final String message, final long offset) {
        super(message);
        this.filePointer = offset;
    }

    /* --- Public methods --- */
    /** Returns the input stream bytes offset at which the error occurred.
    @return The offset, in bytes, of the error
    */
    public long getFilePointer() { return this.filePointer; }

    @Override
    public String toString() {
        // Capacity is the message length plus 20, room for ", offset " and the digits of the
        // offset, e.g. "Invalid length:5, offset 120". The text comes from getMessage(), not from
        // IOException's own toString format.
        final StringBuffer result = new StringBuffer(this.getMessage().length() + 20);
        result.append(this.getMessage()).append(", offset ").append(filePointer);
        return result.toString();
    }
}
