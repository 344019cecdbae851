/*
 * Starts the program through main with the stub iPod as root, then checks that exactly one window
 * is showing and that its title is the app.title2 text filled in with the stub library's name.
 */
import static org.junit.Assert.*;

import cx.dietrich.podsblitz.Messages;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class PodsBlitzTest {

    @Test(timeout = 20000)
    public void startOpensTheWindowOnTheGivenRoot() throws Exception {
        PodsBlitz.main(new String[] {"--root=stubs/ipod"});

        final List<Frame> shown = new ArrayList<>();
        // Frames are read on the event thread through invokeAndWait, so events that main has
        // already queued run before the check.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) if (frame.isShowing()) shown.add(frame);
        });
        assertEquals(1, shown.size());
        assertEquals(Messages.get("app.title2", new Object[] {"Stand-in iPod"}), shown.get(0).getTitle());
        // The window is disposed at the end of the test.
        SwingUtilities.invokeAndWait(shown.get(0)::dispose);
    }
}
