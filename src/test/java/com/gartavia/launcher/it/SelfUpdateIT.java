/*
 * Runs the launcher in a child JVM with a newer launcher published, answers Yes to the update
 * question, and checks that the installer is downloaded and started. main is the child's entry
 * point; the test starts it with the test class path and the home and server that Harness.setUp
 * chose.
 */
package com.gartavia.launcher.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.gartavia.launcher.WaystoneApp;

public class SelfUpdateIT {

    /** The launcher, run from its jar in a JVM of its own, and a user who answers Yes to the update. */
    public static void main(String[] args) throws Exception {
        WaystoneApp.main(args);
        JDialog question = Harness.dialog("Waystone update");
        // The question's text is printed so that the parent can read it from launcher.out.
        System.out.println(Harness.find(question, JOptionPane.class).get(0).getMessage());
        SwingUtilities.invokeAndWait(() -> Harness.button(question, "Yes").doClick());
    }

    @Test
    public void yesDownloadsAndStartsTheInstallerThenExits() throws Exception {
        Harness.setUp(true);
        Path out = Harness.home.resolve("launcher.out");
        Process launcher = new ProcessBuilder(Harness.java(), "-Duser.home=" + Harness.home,
                "-Dwaystone.server=" + Harness.server, "-cp", System.getProperty("java.class.path"),
                SelfUpdateIT.class.getName())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, launcher.exitValue());
        // The file name comes from the last segment of the published download URL.
        assertTrue(Files.isRegularFile(Harness.home.resolve(".waystone/cache/client.jar")));
        // The installer was started with inheritIO, so its output reaches the same launcher.out
        // file even after the launcher has exited.
        Harness.waitFor("the installer", 20, () -> text(out).contains("Game client stand-in started"));
        assertTrue(text(out), text(out).contains("Waystone 1.0.1 is available. Update now?"));
    }

    private static String text(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
