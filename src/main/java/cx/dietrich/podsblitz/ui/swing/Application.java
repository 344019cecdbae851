/*
 * Swing front end that reads a music database file found under a device root, shows its songs
 * through three switchable browsers (artists with albums, playlists, podcasts) that all feed one
 * song table, and copies the chosen songs into a directory picked by the user. Calls must come in
 * order: the constructor only prepares objects, init builds the window on the event thread through
 * doHookUp, and parseDB then fills musicDB on the calling thread before loading the models and
 * wiring the listeners in doPlumbing on the event thread. Saving runs on its own thread, which
 * locks the listed components, picks a filename creator from the active browser, drives FileSaver
 * and updates the progress bar and status line. The status fields written by statusBarSongCount
 * are shared state, read later by the save dialog title and the progress bar scale.
 */
package cx.dietrich.podsblitz.ui.swing;

import cx.dietrich.podsblitz.FileSaver;
import cx.dietrich.podsblitz.IFilenameCreator;
import cx.dietrich.podsblitz.ITunesFilenameCreator;
import cx.dietrich.podsblitz.Messages;
import cx.dietrich.podsblitz.PBUtilities;
import cx.dietrich.podsblitz.PlaylistFilenameCreator;
import cx.dietrich.podsblitz.PodcastFilenameCreator;
import cx.dietrich.podsblitz.db.DBFileFormatException;
import cx.dietrich.podsblitz.db.DBFileParser;
import cx.dietrich.podsblitz.db.DBMapKey;
import cx.dietrich.podsblitz.db.IMusicDB;
import cx.dietrich.podsblitz.db.IPlaylist;
import cx.dietrich.podsblitz.db.IPodcast;
import cx.dietrich.podsblitz.db.ISong;
import cx.dietrich.podsblitz.db.MusicDB;
import cx.dietrich.podsblitz.db.SongComparator;

import java.awt.CardLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Owns the database, the parser and the main window, and is the only place that moves data between
 * them; every Swing access from a non-event thread goes through runInDispatcher or invokeLater.
 */
public final class Application
{
    //
    // -- Fields -------------------------------------------------------------
    //
    final IMusicDB musicDB;
    /**
     * Device root; the database path is resolved against it, and it is handed to FileSaver as the
     * base for the song files.
     */
    private final File root;
    private final File dbFile;
    private final DBFileParser parser;
    
    /**
     * Window whose components are created in init, so none of them can be used before init has
     * run.
     */
    private final MainFrame mainFrame;
    /**
     * Components switched off while a save runs; the list stays empty until doHookUp fills it, so
     * lockUI does nothing before then.
     */
    private final List uiLockList;
    /**
     * Orders the episodes within each podcast; built once in the constructor and reused by
     * updateSongTableFromPodcastBrowser.
     */
    private final Comparator podcastSongComparator;
    
    // Models
    private PBListModel artistListModel;
    /**
     * Album model whose content depends on the artist selection; its contentsChanged events are
     * what refresh the song table after an artist change.
     */
    private PBListModel albumListModel;
    /**
     * Selection models for the two lists; the listeners treat index 0 as the "all" entry.
     */
    private PBListSelectionModel artistSelectionModel;
    private PBListSelectionModel albumSelectionModel;
    /**
     * Shared by all three browsers; each browser replaces its whole content through setData.
     */
    private PBTableModel songTableModel;
    
    // UI that can be reused:
    private JFileChooser fileChooser;
    
    // UI helper stuff:
    private String statusSongCount;
    /**
     * Formatted count and size of the current selection, shown in the save dialog title; both stay
     * null until statusBarSongCount first runs.
     */
    private String statusSizeSummary;
    /**
     * Byte total of the last counted songs, used to turn bytes copied into progress bar ticks.
     */
    private long statusTotalSize;  // needed for progress bar
    
    
    
