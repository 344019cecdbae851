package cx.dietrich.podsblitz.db;

import cx.dietrich.podsblitz.PBUtilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Stack;
import java.util.logging.Level;

/** Parses an iTunes DB file. This class extracts all information from a DB file
that is needed by PodsBlitz and silently discards other information.
@see IMusicDB
*/
public final class DBFileParser {

    /* --- Constants --- */
    /** A listener that gets notified about parsing events.
    @see DBFileParser#parse(cx.dietrich.podsblitz.db.DBFileParser.Listener)
    */
    public static interface Listener {
        /** This callback method is called by {@link DBFileParser#parse} as soon
        as a song item has been parsed. In the current implementation, this
        happens only while parsing the {@link DBFileParser#MAGIC_TRACKLIST}.
        Track items without a path are not delivered.
        @param song the parsed song item
        @see DBFileParser#parse(cx.dietrich.podsblitz.db.DBFileParser.Listener)
        */
        void songParsed(ISong song);

        /** This callback method is called by {@link DBFileParser#parse} as soon as a playlist item has
        been parsed. In the current implementation, this happens only while
        parsing the {@link DBFileParser#MAGIC_PLAYLISTS}.
        Note that the first list in the <code>iTunesDB</code> is the main list;
        it is not delivered through this method, only its name is passed to
        {@link #libraryNameParsed}.
        @param playlist the parsed playlist item
        @see DBFileParser#parse(cx.dietrich.podsblitz.db.DBFileParser.Listener)
        */
        void playlistParsed(IPlaylist playlist);

        /** This callback method is called by {@link DBFileParser#parse} with
        the value of the iPod's user-defined name as soon as it has been
        extracted.
        @param name The user-defined name of the iPod whose database has
        been parsed.
        @see DBFileParser#parse(cx.dietrich.podsblitz.db.DBFileParser.Listener)
        */
        void libraryNameParsed(String name);
    }

    /** A magic byte sequence that identifies the iTunes DB file. */
    private static final String MAGIC_DB = "mhbd";
    /** A magic byte sequence that identifies a data set. */
    private static final String MAGIC_DATASET = "mhsd";
    /** A magic byte sequence that identifies a list of {@link ISong}s. */
    private static final String MAGIC_TRACKLIST = "mhlt";
    /** A magic byte sequence that identifies a track item. */
    private static final String MAGIC_TRACKITEM = "mhit";
    /** A magic byte sequence that identifies a data object. */
    private static final String MAGIC_DATAOBJECT = "mhod";
    /** A magic byte sequence that identifies a list of {@link IPlaylist}s. */
    private static final String MAGIC_PLAYLISTS = "mhlp";
    /** A magic byte sequence that identifies a playlist. */
    private static final String MAGIC_PLAYLIST = "mhyp";
    /** A magic byte sequence that identifies a playlist item. */
    private static final String MAGIC_PLAYLISTITEM = "mhip";

    /** An identifier within a data set header for a data set that
    contains a list of songs.
    @see #MAGIC_DATASET
    */
    private static final long SETTYPE_TRACKLIST = 1;
    /** An identifier within a data set header for a data set that
    contains a list of playlists.
    @see #MAGIC_DATASET
    */
    private static final long SETTYPE_PLAYLISTS = 2;
    /** An identifier within a data set header for a data set that
    contains a list of podcasts.
    @see #MAGIC_DATASET
    */
    private static final long SETTYPE_PODCASTS = 3;

    /** An identifier for a title-{@link #MAGIC_DATAOBJECT}. */
    private static final int MHOD_TITLE = 1;
    /** An identifier for a file-path-{@link #MAGIC_DATAOBJECT}. */
    private static final int MHOD_PATH = 2;
    /** An identifier for an album name-{@link #MAGIC_DATAOBJECT}. */
    private static final int MHOD_ALBUM = 3;
    /** An identifier for an artist-{@link #MAGIC_DATAOBJECT}. */
    private static final int MHOD_ARTIST = 4;
    /** An identifier for the URL of the podcast show of a song.
    @see ISong#PROPERTY_PODCASTURL
    */
    private static final int MHOD_PODCASTURL = 15;
    /** An identifier for the URL of the podcast feed (RSS) of a song.
    @see ISong#PROPERTY_PODCASTRSS
    */
    private static final int MHOD_PODCASTRSS = 16;

