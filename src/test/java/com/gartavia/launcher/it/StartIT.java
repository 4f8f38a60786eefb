/*
 * Checks the startup log and the early error dialog. An uncaught exception thrown before the
 * window shows must produce a dialog naming the log file. The window must still come up
 * afterwards, and the log must hold the start line, the Java version, the OS and the error.
 */
package com.gartavia.launcher.it;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.gartavia.launcher.WaystoneApp;

public class StartIT {

    @Test
    public void startLogsTheMachineAndAnEarlyErrorShowsTheDialogNamingTheLog() throws Exception {
        Harness.setUp(false);
        Path log = Harness.home.resolve(".waystone/cache/waystone.log");
        // Hold the event thread so that the error comes before the window shows.
        CountDownLatch hold = new CountDownLatch(1);
        // Queued before main, this task blocks the event thread until the latch opens, so the
        // launcher's own event-thread work waits behind it.
        SwingUtilities.invokeLater(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        WaystoneApp.main(new String[0]);
        // Thrown on a thread of its own, the exception goes uncaught, which the test expects the
        // launcher to report in a dialog.
        new Thread(() -> {
            throw new IllegalStateException("no fonts");
        }).start();
        // The event thread is held, so look for the dialog from here.
        while (Window.getWindows().length == 0) {
            Thread.sleep(50);
        }
        // Releasing the event thread lets the dialog and the launcher's queued work go ahead.
        hold.countDown();

        JDialog dialog = Harness.dialog("Waystone");
        String message = (String) Harness.find(dialog, JOptionPane.class).get(0).getMessage();
        assertTrue(message, message.contains("no fonts"));
        assertTrue(message, message.contains(log.toString()));
        SwingUtilities.invokeAndWait(() -> Harness.button(dialog, "OK").doClick());

        // The main window must still show after the error has been acknowledged.
        Harness.window();
        String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Waystone 1.0.0 starting"));
        assertTrue(text, text.contains("Java " + System.getProperty("java.version")));
        assertTrue(text, text.contains(System.getProperty("os.name") + " " + System.getProperty("os.version")));
        assertTrue(text, text.contains("no fonts"));
    }
}