    //
    // -- Constructor --------------------------------------------------------
    //
    public Application(File root)
    {
        // No file is read here; the parser only keeps the path until parseDB runs.
        this.root = root;
        this.dbFile = new File(root, PBUtilities.DATABASE_PATH);
        this.parser = new DBFileParser(dbFile);
        this.musicDB = new MusicDB();
        
        this.mainFrame = new MainFrame();
        this.uiLockList = new ArrayList();
        
        
        // Inline comparator (newest release date first):
        podcastSongComparator = new Comparator() {
            // Sorts by plain string comparison in reverse; if s1's release date string is greater
            // than s2's, the result is negative and s1 comes first, so the newest-first order
            // holds only as far as the date strings sort in time order.
            public int compare(Object o1, Object o2) {
                ISong s1 = (ISong) o1;
                ISong s2 = (ISong) o2;
                
                String date1 = s1.getProperty(ISong.PROPERTY_RELEASEDATE);
                String date2 = s2.getProperty(ISong.PROPERTY_RELEASEDATE);
                
                return date2.compareTo(date1);
            }
        };
    }
    
    
    
    //
    // -- Initialization -----------------------------------------------------
    //
    public void init()
    {
        // Blocks until the event thread has run the block; create must come before doHookUp
        // because doHookUp sets models on the created components.
        boolean uiCreated = runInDispatcher(new Runnable() {
            public void run() {
                mainFrame.create();
                doHookUp();
                mainFrame.show();
            }
        });
        
        // With no usable window there is nothing to show errors in, so the process exits with
        // status 1.
        if (!uiCreated) {
            System.exit(1);
        }
        
        // Runs on the calling thread, so the window is already visible while parsing; it needs the
        // models that doHookUp created above.
        parseDB();
    }
    
    
    