    /* --- Member variables --- */
    private final File dbFile;

    /**
     * Holds the headers of the data sets currently entered, so a data set can be skipped as a
     * whole after its child header turns out to be of the wrong type.
     */
    private final Stack headerStack;
    private RandomAccessFile in;

    /* --- Constructors --- */
    /** Constructs a parser for the given <code>iTunesDB</code> file.
    @param dbFile The iTunesDB file to be parsed
    */
    public DBFileParser(final File dbFile) {
        this.dbFile = dbFile;
        this.headerStack = new Stack();
    }

    /* --- Public methods --- */
    /** Extracts all information needed by PodsBlitz from the
    <code>iTunesDB</code> file and calls the supplied <code>Listener</code>
    implementation with all song and playlist items found in the file.
    The location on disk of the <code>iTunesDB</code> file must have been
    specified before (by using the constructor {@link #DBFileParser}).
    @param listener the listener which gets called with the parsed song and
    playlist items
    */
    public void parse(final Listener listener) throws IOException, DBFileFormatException {
        // The file is opened again on every call to parse and closed in the finally block, so one
        // parser can run parse more than once.
        this.in = new RandomAccessFile(this.dbFile, "r");
        GenericHeader header = null;
        try {
            header = this.parseGenericHeader();
            if (!header.getType().equals(MAGIC_DB)) {
                throw new DBFileFormatException("No iTunes DB found (header type: " + header.getType() + ")",
                                                header.getOffset());
            }
            this.headerStack.push(header);
            this.skipHeader(header);

            // Each container search starts right after the mhbd header and seeks back there when
            // done. The order in the file therefore doesn't matter. Because of this call order,
            // the listener receives libraryNameParsed and playlistParsed before any songParsed.
            this.parsePlaylistContainer(listener);
            this.parseTracklistContainer(listener);
        } finally {
            if (this.in != null) { this.in.close(); }
            // Cleared so a format exception thrown mid-parse leaves no parent headers behind for a
            // later call.
            if (!this.headerStack.empty()) { this.headerStack.clear(); }
        }
    }

    /* --- Private methods --- */
    /** Searches and parses the tracklist container in the iTunesDB. This method
    skips other containers as soon as their headers have been parsed.
    */
    private void parseTracklistContainer(final Listener listener) throws IOException {
        // This is the position right after the mhbd header, restored at the end so the other
        // container search starts from the same place.
        final long oldOffset = this.in.getFilePointer(); // Reset after search phase

        while (!this.eofReached()) {
            GenericHeader header = this.parseGenericHeader();

            if (!header.getType().equals(MAGIC_DATASET)) { // Not what we need
                this.skipUnknownRecord(header);
                continue;
            }

            // The four bytes after the 12-byte generic header hold the data set type.
            // skipRecordSet seeks from the header's own offset, so reading them doesn't upset
            // later skips.
            final byte[] typeBytes = new byte[4];
            this.in.readFully(typeBytes);
            final long setType = extractDBLong(typeBytes, 0);

            if (setType != SETTYPE_TRACKLIST) { // Not what we need
                this.skipRecordSet(header);
                continue;
            }

            // push parent header...
            this.headerStack.push(header);
            this.skipHeader(header);

            // 2nd level header...
            header = this.parseGenericHeader();

            // Skip the whole data set if it doesn't contain a tracklist
            if (!header.getType().equals(MAGIC_TRACKLIST)) {
                // Pop the mhsd header so the whole data set is skipped, not just its child record.
                header = (GenericHeader) this.headerStack.pop();
                this.skipRecordSet(header);
                continue;
            }

            this.skipHeader(header);

            // Start parsing the track items...
            this.parseTrackItems(header.getSetLength(), listener);
            this.headerStack.pop();
            break;
        }

        // Reset file pointer to the oldOffset...
        this.in.seek(oldOffset);
    }


