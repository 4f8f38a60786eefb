/*
 * Drives the launcher end to end from tests. setUp builds a fresh run folder under target/it and
 * copies stubs/data into it. It then picks a free port, sets user.home and waystone.server, and
 * starts the test server process on that data. The static fields keep this state for the other
 * helpers and the test classes. The wait and lookup helpers read Swing state on the event thread,
 * field reaches private members by reflection, and fakeBrowser records what the launcher asks the
 * desktop to open.
 */
package com.gartavia.launcher.it;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.gartavia.launcher.WaystoneApp;

/**
 * Runs the launcher as a user does: a copy of the sample data served by the
 * stand-in server, a home folder of its own, and WaystoneApp.main.
 */
final class Harness {

    static Path home;
    static Path data;
    static String server;
    private static int port;
    private static Process serverProcess;

    private Harness() {
    }

    /** Before the launcher's classes load: a new home, a copy of the sample data, and the server on it. */
    static void setUp(boolean publishLauncher) throws Exception {
        Path root = Files.createTempDirectory(Files.createDirectories(Paths.get("target/it")), "run").toAbsolutePath();
        home = Files.createDirectories(root.resolve("home"));
        data = root.resolve("data");
        copy(Paths.get("stubs", "data"), data);
        // Passing false removes launcher/latest.json from the data the server is given.
        if (!publishLauncher) {
            Files.delete(data.resolve("launcher/latest.json"));
        }
        // Binding port 0 gets a free port from the OS; the socket is closed at once so the server
        // process can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = "http://localhost:" + port + "/";
        // Set before the launcher's classes load, since LauncherConfig and WaystoneApi read them
        // into static finals.
        System.setProperty("user.home", home.toString());
        System.setProperty("waystone.server", server);
        startServer();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> serverProcess.destroy()));
    }

    static void startServer() throws Exception {
        // Runs the server from its source file on this JVM's java; its output goes to server.log
        // next to the data folder.
        serverProcess = new ProcessBuilder(java(), "stubs/WaystoneServer.java", data.toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(data.resolveSibling("server.log").toFile()).start();
        // The server counts as ready once a TCP connect to the port succeeds, polled for up to 60
        // seconds.
        waitFor("the stand-in server", 60, () -> {
            try (Socket ignored = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    static void stopServer() throws InterruptedException {
        // waitFor makes sure the process has ended, so the launcher afterwards meets refused
        // connections.
        serverProcess.destroy();
        serverProcess.waitFor();
    }

    static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Closes any open launcher window and starts the launcher as its main does. */
    static WaystoneApp launch() throws Exception {
        // Disposing earlier frames first keeps window from returning a window left over from an
        // earlier launch.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                f.dispose();
            }
        });
        WaystoneApp.main(new String[0]);
        return window();
    }

    /** The launcher's window, once it shows. */
    static WaystoneApp window() throws Exception {
        WaystoneApp[] app = new WaystoneApp[1];
        waitFor("the window", 20, () -> {
            for (Frame f : Frame.getFrames()) {
                // The last showing WaystoneApp in getFrames order is kept; the one-element array
                // lets the lambda set it.
                if (f instanceof WaystoneApp && f.isShowing()) {
                    app[0] = (WaystoneApp) f;
                }
            }
            return app[0] != null;
        });
        return app[0];
    }

    /** Waits, checking on the event thread, until the condition holds. */
    static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // seconds * 1000L is computed in long. The condition runs on the event thread, so this
        // must not be called from that thread, where invokeAndWait throws; an exception from the
        // condition counts as not yet.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            boolean[] ok = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ok[0] = condition.call();
                } catch (Exception e) {
                    ok[0] = false;
                }
            });
            if (ok[0]) {
                return;
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionError, which awaitStatus in WaystoneAppIT catches.
        fail("Gave up waiting for " + what);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses. The
        // cast to T is unchecked, so a wrong type fails where the caller uses the result.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        // Depth first, in component order; the root itself is never included.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                out.add(type.cast(c));
            }
            if (c instanceof Container) {
                out.addAll(find((Container) c, type));
            }
        }
        return out;
    }

    static AbstractButton button(Container root, String text) {
        for (AbstractButton b : find(root, AbstractButton.class)) {
            // Matches the visible text or the tooltip, so buttons with only an icon can be found;
            // the first match in find order wins.
            if (text.equals(b.getText()) || text.equals(b.getToolTipText())) {
                return b;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /** A showing dialog with this title. */
    static JDialog dialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        waitFor("the dialog " + title, 20, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    found[0] = (JDialog) w;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A click, as the mouse makes it, at (x, y) on c. */
    static void click(Component c, int x, int y) throws Exception {
        // Only a MOUSE_CLICKED event is sent, with button 1 and a click count of 1 and no press or
        // release, so only mouseClicked listeners react.
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * A stand-in browser, registered through the XDG folders that the build
     * points the tests at, that notes each address it is asked to open. The
     * JDK offers BROWSE only where GVfs serves http, so it is enabled here.
     */
    static Path fakeBrowser() throws Exception {
        Path opened = home.resolve("opened.txt");
        Path apps = Files.createDirectories(Paths.get(System.getenv("XDG_DATA_HOME"), "applications"));
        // The entry's command appends its first argument, the address or folder, as one line to
        // opened.
        Files.write(apps.resolve("waystone-test-browser.desktop"), ("[Desktop Entry]\nType=Application\n"
                + "Name=Test browser\nExec=sh -c 'echo \"$1\" >> " + opened + "' sh %u\n"
                + "MimeType=x-scheme-handler/https;inode/directory;\n").getBytes(StandardCharsets.UTF_8));
        Path config = Files.createDirectories(Paths.get(System.getenv("XDG_CONFIG_HOME")));
        Files.write(config.resolve("mimeapps.list"), ("[Default Applications]\n"
                + "x-scheme-handler/https=waystone-test-browser.desktop\n"
                + "inode/directory=waystone-test-browser.desktop\n").getBytes(StandardCharsets.UTF_8));
        // getDesktop first creates the desktop peer, so its static list of supported actions
        // exists before reflection changes it; this works only with the X11 peer class.
        Desktop.getDesktop();
        Field actions = Class.forName("sun.awt.X11.XDesktopPeer").getDeclaredField("supportedActions");
        actions.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Desktop.Action> supported = (List<Desktop.Action>) actions.get(null);
        if (!supported.contains(Desktop.Action.BROWSE)) {
            supported.add(Desktop.Action.BROWSE);
        }
        return opened;
    }

    static List<String> lines(Path file) throws IOException {
        // A missing file reads as no lines, so callers can count lines before the first address is
        // recorded.
        return Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8)
                : Collections.<String>emptyList();
    }

    static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse order puts each child before its parent, so every directory is empty
                // when it is deleted.
                for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            // walk lists a directory before its contents, so each folder exists before its files
            // are copied; Files.copy fails if a target already exists.
            for (Path p : walk.collect(Collectors.toList())) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest);
                }
            }
        }
    }
}
