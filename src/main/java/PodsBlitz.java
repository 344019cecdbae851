/*
 * Starts the application by choosing the iPod root directory and handing it to the Swing
 * application. The root comes from a --root= argument, or else from searching upward from the
 * working directory for the iTunes database file. Logging settings are read from a classpath
 * resource before the UI starts.
 */
import cx.dietrich.podsblitz.PBUtilities;
import cx.dietrich.podsblitz.ui.swing.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

public final class PodsBlitz {
    
    public static void main(String[] args) {
        
        File root = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--root=")) {
                // The prefix "--root=" is seven characters long, so the rest is the path. If the
                // option repeats, the last one wins.
                root = new File(args[i].substring(7));
            }
        }
        
        if (root == null) {
            // walk up from the working directory until an iPod database is found
            File testDir = new File(System.getProperty("user.dir"));
            File testFile = new File(testDir, PBUtilities.DATABASE_PATH);
            while ( !testFile.isFile() && testDir.getParentFile() != null ) {
                testDir  = testDir.getParentFile();
                testFile = new File(testDir, PBUtilities.DATABASE_PATH);
            }
            // If no ancestor holds the database, the loop stops at the filesystem root, and that
            // directory is used.
            root = testDir;
        }
        
        InputStream in = ClassLoader.getSystemResourceAsStream(
            "cx/dietrich/podsblitz/logging.properties");
        if (in != null) {
            try {
                LogManager.getLogManager().readConfiguration(in);
                in.close();
            } catch (IOException e) {
                System.err.println("Error loading logging configuration: "
                    + e.getMessage());
            }
        } else {
            System.err.println("No logging configuration found.");
        }

        new Application(root).init();
    }
}