    /** Parses all track items in the iTunes DB file. */
    private void parseTrackItems(final long songCount, final Listener listener) throws IOException {
        // Init parsing buffers...
        byte[] mhodBytes = new byte[24];
        // These buffers are reused for every item and only ever grown.
        byte[] itemBytes = new byte[300]; // Grown if a header is longer
        byte[] stringBytes = new byte[100];

        for (long i = 0; i < songCount; i++) {
            GenericHeader itemHeader = this.parseGenericHeader();
            if (!itemHeader.getType().equals(MAGIC_TRACKITEM)) {
                throw new DBFileFormatException("Unexpected record type: " + itemHeader.getType(),
                                                itemHeader.getOffset());
            }

            // Read the rest of the item header in one step
            final long recordLength = itemHeader.getHeaderLength() - 12;
            this.checkLength(recordLength, itemHeader.getOffset() + 4);
            if (recordLength > itemBytes.length) { itemBytes = new byte[(int) recordLength]; }
            this.in.readFully(itemBytes, 0, (int) recordLength);
            this.skipHeader(itemHeader);

            // Parse primary information
            final long mhodCount = extractDBLong(itemBytes, 0); // #of mhod data objects under this mhit
            final long uid = extractDBLong(itemBytes, 4); // Unique identifier
            final byte compilation = itemBytes[18]; // If 1 this is part of a compilation. (0 else).
            final long fileSize = extractDBLong(itemBytes, 24); // Size of file in bytes
            final long songLength = extractDBLong(itemBytes, 28); // Length of song in milliseconds
            final long trackNumber = extractDBLong(itemBytes, 32); // Track number on CD or in compilation.
            final long discNumber = extractDBLong(itemBytes, 80); // Disc number in multi disc sets
            final long totalDiscs = extractDBLong(itemBytes, 84); // Total number of discs in set
            final long releaseDate = extractDBLong(itemBytes, 128); // Release date
            // Determine data object values
            String title = "";
            String path = "";
            String album = "";
            String artist = "";
            // A null feed URL marks "no podcast". The show URL defaults to "" so the podcast
            // properties below can always be set together.
            String feedUrl = null;
            String showUrl = "";

            for (long j = 0; j < mhodCount; j++) {
                GenericHeader mhodHeader = this.parseGenericHeader();
                if (!mhodHeader.getType().equals(MAGIC_DATAOBJECT)) {
                    throw new DBFileFormatException("Unexpected record type: " + mhodHeader.getType(),
                                                    mhodHeader.getOffset());
                }

                // Only the mhod type, the first 4 bytes after the generic header, is read here.
                // The rest depends on the type.
                this.in.readFully(mhodBytes, 0, 4); // Read mhod type

                long stringLength = 0; // Used by case blocks
                final long mhodType = extractDBLong(mhodBytes, 0);
                switch ((int) mhodType) {
                    case MHOD_TITLE:
                    case MHOD_PATH:
                    case MHOD_ALBUM:
                    case MHOD_ARTIST:
                        // The length field sits at byte 28 of the mhod (12 + 4 + 12). After this
                        // read the pointer is at byte 40, where the string begins.
                        this.in.readFully(mhodBytes); // Read next 24 bytes
                        stringLength = extractDBLong(mhodBytes, 12); // Length of string in bytes
                        break; // Parse string starts at the end of this switch
                    case MHOD_PODCASTURL:
                    case MHOD_PODCASTRSS:
                        // For podcast URLs the string fills the whole body after the header.
                        stringLength = mhodHeader.getSetLength() - mhodHeader.getHeaderLength();
                        this.skipHeader(mhodHeader);
                        break;
                    default: // Skip all other mhod types...
                        this.skipRecordSet(mhodHeader);
                        // This continue applies to the mhod loop, so the string-parsing step is
                        // bypassed.
                        continue; // Next mhod
                }

                // Perform plausibility check
                if (stringLength < 0 || stringLength > mhodHeader.getSetLength() - mhodHeader.getHeaderLength()
                    || stringLength > this.in.length() - this.in.getFilePointer()) {
                    PBUtilities.DB_LOGGER.warning("Skipping mhod, implausible string length " + stringLength
                                                  + " at offset " + mhodHeader.getOffset());
                    this.skipRecordSet(mhodHeader);

                    continue;
                }

                // Resize string parsing buffer
                if (stringLength > stringBytes.length) {
                    stringBytes = new byte[(int) stringLength];
                }

                // Parse the corresponding string
                switch ((int) mhodType) {
                    case MHOD_TITLE:
                        // Titles, paths, albums and artists are UTF-16LE. The podcast URLs below
                        // are UTF-8. If a type occurs twice, the last one read wins.
                        title = this.parseInfoString(stringLength, stringBytes, "UTF-16LE");
                        break;
                    case MHOD_PATH:
                        path = this.parseInfoString(stringLength, stringBytes, "UTF-16LE");
                        break;
                    case MHOD_ALBUM:
                        album = this.parseInfoString(stringLength, stringBytes, "UTF-16LE");
                        break;
                    case MHOD_ARTIST:
                        artist = this.parseInfoString(stringLength, stringBytes, "UTF-16LE");
                        break;
                    case MHOD_PODCASTURL:
                        showUrl = this.parseInfoString(stringLength, stringBytes, "UTF-8");
                        break;
                    case MHOD_PODCASTRSS:
                        feedUrl = this.parseInfoString(stringLength, stringBytes, "UTF-8");
                        break;
                    default:
                        break;
                }
            }

            // Create song item...
            if (path.length() > 0) {
                final ISong song = new Song(new Long(uid));
                song.setFileSize(fileSize);
                song.setLength(songLength);
                song.setTrackNumber(trackNumber);
                song.setTitle(title);
                song.setAlbum(album);
                song.setArtist(artist);
                if (compilation == 1) {
                    song.setProperty(ISong.PROPERTY_COMPILATIONITEM, "true");
                }
                // A disc number is stored only for sets of more than one disc: disc 2 of 2 gives
                // "2", while disc 1 of 1 sets nothing.
                if (totalDiscs > 1 && discNumber > 0) {
                    song.setProperty(ISong.PROPERTY_DISCNUMBER, Long.toString(discNumber));
                }
                // The podcast properties are keyed on the presence of a feed URL. The release date
                // is stored as the decimal text of the raw unsigned 32-bit field.
                if (feedUrl != null) {
                    song.setProperty(ISong.PROPERTY_PODCASTRSS, feedUrl);
                    song.setProperty(ISong.PROPERTY_PODCASTURL, showUrl);
                    song.setProperty(ISong.PROPERTY_RELEASEDATE, Long.toString(releaseDate));
                }
                // A song whose path is rejected is logged and not passed to the listener.
                try {
                    song.setPath(path);
                } catch (final IllegalArgumentException e) {
                    PBUtilities.DB_LOGGER.warning("Skipping unusable song at offset " + itemHeader.getOffset() + ": " + song);
                    this.skipRecordSet(itemHeader);
                    continue;
                }

                // Call listener...
                if (listener != null) {
                    listener.songParsed(song);
                }
            }
            // Jump to the end of the whole mhit record set so the next item starts at the right
            // place, whatever was or wasn't read of its mhods.
            this.skipRecordSet(itemHeader);
        }
    }

