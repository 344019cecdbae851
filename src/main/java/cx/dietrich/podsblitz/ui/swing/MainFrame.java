/*
 * Builds the application's main Swing window in two steps that must run in order. create() picks a
 * look and feel and lays out three bands: a top toolbar with about, save and cancel buttons and a
 * browser combo box; a vertical split of a card-based browser panel over a song table; and a
 * bottom status label with a progress bar. show() then sets column renderers and widths on the
 * song table, sizes and centers the frame, and makes it visible. Components are kept in
 * package-visible fields for use after construction; save, cancel and the combo start disabled.
 */
package cx.dietrich.podsblitz.ui.swing;

import cx.dietrich.podsblitz.Messages;
import cx.dietrich.podsblitz.PBUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

final class MainFrame
{
        /**
         * Index positions in the combo's item array; createBrowsers also uses the item at each
         * index as a CardLayout card name, so each index must stay below the array size of 3.
         */
        final static int BROWSERINDEX_ARTISTS = 0;
        final static int BROWSERINDEX_PLAYLISTS = 1;
        final static int BROWSERINDEX_PODCASTS = 2;

    final static int DEFAULT_BORDER = 2;
    final static int DEFAULT_STRUT = 5;

    /**
     * Pixel widths used to cap the combo and progress bar so BoxLayout does not stretch them
     * across the toolbar.
     */
    final static int BROWSERCOMBO_WIDTH = 150;
    final static int PROGRESSBAR_WIDTH = 200;

    final static int WINDOW_WIDTH = 800;
    final static int WINDOW_HEIGHT = 600;
    
    JFrame window;
    JButton aboutButton;
    JButton saveButton;
    JButton cancelButton;
    /**
     * Its item strings double as the keys of the browser cards, so showing a card means passing
     * the selected item's text to the CardLayout.
     */
    JComboBox browserCombo;
    JPanel browserPane;
    JPanel artistBrowser;
    JList artistList;
    JList albumList;
    JList playlistList;
    JList podcastList;
    JTable songTable;
    JScrollPane artistListPane;
    JScrollPane albumListPane;
    JScrollPane playlistListPane;
    JScrollPane podcastListPane;
    JScrollPane songTablePane;
    JLabel statusBar;
    JProgressBar progressBar;
    
    /** Creates a new GUI. You must call {@link #show()} in order to show the
     *  GUI.
     */
    void create()
    {
        // Check OS for the proper look and feel.
        final String OS = System.getProperty("os.name");
        try
        {
            // Only names starting with Windows or Mac OS get the native look and feel; any
            // exception here is ignored and the current look and feel stays.
            if (OS.startsWith("Windows") || OS.startsWith("Mac OS"))
                UIManager.setLookAndFeel(
                        UIManager.getSystemLookAndFeelClassName());
            else
                UIManager.setLookAndFeel(
                        UIManager.getCrossPlatformLookAndFeelClassName());
        }
        catch (Exception e)
        {
            // Unknown OS or other error. Just ignore it.
        }

        // Must run before the JFrame is built, because the decoration setting only affects frames
        // created afterwards.
        JFrame.setDefaultLookAndFeelDecorated(true);
        window = new JFrame();
        JPanel p = new JPanel(new BorderLayout());
        window.setContentPane(p);
        {
            JPanel p2 = new JPanel();
            p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
            p2.setBorder(BorderFactory.createEmptyBorder(DEFAULT_BORDER,
                    0, DEFAULT_BORDER, 0));

            aboutButton = new JButton(Messages.get("button.about"));
            aboutButton.setFocusable(false);
            p2.add(aboutButton);

            p2.add(Box.createHorizontalStrut(3*DEFAULT_STRUT));

            {
                JLabel l = new JLabel(Messages.get("browsercombo.label"));
                p2.add(l);

                // Sized 3 to hold one entry per BROWSERINDEX constant.
                String[] items = new String[3];
                items[BROWSERINDEX_ARTISTS] = Messages.get("browsercombo.artist");
                items[BROWSERINDEX_PLAYLISTS] = Messages.get("browsercombo.playlists");
                items[BROWSERINDEX_PODCASTS] = Messages.get("browsercombo.podcasts");
                
                browserCombo = new JComboBox(items);
                browserCombo.setEnabled(false);
                // Keeps the current height but fixes the width at 150 for both maximum and
                // preferred size, so the glue rather than the combo absorbs spare space.
                browserCombo.setMaximumSize(new Dimension(BROWSERCOMBO_WIDTH,
                        browserCombo.getMaximumSize().height));
                browserCombo.setPreferredSize(new Dimension(BROWSERCOMBO_WIDTH,
                        browserCombo.getPreferredSize().height));

                p2.add(browserCombo);
            }
            
            // Glue takes all free width, pushing save and cancel to the right edge.
            p2.add(Box.createHorizontalGlue());
            
            saveButton = new JButton(Messages.get("button.save"));
            saveButton.setEnabled(false);
            p2.add(saveButton);

            cancelButton = new JButton(Messages.get("button.cancel"));
            cancelButton.setEnabled(false);
            p2.add(Box.createHorizontalStrut(DEFAULT_STRUT));
            p2.add(cancelButton);

            p.add(p2, BorderLayout.PAGE_START);
        }
        
        {
            // createBrowsers reads browserCombo's items as card names, so the combo must already
            // exist when this runs.
            browserPane = createBrowsers();

            {
                songTable = new JTable();

                try
                {
                    // The cast fails if the look and feel supplies a header renderer of another
                    // class; the failure is only logged and headers keep their default alignment.
                    DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer)
                            songTable.getTableHeader().getDefaultRenderer();
                    dtcr.setHorizontalAlignment(SwingConstants.LEFT);
                }
                catch (ClassCastException cce)
                {
                    PBUtilities.UI_LOGGER.log(Level.INFO,
                            "Error modifying table header renderers.", cce);
                }
                
                
                // With no horizontal scrollbar, the columns are squeezed to fit the visible width.
                songTablePane = new JScrollPane(songTable,
                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            }
            
            JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                    true, browserPane, songTablePane);
            p.add(sp, BorderLayout.CENTER);
        }