    /**
     * Creates the models and the reusable file chooser, attaches them to the components and fills
     * the lock list; the browser listeners are added later in doPlumbing, after the data has
     * loaded.
     */
    private void doHookUp()  // this MUST be called inside the dispatcher!
    {
        // Main window:
        mainFrame.window.setTitle(Messages.get("app.title"));
        
        // Artist browser:
        this.artistListModel = new PBListModel(Messages.get("browser.allartists")) {
            // Ignores the selection and always loads every artist.
            public void loadData(String[] selection) {
                setData(musicDB.getArtists());
            }
        };
        mainFrame.artistList.setModel(this.artistListModel);
        
        this.artistSelectionModel = new PBListSelectionModel();
        mainFrame.artistList.setSelectionModel(this.artistSelectionModel);
        // Starting on index 0 matches the wasArtistAll flag in doPlumbing, which begins as true.
        mainFrame.artistList.setSelectedIndex(0);
        
        // Album browser:
        this.albumListModel = new PBListModel(Messages.get("browser.allalbums")) {
            // Null or empty selection loads every album; otherwise the album arrays of each
            // selected artist are appended in selection order, and this method itself does not
            // merge an album that two artists share.
            public void loadData(String[] selection) {
                if ((selection == null) || (selection.length == 0)) {
                    setData(musicDB.getAlbums());
                } else {
                    List albumList = new ArrayList();
                    
                    for (int i = 0; i < selection.length; i++) {
                        albumList.addAll(Arrays.asList(musicDB.getAlbumsForArtist(selection[i])));
                    }
                    
                    setData((DBMapKey[]) albumList.toArray(new DBMapKey[albumList.size()]));
                }
            }
        };
        mainFrame.albumList.setModel(this.albumListModel);
        
        this.albumSelectionModel = new PBListSelectionModel();
        mainFrame.albumList.setSelectionModel(this.albumSelectionModel);
        // Album list also starts on index 0, matching wasAlbumAll in doPlumbing.
        mainFrame.albumList.setSelectedIndex(0);
        
        // Song browser:
        this.songTableModel = new PBTableModel();
        mainFrame.songTable.setModel(this.songTableModel);
        
        // About Dialog:
        mainFrame.aboutButton.addActionListener(new ActionListener() {
            // The listener already runs on the event thread, so invokeLater only defers the modal
            // dialog until this event has been handled.
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(mainFrame.window,
                                Messages.get("app.aboutmessage"),
                                Messages.get("app.abouttitle"),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
        });
        
        // File Dialog:
        fileChooser = new JFileChooser();
        // The target of a save is a directory, not a file.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setApproveButtonText(Messages.get("filedialog.approve"));
        fileChooser.setApproveButtonToolTipText(Messages.get("filedialog.approvetip"));
        
        // Save button:
        mainFrame.saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                
                // Title shows the count and size from the last statusBarSongCount, i.e. the rows
                // that will be saved; both values are null if no count has run yet.
                fileChooser.setDialogTitle(Messages.get("filedialog.title", new Object[] {statusSongCount, statusSizeSummary}));
                
                // Modal call; returns once the user approves or cancels.
                int result = fileChooser.showOpenDialog(mainFrame.window);
                final File selectedFile = fileChooser.getSelectedFile();
                
                if ((result == JFileChooser.APPROVE_OPTION) && (selectedFile != null)) {
                    final ISong[] selectedSongs;
                    
                    // Selected rows are saved if there are any; otherwise every row in the table.
                    if (mainFrame.songTable.getSelectedRowCount() > 0) {
                        selectedSongs = songTableModel.getData(mainFrame.songTable.getSelectedRows());
                    } else {
                        selectedSongs = songTableModel.getData(null);
                    }
                    
                    // saveSongs blocks on invokeAndWait and copies files, so it must run on a
                    // separate thread; doing it on the event thread would fail in runInDispatcher
                    // and freeze the window.
                    new Thread(new Runnable() {
                        public void run() {
                            saveSongs(selectedSongs, selectedFile);
                        }
                    }).start();
                }
            }
        });
        
        // UI components that get disabled while saving:
        this.uiLockList.add(mainFrame.saveButton);
        this.uiLockList.add(mainFrame.browserCombo);
        // Everything that could change the song table or start a second save is locked during a
        // save; the cancel button is not in this list and is handled by hookCancelButton.
        this.uiLockList.add(mainFrame.artistList);
        this.uiLockList.add(mainFrame.albumList);
        this.uiLockList.add(mainFrame.playlistList);
        this.uiLockList.add(mainFrame.podcastList);
        this.uiLockList.add(mainFrame.songTable);
    }
    
    
    
    /**
     * Adds all the listeners that link the browsers to the song table and the status bar; it is
     * called once, from parseDB, after the models hold data, so the initial selections made there
     * do not trigger these listeners.
     */
    private void doPlumbing()  // connects browsers with songbrowser.
    {
        final JList artistList = mainFrame.artistList;
        final JList albumList = mainFrame.albumList;
        final JTable songTable = mainFrame.songTable;
        
        // Browser selector (primary plumbing):
        mainFrame.browserCombo.addItemListener(new ItemListener() {
            // Layout read once when the listener is created; the cast needs browserPane to use a
            // CardLayout.
            private final CardLayout layout;
            {
                layout = (CardLayout) mainFrame.browserPane.getLayout();
            }
            
            public void itemStateChanged(ItemEvent e) {
                // A combo change fires DESELECTED for the old item and SELECTED for the new one;
                // reacting only to SELECTED refreshes the table once per change.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                
                // Card names have to equal the combo item strings for the right card to show.
                layout.show(mainFrame.browserPane, (String) mainFrame.browserCombo.getSelectedItem());
                
                // Refills the song table from the browser that is now visible, since the table
                // kept the previous browser's songs.
                switch (mainFrame.browserCombo.getSelectedIndex()) {
                    case MainFrame.BROWSERINDEX_ARTISTS:
                        updateSongTableFromArtistBrowser();
                        break;
                    
                    case MainFrame.BROWSERINDEX_PLAYLISTS:
                        updateSongTableFromPlaylistBrowser();
                        break;
                    
                    case MainFrame.BROWSERINDEX_PODCASTS:
                        updateSongTableFromPodcastBrowser();
                        break;
                    
                    default:
                        break;
                }
            }
        });
        
        
        // Artist selector (can affect album selector and song table):
        artistList.addListSelectionListener(new ListSelectionListener() {
            // Tracks whether the last handled state was "all artists", so a repeated "all" does
            // not reload the album list.
            private boolean wasArtistAll = true;
            
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;  // nothing means nothing
                }
                
                Object[] values = artistList.getSelectedValues();
                // Counts as "all" when nothing is selected or when index 0 is among the selected
                // rows, even if other artists are selected as well.
                boolean artistAll = ((values.length == 0) || (artistList.isSelectedIndex(0)));
                
                if (!artistAll) {
                    // Load album list corresponding for these specific artists:
                    String[] selection = new String[values.length];
                    
                    for (int i = 0; i < values.length; i++) {
                        selection[i] = (String) values[i];
                    }
                    
                    // This listener never touches the song table; the album model's
                    // contentsChanged handler below is the path that refreshes it after this
                    // reload.
                    albumListModel.loadData(selection);
                    
                } else if (wasArtistAll) {
                    // All artists were already selected, nothing to reload.
                    return;
                    
                } else {
                    // Load complete album list:
                    albumListModel.loadData(null);
                }
                
                // Reached only after a reload, so an early return above leaves the flag as it was.
                wasArtistAll = artistAll;
                // Scrolls the album list back to the top because its content has just changed.
                mainFrame.albumListPane.getViewport().setViewPosition(new Point(0, 0));
            }
        });
        
        
        // Album selector (can affect song table):
        albumList.addListSelectionListener(new ListSelectionListener() {
            private boolean wasAlbumAll = true;
            
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;  // nothing means nothing
                }
                
                // Same rule as for artists: index 0 or an empty selection means all albums.
                boolean albumAll = (albumList.isSelectedIndex(0) || (albumList.getSelectedValues().length == 0)); 
                
                // Going from "all" to "all" changes nothing in the table, so no refresh is done.
                if (albumAll && wasAlbumAll) {
                    wasAlbumAll = albumAll;
                    return;  // nothing was selected and still isn't
                }
                
                // Any other change refreshes the table using both the artist and the album
                // selection.
                updateSongTableFromArtistBrowser();
                
                wasAlbumAll = albumAll;
            }
        });
        
        
        // After a reload, if the album list was on "all" or had nothing selected, the album
        // listener would skip the switch to index 0, so the table is refreshed here; if a specific
        // album was selected, setSelectedIndex(0) fires the album listener (not all to all), which
        // does the refresh instead.
        albumListModel.addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                if (albumList.getSelectedIndex() <= 0) {
                    updateSongTableFromArtistBrowser();
                }
                albumList.setSelectedIndex(0);
            }
            
            // not used.
            public void intervalAdded(ListDataEvent e) {
            }
            public void intervalRemoved(ListDataEvent e) {
            }
        });
        
        
        // Playlist selector:
        mainFrame.playlistList.addListSelectionListener(new ListSelectionListener() {
            // Playlist browser uses a single selected playlist; see
            // updateSongTableFromPlaylistBrowser.
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;  // nothing means nothing
                }
                
                updateSongTableFromPlaylistBrowser();
            }
        });
        
        
        // Podcast selector:
        mainFrame.podcastList.addListSelectionListener(new ListSelectionListener() {
            // Podcast browser allows several podcasts; their episodes are listed one podcast after
            // another.
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;  // nothing means nothing
                }
                
                updateSongTableFromPodcastBrowser();
            }
        });
        
        
        // Song table changes need to update stats:
        songTableModel.addTableModelListener(new TableModelListener() {
            // Any change to the table data resets the status to the totals of every row, which
            // also updates statusTotalSize.
            public void tableChanged(TableModelEvent e) {
                statusBarSongCount(songTableModel.getData(null));
            }
        });
        
        // Song table selector:
        songTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            // Tag of the table data seen at the last selection event, used to tell a user
            // deselection from a deselection caused by new data.
            private int previousTag = 0;
            
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;  // nothing means nothing
                }
                
                // When the tag differs from previousTag, the table data was replaced since the
                // last event, and the table listener above has already counted all rows.
                int tag = songTableModel.getTag();
                
                // With rows selected, count and size cover only those rows, matching what the save
                // button would copy.
                if (songTable.getSelectedRowCount() > 0) {
                    statusBarSongCount(songTableModel.getData(songTable.getSelectedRows()));
                } else if (tag == previousTag) {
                    // Only a deselection on unchanged table data resets the count;
                    // deselections caused by a table refresh are skipped.
                    statusBarSongCount(songTableModel.getData(null));
                }
                
                previousTag = tag;
            }
        });
    }
    
    
    
    //
    // -- Song table updates -------------------------------------------------
    //
    private void updateSongTableFromArtistBrowser()
    {
        // Builds the song list from both lists: specific albums filtered by the selected artists,
        // or all songs of the selected artists, or every song; for example, artist A and albums X
        // and Y give the songs of X and Y with every song not by A removed.
        Object[] artistSelection = mainFrame.artistList.getSelectedValues();
        Object[] albumSelection = mainFrame.albumList.getSelectedValues();
        
        boolean artistAll = (mainFrame.artistList.isSelectedIndex(0) || (artistSelection.length == 0));
        boolean albumAll = (mainFrame.albumList.isSelectedIndex(0) || (albumSelection.length == 0));
        
        ISong[] songs = null;
        
        if (!albumAll) {
            // Load only songs in the selected album:
            // (also need to filter out songs not from a selected artist.)
            String[] albums = new String[albumSelection.length];
            
            for (int i = 0; i < albums.length; i++) {
                albums[i] = (String) albumSelection[i];
            }
            
            List songList = new ArrayList();
            
            for (int i = 0; i < albums.length; i++) {
                songList.addAll(Arrays.asList(musicDB.getSongsForAlbum(albums[i])));
            }
            
            if (!artistAll) {
                // Filter out songs by non-selected artists:
                Set artistSet = new HashSet(artistSelection.length);
                
                for (int k = 0; k < artistSelection.length; k++) {
                    // Selected names and song artists are both wrapped in DBMapKey built the same
                    // way, so the set lookup compares them on equal terms.
                    artistSet.add(new DBMapKey((String) artistSelection[k], true));
                }
                
                // Removing through the iterator is what allows entries to be dropped while the
                // list is being walked.
                for (Iterator it = songList.iterator(); it.hasNext(); ) {
                    ISong song = (ISong) it.next();
                    
                    if (!artistSet.contains(new DBMapKey(song.getArtist(), true))) {
                        it.remove();
                    }
                }
            }
            
            songs = (ISong[]) songList.toArray(new ISong[songList.size()]);
        
        } else if (!artistAll) {
            // Load songs for the selected artists only:
            String[] artists = new String[artistSelection.length];
            
            for (int i = 0; i < artists.length; i++) {
                artists[i] = (String) artistSelection[i];
            }
            
            List songList = new ArrayList();
            
            for (int i = 0; i < artists.length; i++) {
                songList.addAll(Arrays.asList(musicDB.getSongsForArtist(artists[i])));
            }
            
            songs = (ISong[]) songList.toArray(new ISong[songList.size()]);
        
        } else {
            // Load all songs:
            songs = musicDB.getSongs();
        }
        
        // Only this browser sorts with SongComparator; the playlist and podcast browsers pass null
        // and keep the order they built.
        songTableModel.setData(songs, new SongComparator());
        // Scrolls to the top so the new content starts in view.
        mainFrame.songTablePane.getViewport().setViewPosition(new Point(0, 0));
    }
    
    
    private void updateSongTableFromPlaylistBrowser()
    {
        // Only the lead selected playlist is shown, even if several are selected.
        IPlaylist playlist = (IPlaylist) mainFrame.playlistList.getSelectedValue();
        
        if (playlist == null) {
            // No playlist selected hands null to the model instead of an array.
            songTableModel.setData(null, null);
        } else {
            songTableModel.setData(musicDB.getSongsForPlaylist(playlist), null);
        }
        
        mainFrame.songTablePane.getViewport().setViewPosition(new Point(0, 0));
    }
    
    
    private void updateSongTableFromPodcastBrowser()
    {
        // Each selected podcast contributes its own block of episodes, in selection order.
        Object[] values = mainFrame.podcastList.getSelectedValues();
        
        if ((values == null) || (values.length == 0)) {
            songTableModel.setData(null, null);
            
        } else {
            List songList = new ArrayList();
            
            for (int i = 0; i < values.length; i++) {
                ISong[] episodes = musicDB.getSongsForPodcast((IPodcast) values[i]);
                // Sorted per podcast before appending, so episodes are newest first within each
                // podcast but podcasts are not mixed.
                Arrays.sort(episodes, podcastSongComparator);
                songList.addAll(Arrays.asList(episodes));
            }
            
            ISong[] songs = (ISong[]) songList.toArray(new ISong[songList.size()]);
            // Null comparator keeps the grouping built above.
            songTableModel.setData(songs, null);
            // Scrolling happens only when there is data; the empty case leaves the viewport alone.
            mainFrame.songTablePane.getViewport().setViewPosition(new Point(0, 0));
        }
    }
    
    
    
    //
    // -- Parsing and Copying ------------------------------------------------
    //
    private void parseDB()
    {
        // Any failure before or inside the final dispatcher block ends by closing the window
        // below; only a fully successful load returns early.
        try {
            // invokeLater, so the message appears while this thread keeps parsing.
            setStatusText(Messages.get("status.parsing"));
            
            // Callbacks run on this thread and add each parsed song and playlist to musicDB as
            // they arrive.
            parser.parse(new DBFileParser.Listener() {
                public void songParsed(ISong song) {
                    musicDB.addSong(song);
                }
                
                public void playlistParsed(IPlaylist playlist) {
                    musicDB.addPlaylist(playlist);
                }
                
                public void libraryNameParsed(String name) {
                    mainFrame.window.setTitle(Messages.get("app.title2", new Object[] {name}));
                }
            });
            
            // Playlists are sorted by title ignoring case before being shown.
            final IPlaylist[] playlists = musicDB.getPlaylists();
            Arrays.sort(playlists, new Comparator() {
                public int compare(Object o1, Object o2) {
                    IPlaylist p1 = (IPlaylist) o1;
                    IPlaylist p2 = (IPlaylist) o2;
                    return p1.getTitle().compareToIgnoreCase(p2.getTitle());
                }
            });
            
            final IPodcast[] podcasts = musicDB.getPodcasts();
            Arrays.sort(podcasts, new Comparator() {
                public int compare(Object o1, Object o2) {
                    IPodcast p1 = (IPodcast) o1;
                    IPodcast p2 = (IPodcast) o2;
                    return p1.getTitle().compareToIgnoreCase(p2.getTitle());
                }
            });
            
            // All model updates run together on the event thread, after parsing has finished
            // filling musicDB.
            boolean success = runInDispatcher(new Runnable() {
                public void run() {
                    artistListModel.loadData(null);
                    albumListModel.loadData(null);
                    
                    mainFrame.playlistList.setListData(playlists);
                    // Selecting index 0 only when the list is non-empty avoids selecting a row
                    // that does not exist.
                    if (playlists.length > 0)  mainFrame.playlistList.setSelectedIndex(0);
                    
                    mainFrame.podcastList.setListData(podcasts);
                    if (podcasts.length > 0)  mainFrame.podcastList.setSelectedIndex(0);
                    
                    // Listeners are added after the lists are filled and selected, so those
                    // initial selections trigger none of them; the explicit update then fills the
                    // song table once.
                    doPlumbing();
                    updateSongTableFromArtistBrowser();
                    
                    // Browser switching and saving are enabled here, after a successful load.
                    mainFrame.browserCombo.setEnabled(true);
                    mainFrame.saveButton.setEnabled(true);
                }
            });
            
            if (success) {
                return;
            }
            
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a kind of IOException, so it has to be caught first to get
            // its own message.
            PBUtilities.DB_LOGGER.log(Level.SEVERE, "Error parsing music database.", e);
            showErrorDialog("err.dbnotfound.title", "err.dbnotfound", null);
            
        } catch (DBFileFormatException e) {
            PBUtilities.DB_LOGGER.log(Level.SEVERE, "Error parsing music database.", e);
            showErrorDialog("err.parseerror.title", "err.parseerror", null);
            
        } catch (IOException e) {
            PBUtilities.DB_LOGGER.log(Level.SEVERE, "Error parsing music database.", e);
            showErrorDialog("err.parseerror.title", "err.parseerror", null);
        }
        
        // Reached after any error above or a failed event-thread block; the window is hidden and
        // disposed on the event thread.
        runInDispatcher(new Runnable() {
            public void run() {
                mainFrame.window.setVisible(false);
                mainFrame.window.dispose();
            }
        });
    }
    
    
    
    /**
     * Runs on the worker thread started by the save button; every UI step goes through the event
     * thread, and each early exit after locking unlocks the UI again.
     */
    private void saveSongs(final ISong[] songs, final File targetDir)
    {
        // Nothing to copy, so the UI is never locked.
        if ((songs == null) || (songs.length == 0)) {
            return;
        }
        
        // If locking failed, the save does not start.
        if (!lockUI(true)) {
            return;
        }
        
        // One-element array carries the creator out of the event-thread runnable, since the local
        // variable has to be final.
        final IFilenameCreator[] filenameCreator = new IFilenameCreator[1];
        Runnable runnable = new Runnable() {
            public void run() {
                // Read on the event thread because it inspects combo and list state; an unknown
                // index leaves the creator null.
                switch (mainFrame.browserCombo.getSelectedIndex()) {
                    case MainFrame.BROWSERINDEX_ARTISTS:
                        filenameCreator[0] = new ITunesFilenameCreator();
                        break;
                    
                    case MainFrame.BROWSERINDEX_PLAYLISTS:
                        IPlaylist playlist = (IPlaylist) mainFrame.playlistList.getSelectedValue();
                        filenameCreator[0] = new PlaylistFilenameCreator(playlist);
                        break;
                    
                    case MainFrame.BROWSERINDEX_PODCASTS:
                        filenameCreator[0] = new PodcastFilenameCreator(musicDB);
                        break;
                    
                    default:
                        // do nothing
                        break;
                }
            }
        };
        
        if (!runInDispatcher(runnable)) {
            lockUI(false);
            return;
        }
        
        // The creator depends on the browser visible when the save began, not on later changes,
        // because the UI is locked.
        final FileSaver saver = new FileSaver(songs, root, targetDir, filenameCreator[0]);
        // Disables the button before cancelling so only one cancel request is sent.
        final ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mainFrame.cancelButton.setEnabled(false);
                saver.cancel();
            }
        };
        
        if (!hookCancelButton(true, listener)) {
            lockUI(false);
            return;
        }
        
        final String originalStatus = getStatusText();
        // Bytes per bar step; for example, if statusTotalSize were 524288000 and the width 200,
        // one step is 2621440 bytes and 262144000 bytes copied sets the bar to 100.
        final long tickSize = statusTotalSize / MainFrame.PROGRESSBAR_WIDTH;
        
        int result = saver.saveSongs(new FileSaver.Listener() {
            // Called from the saving thread; a null file updates only the progress bar, not the
            // status text.
            public void statusUpdate(final File file, final long totalBytes) {
                if (file != null) {
                    setStatusText(Messages.get("status.copying", new Object[] {file.getName()}));
                }
                
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        mainFrame.progressBar.setValue((int) (totalBytes / tickSize));
                    }
                });
            }
        });
        
        // Only STATUS_ERROR shows a dialog. Other results end without one.
        if (result == FileSaver.STATUS_ERROR) {
            // The message key and detail come from the saver, so the error text depends on what
            // failed.
            showErrorDialog("err.saveerror.title", saver.getMessageKey(), saver.getMessageDetail());
        }
        
        // Bar reset is queued after any pending progress updates, so it ends at 0.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mainFrame.progressBar.setValue(0);
            }
        });
        
        // Restores the status captured before copying, then detaches cancel and unlocks, leaving
        // the UI as it was.
        setStatusText(originalStatus);
        hookCancelButton(false, listener);
        lockUI(false);
    }
    
    
    
    //
    // -- UI Helpers ---------------------------------------------------------
    //
    private void statusBarSongCount(ISong[] songs)
    {
        // Update the song size summary status:
        this.statusSongCount = Messages.get("status.songcount", new Object[] {new Integer(songs.length)});
        
        // Sums milliseconds and bytes over all songs; an empty array gives 0 songs, 0 minutes and
        // 0 MB.
        long rawLength = 0;
        long rawSize = 0;
        
        for (int i = 0; i < songs.length; i++) {
            rawLength += songs[i].getLength();
            rawSize += songs[i].getFileSize();
        }
        
        // Milliseconds to minutes; for example, 5400000 ms is 90 minutes, which is at least 60, so
        // it becomes 1.5 with type 3 (hours).
        float length = (rawLength / 60000F);
        int lengthType;
        
        // Below 60 minutes stays in minutes, below 1440 (one day) becomes hours, anything more
        // becomes days.
        if (length < 60) {
            lengthType = 1;  // minutes
        } else if (length < 1440) {
            length = (length / 60F);
            lengthType = 3;  // hours
        } else {
            length = (length / 1440F);
            lengthType = 5;  // days
        }
        
        String selectionLength = Messages.get("status.selectionlength", new Object[] {new Float(length)});
        // When the formatted length is exactly "1", the preceding index (0, 2 or 4) is passed
        // instead, giving the message a separate choice for that case.
        if (selectionLength.equals("1"))  lengthType--;
        
        this.statusTotalSize = rawSize;  // saved for progress bar
        // Bytes to megabytes by 1048576; for example, 3221225472 bytes is 3072 MB, which is at
        // least 1024, so it becomes 3.0 with type 1 (gigabytes).
        float size = (rawSize / 1048576F);
        int sizeType;
        
        if (size < 1024) {
            sizeType = 0;  // megabytes
        } else {
            size = (size / 1024F);
            sizeType = 1;  // gigabytes
        }
        
        this.statusSizeSummary = Messages.get("status.sizesummary", new Object[] {new Float(size), new Integer(sizeType)});
        
        Object[] arguments = new Object[] {statusSongCount, selectionLength, new Integer(lengthType), statusSizeSummary};
        // Combines count, length and size into one line and sets it asynchronously.
        setStatusText(Messages.get("status.selectionsummary", arguments));
    }
    
    
    /**
     * Blocks until the event thread has read the label; returns an empty string if that fails, so
     * a later restore simply blanks the status.
     */
    private String getStatusText()
    {
        final String[] text = new String[1];
        
        boolean success = runInDispatcher(new Runnable() {
            public void run() {
                text[0] = mainFrame.statusBar.getText();
            }
        });
        
        if (success) {
            return text[0];
        } else {
            return "";
        }
    }
    
    
    /**
     * Does not wait, so it can be called from any thread, including inside parser callbacks and
     * the save listener.
     */
    private void setStatusText(final String text)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mainFrame.statusBar.setText(text);
            }
        });
    }
    
    
    /**
     * Blocks the caller until the modal dialog is closed; the detail is the only format argument
     * and may be null.
     */
    private void showErrorDialog(final String titleKey, final String messageKey, final String detail)
    {
        runInDispatcher(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(mainFrame.window,
                        Messages.get(messageKey, new Object[] {detail}),
                        Messages.get(titleKey),
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }
    
    
    /**
     * Sets every listed component to the opposite of locked; returns false if the event-thread
     * call failed.
     */
    private boolean lockUI(final boolean locked)
    {
        return runInDispatcher(new Runnable() {
            public void run() {
                for (Iterator it = uiLockList.iterator(); it.hasNext(); ) {
                    ((JComponent) it.next()).setEnabled(!locked);
                }
            }
        });
    }
    
    
    /**
     * Attaching enables the button after the listener is added; detaching disables it first so no
     * click reaches a listener being removed.
     */
    private boolean hookCancelButton(final boolean attach, final ActionListener listener)
    {
        return runInDispatcher(new Runnable() {
            public void run() {
                if (attach) {
                    mainFrame.cancelButton.addActionListener(listener);
                    mainFrame.cancelButton.setEnabled(true);
                } else {
                    mainFrame.cancelButton.setEnabled(false);
                    mainFrame.cancelButton.removeActionListener(listener);
                }
            }
        });
    }
    
    
    /**
     * Runs the task on the event thread and waits; exceptions from the task and interruption are
     * logged and reported as false, but it must not be called from the event thread itself, where
     * invokeAndWait throws an Error that is not caught here.
     */
    private static boolean runInDispatcher(Runnable runnable)
    {
        try {
            SwingUtilities.invokeAndWait(runnable);
            return true;
            
        } catch (InvocationTargetException e) {
            PBUtilities.UI_LOGGER.log(Level.WARNING, "runInDispatcher() failed.", e);
            return false;
        
        } catch (InterruptedException e) {
            PBUtilities.UI_LOGGER.log(Level.WARNING, "runInDispatcher() failed.", e);
            return false;
        }
    }
}