    /** Parses a textual data string in an <code>mhod</code> record. An instance
    of the returned string is allocated by the function.
    @param stringLength The length in bytes of the encoded string to be parsed
    @param stringBytes A byte array of sufficient size to hold an encoded form
    of the string to be parsed
    @param encoding The encoding scheme used for the string representation
    */
    private String parseInfoString(final long stringLength, final byte[] stringBytes, final String encoding) throws IOException {
        // The buffer may be longer than the string; only the first stringLength bytes are read and
        // decoded. The caller must supply a buffer of at least that size.
        this.in.readFully(stringBytes, 0, (int)stringLength);
        return new String(stringBytes, 0, (int)stringLength, encoding);
    }

    /** Reads the playlist container header and calls {@link #parsePlaylists}
    to parse all additional information. */
    private void parsePlaylistContainer(final Listener listener) throws IOException {
        // Same search scheme as parseTracklistContainer: skip foreign records, find the mhsd of
        // the wanted type, then seek back.
        final long oldOffset = this.in.getFilePointer(); // Reset after search phase

        while (!this.eofReached()) {
            GenericHeader header = this.parseGenericHeader();

            if (!header.getType().equals(MAGIC_DATASET)) { // Not what we need
                this.skipUnknownRecord(header);
                continue;
            }

            final byte[] typeBytes = new byte[4];
            this.in.readFully(typeBytes);
            final long setType = extractDBLong(typeBytes, 0);

            if (setType != SETTYPE_PLAYLISTS) { // Not what we need
                this.skipRecordSet(header);
                continue;
            }

            // push parent header...
            this.headerStack.push(header);
            this.skipHeader(header);

            // 2nd level header...
            header = this.parseGenericHeader();

            // Skip the whole data set if it doesn't contain a playlist container
            if (!header.getType().equals(MAGIC_PLAYLISTS)) {
                header = (GenericHeader) this.headerStack.pop();
                this.skipRecordSet(header);
                continue;
            }
            this.skipHeader(header);

            // Start parsing the playlist items...
            this.parsePlaylists(header.getSetLength(), listener);
            this.headerStack.pop();
            break;
        }

        // Reset file pointer to the oldOffset...
        this.in.seek(oldOffset);
    }

