/*
 * Starts the Swing main window on the stub iPod and drives it as a user would, by finding
 * components in the window tree and acting on them on the event dispatch thread. Helpers run code
 * on that thread and return its result, or poll until a condition holds. Lists are found by their
 * titled border, buttons by their text, and the song table and status label by their position. The
 * tests cover browsing, the status summary, saving, the about dialog, startup failures and the all
 * row of the selection model, and every window is disposed after each test.
 */
package cx.dietrich.podsblitz.ui.swing;

import static org.junit.Assert.*;

import cx.dietrich.podsblitz.Messages;
import cx.dietrich.podsblitz.Stub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Drives the main window on the stand-in iPod as a user would. */
public class ApplicationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * Set by start to the first showing frame; the helpers that locate components search from it.
     */
    private Frame frame;

    @After
    public void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    /**
     * Runs the callable on the event thread and waits. The list carries the result out of the
     * lambda, and a checked exception is wrapped unchecked, which invokeAndWait then reports as an
     * InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> callable) throws Exception {
        final List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(callable.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get(0);
    }

    /**
     * Polls up to 200 times at 50 ms intervals, about ten seconds in all, and returns the first
     * value that is neither null nor Boolean.FALSE. That lets it wait for a component and for a
     * boolean condition alike.
     */
    private static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = onEdt(found);
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component child : root.getComponents()) {
            // CellRendererPane holds the components that lists and tables paint their cells with;
            // without this skip their labels would be found as extra JLabels.
            if (child instanceof CellRendererPane) continue;
            if (type.isInstance(child)) result.add(type.cast(child));
            // Recurses into every container, so results come in depth-first order of the component
            // tree.
            if (child instanceof Container) result.addAll(find((Container) child, type));
        }
        return result;
    }

    /** Waits for a shown window that holds a component of the type. */
    private static <T> T shown(Class<T> type) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && !find(window, type).isEmpty()) return find(window, type).get(0);
            }
            return null;
        });
    }

    private void start(File root) throws Exception {
        // The frame is looked up once, right after init returns; frame stays null if no frame is
        // showing by then.
        new Application(root).init();
        frame = onEdt(() -> {
            for (Frame f : Frame.getFrames()) if (f.isShowing()) return f;
            return null;
        });
    }

    private JList list(String titleKey) {
        for (JScrollPane pane : find(frame, JScrollPane.class)) {
            if (pane.getBorder() instanceof TitledBorder
                && ((TitledBorder) pane.getBorder()).getTitle().equals(Messages.get(titleKey))) {
                // The list is the viewport view of the scroll pane whose titled border shows the
                // localised text of the key.
                return (JList) pane.getViewport().getView();
            }
        }
        throw new AssertionError(titleKey);
    }

    private AbstractButton button(String textKey) {
        for (AbstractButton button : find(frame, AbstractButton.class)) {
            if (Messages.get(textKey).equals(button.getText())) return button;
        }
        throw new AssertionError(textKey);
    }

    private List<String> titles() throws Exception {
        return onEdt(() -> {
            JTable table = find(frame, JTable.class).get(0);
            List<String> result = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) result.add((String) table.getValueAt(row, 0));
            return result;
        });
    }

    private String status() throws Exception {
        return onEdt(() -> {
            List<JLabel> labels = find(frame, JLabel.class);
            // The status text is taken from the last label in depth-first order.
            return labels.get(labels.size() - 1).getText();
        });
    }

    private void choose(int browser) throws Exception {
        onEdt(() -> {
            // The first combo box chooses the browser by the MainFrame index constants.
            find(frame, JComboBox.class).get(0).setSelectedIndex(browser);
            return null;
        });
    }

    private void select(JList list, int index) throws Exception {
        onEdt(() -> {
            list.setSelectedIndex(index);
            return null;
        });
    }

    /** Waits for a message dialog, checks its text and closes it with OK. */
    private static void closeMessage(String expected) throws Exception {
        JOptionPane pane = shown(JOptionPane.class);
        assertEquals(expected, pane.getMessage());
        onEdt(() -> {
            // Setting the value does what a click on OK does: the option pane's dialog closes, and
            // whatever showed it continues.
            pane.setValue(JOptionPane.OK_OPTION);
            return null;
        });
    }

    @Test
    public void browsesByArtistAndAlbum() throws Exception {
        start(Stub.ROOT);
        // At start the table lists all eight library songs, with the blank title last.
        assertEquals(List.of("Glass Harbour", "Northern Line", "Summer Rain", "Blue Hour", "Harbour Lights",
            "Salt Wind", "Paper Moons", ""), titles());

        JList artists = list("browser.artists");
        JList albums = list("browser.albums");
        assertEquals("The Lanterns", artists.getModel().getElementAt(3));
        select(artists, 3);
        // The album list holds three entries, though MusicDBTest finds two albums for this artist;
        // index 1 is Night Ferry.
        assertEquals(3, albums.getModel().getSize());
        assertEquals(List.of("Harbour Lights", "Salt Wind", "Paper Moons"), titles());

        select(albums, 1);
        assertEquals("Night Ferry", albums.getSelectedValue());
        assertEquals(List.of("Harbour Lights", "Salt Wind"), titles());
    }

    @Test
    public void browsesPlaylistsInListOrder() throws Exception {
        start(Stub.ROOT);
        choose(MainFrame.BROWSERINDEX_PLAYLISTS);
        JList playlists = list("browser.playlists");
        assertEquals("Favourites", playlists.getModel().getElementAt(0).toString());
        // Favourites is first and already selected, and its songs appear in playlist order; Road
        // Trip at index 1 also keeps its own order.
        assertEquals(List.of("Glass Harbour", "Salt Wind"), titles());

        select(playlists, 1);
        assertEquals(List.of("Northern Line", "Harbour Lights", "Blue Hour"), titles());
    }

    @Test
    public void browsesPodcastsNewestFirst() throws Exception {
        start(Stub.ROOT);
        choose(MainFrame.BROWSERINDEX_PODCASTS);
        assertEquals("Harbour Radio", list("browser.podcasts").getSelectedValue().toString());
        // Harbour Radio is selected at once, and its episodes are listed newest first: Storms
        // before Tides.
        assertEquals(List.of("Storms", "Tides"), titles());
    }

    @Test
    public void statusSumsShownOrSelectedSongs() throws Exception {
        start(Stub.ROOT);
        // Totals cover the eight shown songs, with minutes and megabytes rounded in the text; once
        // rows 3 and 4 are selected, only those two count.
        assertEquals("8 songs, 29.7 minutes, 0.03 MB", status());

        onEdt(() -> {
            find(frame, JTable.class).get(0).setRowSelectionInterval(3, 4);
            return null;
        });
        assertEquals("2 songs, 10.3 minutes, 0.01 MB", status());

        choose(MainFrame.BROWSERINDEX_PODCASTS);
        // After the switch to podcasts, the two Harbour Radio episodes shown are summed.
        assertEquals("2 songs, 52 minutes, 0.01 MB", status());
    }

    @Test
    public void savesTheShownSongs() throws Exception {
        start(Stub.ROOT);
        File target = tmp.getRoot();
        AbstractButton save = button("button.save");
        // invokeLater leaves the test thread free to drive the chooser; invokeAndWait would wait
        // for doClick, which would not return while a modal dialog is open.
        SwingUtilities.invokeLater(save::doClick);

        JFileChooser chooser = shown(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFile(target);
            chooser.approveSelection();
            return null;
        });

        // The test waits until all eight files exist and the Save button is enabled again, and
        // only then compares one copy with its source.
        waitFor(() -> Files.walk(target.toPath()).filter(Files::isRegularFile).count() == 8);
        waitFor(save::isEnabled);
        assertArrayEquals(Files.readAllBytes(new File(Stub.ROOT, "iPod_Control/Music/F00/BKJD.mp3").toPath()),
            Files.readAllBytes(new File(target, "The Lanterns/Night Ferry/01 Harbour Lights.mp3").toPath()));
    }

    @Test
    public void aboutShowsItsDialog() throws Exception {
        start(Stub.ROOT);
        SwingUtilities.invokeLater(button("button.about")::doClick);
        closeMessage(Messages.get("app.aboutmessage"));
    }

    @Test
    public void missingOrDamagedDatabaseShowsErrorAndCloses() throws Exception {
        File damaged = tmp.newFolder();
        File db = new File(damaged, "iPod_Control/iTunes/iTunesDB");
        db.getParentFile().mkdirs();
        // Text that is not a database triggers the parse error, while the fresh empty folder has
        // no database at all.
        Files.write(db.toPath(), "not a database".getBytes("US-ASCII"));

        String[][] cases = {
            {tmp.newFolder().getPath(), "err.dbnotfound"},
            {damaged.getPath(), "err.parseerror"},
        };
        for (String[] c : cases) {
            // init runs on its own thread because it waits on the error dialog. The test closes
            // the dialog, then expects the thread to end and no frame to remain displayable.
            Thread app = new Thread(() -> new Application(new File(c[0])).init());
            app.start();
            // The expected text is the key's message filled in with a null argument.
            closeMessage(Messages.get(c[1], new Object[] {null}));
            app.join(10000);
            assertFalse(app.isAlive());
            assertFalse(onEdt(() -> {
                for (Frame f : Frame.getFrames()) if (f.isDisplayable()) return true;
                return false;
            }));
        }
    }

    @Test
    public void allRowIsExclusive() {
        // Index 0 behaves as an all row. Although the mode is SINGLE_SELECTION, 2, 3 and 5 stay
        // selected together. Selecting 0 clears the other indexes, and selecting another index
        // clears 0.
        ListSelectionModel model = new PBListSelectionModel();
        model.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        model.setSelectionInterval(2, 3);
        model.addSelectionInterval(5, 5);
        assertTrue(model.isSelectedIndex(2) && model.isSelectedIndex(3) && model.isSelectedIndex(5));

        model.addSelectionInterval(0, 0);
        assertTrue(model.isSelectedIndex(0));
        assertEquals(0, model.getMaxSelectionIndex());

        model.addSelectionInterval(4, 4);
        assertFalse(model.isSelectedIndex(0));
        assertTrue(model.isSelectedIndex(4));

        // A range that reaches 0 collapses to 0 alone.
        model.setSelectionInterval(3, 0);
        assertEquals(0, model.getMaxSelectionIndex());
        assertTrue(model.isSelectedIndex(0));
    }
}