        {
            JPanel p2 = new JPanel();
            p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));

            // A single space rather than empty text gives the label a line's height, so the bar
            // does not collapse while no status is shown.
            statusBar = new JLabel(" ");
            statusBar.setBorder(BorderFactory.createEmptyBorder(0, DEFAULT_BORDER, 0, 0));
            p2.add(statusBar);

            // The maximum value equals the capped pixel width, 200.
            progressBar = new JProgressBar(0, PROGRESSBAR_WIDTH);
            progressBar.setMaximumSize(new Dimension(PROGRESSBAR_WIDTH, 
                    progressBar.getMaximumSize().height));
            p2.add(Box.createHorizontalGlue());
            p2.add(progressBar);
            
            p2.setBorder(BorderFactory.createEmptyBorder(DEFAULT_BORDER, 0, 0, 0));
            p.add(p2, BorderLayout.PAGE_END);
        }
    }

    /** Builds the song browser area. */
    private JPanel createBrowsers()
    {
        // Each card is added under the combo item text at the matching index.
        JPanel browserPanel = new JPanel(new CardLayout());

        // One row, two columns: artists and albums each get half the width.
        artistBrowser = new JPanel(new GridLayout(1, 2));
        
        artistList = new JList();
        artistListPane = new JScrollPane(artistList);
        {
            Border b = BorderFactory.createEmptyBorder();
            b = BorderFactory.createTitledBorder(b,
                    Messages.get("browser.artists"),
                    TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION);
            artistListPane.setBorder(b);
        }
        artistBrowser.add(artistListPane);

        albumList = new JList();
        albumListPane = new JScrollPane(albumList);
        {
            Border b = BorderFactory.createEmptyBorder();
            b = BorderFactory.createTitledBorder(b,
                    Messages.get("browser.albums"),
                    TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION);
            albumListPane.setBorder(b);
        }
        artistBrowser.add(albumListPane);

        browserPanel.add(artistBrowser, browserCombo.getItemAt(BROWSERINDEX_ARTISTS));
        
        playlistList = new JList();
        // Only the playlist list is limited to one selection; the others keep the JList default.
        playlistList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        playlistListPane = new JScrollPane(playlistList);
        {
            Border b = BorderFactory.createEmptyBorder();
            b = BorderFactory.createTitledBorder(b,
                    Messages.get("browser.playlists"),
                    TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION);
            playlistListPane.setBorder(b);
        }
        browserPanel.add(playlistListPane, browserCombo.getItemAt(BROWSERINDEX_PLAYLISTS));

        podcastList = new JList();
        podcastListPane = new JScrollPane(podcastList);
        {
            Border b = BorderFactory.createEmptyBorder();
            b = BorderFactory.createTitledBorder(b,
                    Messages.get("browser.podcasts"),
                    TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION);
            podcastListPane.setBorder(b);
        }
        browserPanel.add(podcastListPane, browserCombo.getItemAt(BROWSERINDEX_PODCASTS));
        
        return browserPanel;
    }

    /** Displays the GUI.
     */
    void show()
    {
        window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // pack lays out the components first; setSize then overrides the packed size with 800 by
        // 600.
        window.pack();
        
        window.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        // Passing null centers the window on the screen.
        window.setLocationRelativeTo(null);

        // Uses the preferred size computed after packing so the split divider cannot shrink the
        // artist browser below it.
        artistBrowser.setMinimumSize(artistBrowser.getPreferredSize());

        // Set renderer to right align the length column.
        DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();
        dtcr.setHorizontalAlignment(SwingConstants.RIGHT);
        // Column 1 is the length column; the table must already have a model with at least four
        // columns here, or getColumn throws.
        songTable.getColumnModel().getColumn(1).setCellRenderer(dtcr);

        // Set column widths.
        final int ttw = songTable.getWidth();
        songTable.getColumnModel().getColumn(0).setPreferredWidth((int)(ttw * 0.35));
        songTable.getColumnModel().getColumn(1).setPreferredWidth((int)(ttw * 0.1));
        songTable.getColumnModel().getColumn(2).setPreferredWidth((int)(ttw * 0.25));
        songTable.getColumnModel().getColumn(3).setPreferredWidth((int)(ttw * 0.3));

        // Made visible last, after sizing and column setup are done.
        window.setVisible(true);
    }
}