    /** Parses all playlist items in the iTunes DB file following the
    {@link #MAGIC_PLAYLISTS} container identifier. The first playlist found is
    considered to be the main playlist; only its name is passed to the
    {@link Listener}, through {@link Listener#libraryNameParsed}. All other
    playlists are passed through {@link Listener#playlistParsed}.
    @see DBFileParser.Listener#playlistParsed(cx.dietrich.podsblitz.db.IPlaylist)
    */
    private void parsePlaylists(final long listCount, final Listener listener) throws IOException {
        // Init parsing buffers...
        byte[] headerBytes = new byte[36]; // Also holds first 4 bytes of MHOD!
        byte[] stringBytes = new byte[80];

        for (int i = 0; i < listCount; i++) {
            // Enter MHYP
            GenericHeader mhypHeader = this.parseGenericHeader();
            if (!mhypHeader.getType().equals(MAGIC_PLAYLIST)) {
                throw new DBFileFormatException("Unexpected record type: " + mhypHeader.getType(),
                                                mhypHeader.getOffset());
            }
            // skipHeader seeks from the header offset, so the pointer ends up behind the header
            // however long it is.
            this.in.readFully(headerBytes, 0, 36); // Header fields read en bloc
            this.skipHeader(mhypHeader);
            // These are mhyp header bytes 12 (mhod count), 16 (item count), 28 (uid) and 40
            // (flags).
            final long mhodCount = extractDBLong(headerBytes, 0); // Number of mhods under this mhyp
            final long mhipCount = extractDBLong(headerBytes, 4); // Number of playlist items
            final long listUid = extractDBLong(headerBytes, 16); // Unique identifier
            final long flags = extractDBLong(headerBytes, 28); // Playlist flags

            String listName = null;

            // Skip playlists with flag 0x10000 set...
            if ((flags & 0x10000) != 0) {
                this.skipRecordSet(mhypHeader);
                continue; // Next playlist
            }
            // else we need this playlist...

            // ...Enter all MHODs
            for (int j = 0; j < mhodCount; j++) {
                GenericHeader mhodHeader = this.parseGenericHeader();
                if (!mhodHeader.getType().equals(MAGIC_DATAOBJECT)) {
                    throw new DBFileFormatException("Unexpected record type: " + mhodHeader.getType(),
                                                    mhodHeader.getOffset());
                }
                this.in.readFully(headerBytes, 0, 4);
                final long mhodType = extractDBLong(headerBytes, 0);
                // Only mhod type 1 (the title) is used here. It has the same 24-byte string header
                // as the track strings.
                if (mhodType == MHOD_TITLE) {
                    this.in.readFully(headerBytes, 0, 24); // String header, length at offset 12
                    final long stringLength = extractDBLong(headerBytes, 12);
                    if (stringLength > mhodHeader.getSetLength() - mhodHeader.getHeaderLength()
                        || stringLength > this.in.length() - this.in.getFilePointer()) {
                        PBUtilities.DB_LOGGER.warning("Skipping mhod, implausible string length " + stringLength
                                                      + " at offset " + mhodHeader.getOffset());
                        this.skipRecordSet(mhodHeader);
                        continue;
                    }
                    if (stringLength > stringBytes.length) { stringBytes = new byte[(int) stringLength]; }
                    listName = this.parseInfoString(stringLength, stringBytes, "UTF-16LE");
                } else { // Ignore all other MHOD subtypes.
                    this.skipRecordSet(mhodHeader);
                }
            }

            // The first list is the main library: only its non-empty name is reported, and its
            // mhips are skipped via the record set length.
            if (i == 0) {
                // Parse only the name of the "Main" playlist.
                if (listener != null && listName != null && listName.length() > 0) {
                    listener.libraryNameParsed(listName);
                }
                this.skipRecordSet(mhypHeader);
            } else { // "Real" playlist
                // A list other than the first that has no title mhod is dropped.
                if (listName == null) { // Invalid playlist item
                    PBUtilities.DB_LOGGER.warning("Skipping unusable playlist at offset "
                                                  + mhypHeader.getOffset());
                    this.skipRecordSet(mhypHeader);
                    continue; // Next playlist
                }

                // Each mhip takes at least 12 bytes, so a count above the remaining byte count
                // cannot be valid. This also bounds the array size before the int cast.
                this.checkLength(mhipCount, mhypHeader.getOffset());
                final Long[] songIds = new Long[(int) mhipCount];

                // .. Enter all MHIPs
                for (int j = 0; j < mhipCount; j++) {
                    GenericHeader mhipHeader = this.parseGenericHeader();
                    if (!mhipHeader.getType().equals(MAGIC_PLAYLISTITEM)) {
                        throw new DBFileFormatException("Unexpected record type: " + mhipHeader.getType(),
                                                        mhipHeader.getOffset());
                    }
                    // These are mhip bytes 12 (mhod count) and 24 (song id).
                    this.in.readFully(headerBytes, 0, 16); // Header fields read en bloc
                    final long subMhodCount = extractDBLong(headerBytes, 0); // Number of mhods in this mhip
                    // Ids are kept in file order. They can refer to tracks delivered later,
                    // because tracks are parsed after playlists.
                    songIds[j] = new Long(extractDBLong(headerBytes, 12));

                    this.skipHeader(mhipHeader);
                    // Skip all MHODs that follow this MHIP...
                    for (int k = 0; k < subMhodCount; k++) {
                        GenericHeader mhodHeader = this.parseGenericHeader();
                        if (!mhodHeader.getType().equals(MAGIC_DATAOBJECT)) {
                            throw new DBFileFormatException("Unexpected record type: " + mhodHeader.getType(),
                                                            mhodHeader.getOffset());
                        }
                        this.skipRecordSet(mhodHeader);
                    }
                }

                // Create and provide playlist item
                final IPlaylist playlist = new Playlist(new Long(listUid), listName, songIds, flags);
                if (listener != null) { // Call listener...
                    listener.playlistParsed(playlist);
                }

                // Skips the mhip records of this list, or whatever follows them, up to the end of
                // the mhyp.
                this.skipRecordSet(mhypHeader); // Skip not read data...
            }
        }
    }

    /** Reads a generic iTunes DB file header and returns it. */
    private GenericHeader parseGenericHeader() throws IOException, DBFileFormatException {
        // This is the absolute position of the magic bytes; the error offsets and the skip methods
        // are based on it.
        final long offset = this.in.getFilePointer();

        // Fill basic header data...
        final byte[] bytes = new byte[12];
        this.in.readFully(bytes); // Read identifier, header length and record set length
        final String headerType = new String(bytes, 0, 4, "US-ASCII");
        // Only the "mh" prefix is checked here; callers compare the exact type.
        if (!headerType.startsWith("mh")) {
            throw new DBFileFormatException("Invalid header type:" + headerType, offset);
        }

        final long headerLength = extractDBLong(bytes, 4);
        // The field is unsigned and so never negative. A zero length would make skipHeader seek
        // back onto the same header.
        if (headerLength <= 0) {
            throw new DBFileFormatException("Invalid header length:" + headerLength, offset + 4);
        }

        final long setLength = extractDBLong(bytes, 8);
        // A zero set length would make skipRecordSet seek back to the record's own start, and the
        // container search would then read the same header forever. The list headers mhlt and mhlp
        // hold their item count there instead, which is zero for an empty list.
        if (setLength <= 0 && !headerType.equals(MAGIC_TRACKLIST) && !headerType.equals(MAGIC_PLAYLISTS)) {
            throw new DBFileFormatException("Invalid record set length:" + setLength, offset + 8);
        }

        return new GenericHeader(headerType, offset, headerLength, setLength);
    }

    /** Skips the rest of an iTunes DB file header, i.e. leaves the file
    pointer just behind <code>header</code>. */
    private void skipHeader(final GenericHeader header) throws IOException {
        this.in.seek(header.getOffset() + header.getHeaderLength());
    }

    /** Skips the rest of an iTunes DB file record set, i.e. leaves the file
    pointer just behind the record set of <code>header</code>. */
    private void skipRecordSet(final GenericHeader header) throws IOException {
        this.in.seek(header.getOffset() + header.getSetLength());
    }

    /** Skips an iTunes DB file record, i.e. leaves the file
    pointer just behind the record set of <code>header</code>. */
    private void skipUnknownRecord(final GenericHeader header) throws IOException {
        if (PBUtilities.DB_LOGGER.isLoggable(Level.INFO)) {
            PBUtilities.DB_LOGGER.info("Skipping unknown record type " + header.getType() + " at offset "
                                       + header.getOffset());
        }
        this.skipRecordSet(header);
    }

    /** Throws a {@link DBFileFormatException} if <code>length</code> is negative
    or exceeds the number of bytes remaining in the file. */
    private void checkLength(final long length, final long offset) throws IOException {
        // Integer.MAX_VALUE is checked too, because callers cast the length to int for array
        // sizes.
        if (length < 0 || length > Integer.MAX_VALUE
            || length > this.in.length() - this.in.getFilePointer()) {
            throw new DBFileFormatException("Invalid length:" + length, offset);
        }
    }

    /** Returns <code>true</code> iff the end of the file has been reached, i.e.
    if the file offset of the next input operation is past the end of the file. */
    private boolean eofReached() throws IOException {
        // Uses >= because RandomAccessFile allows seeking past the end of the file.
        return this.in.getFilePointer() >= this.in.length();
    }

    /* --- Private class methods --- */
    /** Extracts a <code>long</code> value from a byte sequence. The returned
    value holds the data from the first four bytes in the supplied array
    <code>bytes</code>, starting at <code>offset</code>, interpreted as a
    little-endian number.
    @param bytes A byte array with at least four complete elements
    @param offset The index of the first of the four bytes to be extracted
    @return The extracted value
    */
    private static long extractDBLong(final byte[] bytes, final int offset) {
        // Each byte is masked to stop sign extension, so the result is unsigned in the range 0 to
        // 4294967295 and never negative. For example, bytes 0x10 0x27 0x00 0x00 give 10000.
        long result = 0;

        result |= (0x000000FFL & (bytes[offset]));
        result |= (0x000000FFL & (bytes[offset+1])) << 8;
        result |= (0x000000FFL & (bytes[offset+2])) << 16;
        result |= (0x000000FFL & (bytes[offset+3])) << 24;

        return result;
    }

    /* --- Inner classes --- */
    /** Holds data extracted from iTunes DB file structures. */
    private static final class GenericHeader {
        private final String type; // Identifier
        private final long offset; // Where it starts in the file
        private final long headerLength;
        private final long setLength;

        public GenericHeader(final String type, final long offset, final long headerLength, final long setLength) {
            this.type = type;
            this.offset = offset;
            this.headerLength = headerLength;
            this.setLength = setLength;
        }

        public String getType() { return this.type; }
        public long getOffset() { return this.offset; }
        public long getHeaderLength() { return this.headerLength; }
        public long getSetLength() { return this.setLength; }

        @Override
        public String toString() {
            final StringBuffer result = new StringBuffer(80);

            result.append("GenericHeader (type: ").append(this.type);
            result.append(", offset: ").append(this.offset);
            result.append(", length: ").append(this.headerLength);
            result.append(", record set length: ").append(this.setLength).append(')');

            return result.toString();
        }
    }
}
