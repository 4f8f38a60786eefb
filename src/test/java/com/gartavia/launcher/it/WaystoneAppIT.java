/*
 * Exercises the main window against one test server shared by the whole class. @BeforeClass starts
 * it once and installs the recording browser. @Before removes the install folder and the
 * remembered world, so every test begins as a first run. Tests read the window's private fields by
 * name through Harness.field and wait on the status label. A test that edits the served data
 * restores it in a finally block.
 */
package com.gartavia.launcher.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.gartavia.launcher.WaystoneApp;

/** The window's jobs, run against the stand-in server and its sample data. */
public class WaystoneAppIT {

    /**
     * Status prefix for an online world with 12 players; the middle dot separates it from the
     * install state that follows.
     */
    private static final String ONLINE = "Online - 12 playing   \u00b7   ";
    private static final String STARTED = "Gartavia is starting - have fun!";
    private static Path opened;
    private static Path install;

    @BeforeClass
    public static void serve() throws Exception {
        Harness.setUp(false);
        opened = Harness.fakeBrowser();
        install = Harness.home.resolve("Waystone/gartavia");
    }

    @Before
    public void firstStart() throws Exception {
        Harness.delete(Harness.home.resolve("Waystone"));
        // The last selected world is kept in this file; without deleting it, one test's choice
        // would carry into the next.
        Files.deleteIfExists(Harness.home.resolve(".waystone/last-world.txt"));
    }

    @Test
    public void worldListShowsEachWorldWithIconOrInitialAndState() throws Exception {
        WaystoneApp app = Harness.launch();
        Harness.waitFor("the world cards", 20, () -> cards(app).size() == 2);
        List<JComponent> cards = cards(app);
        Object gartavia = Harness.field(cards.get(0), "s");
        assertEquals("Gartavia", Harness.field(gartavia, "name"));
        assertEquals("Emberfall", Harness.field(Harness.field(cards.get(1), "s"), "name"));
        Map<String, BufferedImage> icons = Harness.field(app, "icons");
        assertNotNull(icons.get("gartavia"));
        assertNull(icons.get("emberfall"));
        // The state dot: green for an online world, gold for one coming soon.
        assertEquals(new Color(110, 220, 140), dot(cards.get(0)));
        assertEquals(new Color(214, 178, 106), dot(cards.get(1)));
    }

    @Test
    public void withTheServerDownTheListSaysSoAndRetries() throws Exception {
        Harness.stopServer();
        WaystoneApp app;
        try {
            app = Harness.launch();
            // With the server stopped, the first fetch fails and the status names the error.
            Harness.waitFor("the error", 20, () -> status(app).startsWith("Can't reach the Waystone server ("));
            assertTrue(texts(Harness.field(app, "list")).contains("it retries every minute"));
        } finally {
            // Restarted in finally so that later tests have a server even if the checks above
            // fail.
            Harness.startServer();
        }
        // 75 seconds covers the one-minute retry the list promises, with 15 seconds to spare.
        Harness.waitFor("the retry", 75, () -> cards(app).size() == 2);
    }

    @Test
    public void selectingAWorldShowsItAndTheNextStartSelectsItAgain() throws Exception {
        WaystoneApp app = Harness.launch();
        awaitStatus(app, ONLINE + "First play downloads 1.4.2");
        Map<String, BufferedImage> banners = Harness.field(app, "banners");
        assertNotNull(banners.get("gartavia"));
        assertTrue(texts(Harness.field(app, "news")).contains("Winter on the old roads"));
        assertTrue(((JComponent) Harness.field(app, "discord")).isVisible());
        List<String> links = new ArrayList<String>();
        // Each link from the hero's links() is an array: [0] its clickable area, [1] its address
        // and [2] its label.
        for (Object[] link : links(app)) {
            links.add(link[2] + " " + link[1]);
        }
        assertEquals("[Discord https://discord.example.com/gartavia, Website https://gartavia.example.com/]",
                links.toString());

        // (20, 20) lies inside the second card, so the click selects that world.
        Harness.click(cards(app).get(1), 20, 20);
        awaitStatus(app, "Emberfall isn't open yet - stay tuned.");
        AbstractButton play = Harness.field(app, "play");
        assertEquals("COMING SOON", play.getText());
        assertFalse(play.isEnabled());
        assertFalse(((JComponent) Harness.field(app, "discord")).isVisible());
        String news = texts(Harness.field(app, "news"));
        assertTrue(news, news.contains("Emberfall opens next year.") && news.contains("No news yet."));

        // A fresh launch must select the last chosen world again, read back from last-world.txt.
        awaitStatus(Harness.launch(), "Emberfall isn't open yet - stay tuned.");
    }

    @Test
    public void ctrlBShowsAndHidesTestBuildsAsChannelPills() throws Exception {
        WaystoneApp app = Harness.launch();
        awaitStatus(app, ONLINE + "First play downloads 1.4.2");
        JPanel pills = Harness.field(app, "channelBar");
        // With test builds hidden the bar holds no pills at all; once they are shown there is one
        // pill per channel, two here.
        assertEquals(0, pills.getComponentCount());

        ctrlB(app);
        awaitStatus(app, "Test builds shown");
        assertEquals(2, pills.getComponentCount());
        SwingUtilities.invokeAndWait(() -> Harness.button(pills, "Test (test)").doClick());
        // Switching to the test channel shows that channel's own server state and build version.
        awaitStatus(app, "Offline   \u00b7   First play downloads 1.5.0-beta");

        ctrlB(app);
        awaitStatus(app, "Test builds hidden");
        assertEquals(0, pills.getComponentCount());
        // Hiding test builds moves the selection back to live.
        assertEquals("live", Harness.field(app, "channel"));
    }

    @Test
    public void installStateSaysFirstPlayUpdateReadyOrUpToDate() throws Exception {
        WaystoneApp app = Harness.launch();
        awaitStatus(app, ONLINE + "First play downloads 1.4.2");
        play(app);
        // After one play the same build is installed, so the next start reports it as current.
        awaitStatus(Harness.launch(), ONLINE + "Up to date (1.4.2)");
        // Changing the served version.txt makes the installed build look old; it is restored in
        // finally because the whole class shares the data.
        serve("version.txt", "1.4.3");
        try {
            awaitStatus(Harness.launch(), ONLINE + "Update ready: 1.4.3");
        } finally {
            serve("version.txt", "1.4.2");
        }
    }

    @Test
    public void playDownloadsTheBuildAndStartsJavaOnTheClientJar() throws Exception {
        play(Harness.launch());
        assertEquals("1.4.2", read(install.resolve("version-live.txt")));
        assertTrue(Files.isRegularFile(install.resolve("data/welcome.txt")));
        String recorded = read(install.resolve(".waystone-files"));
        // In the raw text the colon after sha256 appears escaped as \:, and welcome.txt has an
        // entry as well.
        assertTrue(recorded, recorded.contains("gartavia-live.jar=sha256\\:") && recorded.contains("welcome.txt="));
        String client = read(install.resolve("client-launch.log"));
        // The client logs the launcher jar it was given, which must be target/waystone.jar made
        // absolute.
        assertTrue(client, client.contains("launcherJar=" + new File("target/waystone.jar").getAbsolutePath()));
    }

    @Test
    public void playFetchesOnlyTheFilesWhoseHashChanged() throws Exception {
        play(Harness.launch());
        Path jar = install.resolve("gartavia-live.jar");
        // A fixed timestamp that any fresh write of the jar would replace.
        FileTime before = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(jar, before);
        serve("version.txt", "1.4.3");
        serve("data/welcome.txt", "Welcome to the new Gartavia.");
        try {
            play(Harness.launch());
        } finally {
            serve("version.txt", "1.4.2");
        }
        // Only files whose content changed are fetched: the jar keeps its timestamp while
        // welcome.txt and the version are new.
        assertEquals(before, Files.getLastModifiedTime(jar));
        assertEquals("Welcome to the new Gartavia.", read(install.resolve("data/welcome.txt")));
        assertEquals("1.4.3", read(install.resolve("version-live.txt")));
    }

    @Test
    public void aFileThatDoesNotMatchItsHashIsDeletedAndPlayStops() throws Exception {
        // The disk keeps nothing of what is written to the client jar.
        Path jar = Files.createDirectories(install).resolve("gartavia-live.jar");
        // Needs a system with /dev/null and symbolic links.
        Files.createSymbolicLink(jar, Paths.get("/dev/null"));
        WaystoneApp app = Harness.launch();
        pressPlay(app);
        awaitStatus(app, "Couldn't start Gartavia: client.jar didn't download correctly - press Play to try again");
        // NOFOLLOW_LINKS checks the link itself, since /dev/null would always exist.
        assertFalse(Files.exists(jar, LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void playSaysWhichJavaAWorldNeedsWhenNoneIsInstalled() throws Exception {
        String worlds = read(Harness.data.resolve("servers.json"));
        // Raising javaVersion from 8 to 99 makes the world demand a Java the test expects to be
        // absent; the replace matches only the exact spacing in servers.json.
        Harness.write(Harness.data.resolve("servers.json"), worlds.replace("\"javaVersion\": 8", "\"javaVersion\": 99"));
        try {
            WaystoneApp app = Harness.launch();
            pressPlay(app);
            awaitStatus(app, "Couldn't start Gartavia: Gartavia needs Java 99"
                    + " - reinstall Waystone, or install Java 99");
        } finally {
            Harness.write(Harness.data.resolve("servers.json"), worlds);
        }
    }

    @Test
    public void settingsShowsTheInstallOpensItsFolderAndReDownloads() throws Throwable {
        WaystoneApp app = Harness.launch();
        play(app);
        JDialog settings = settings(app);
        String message = (String) Harness.find(settings, JOptionPane.class).get(0).getMessage();
        assertTrue(message, message.contains("Installed in " + install) && message.contains("Waystone 1.0.0"));
        // The folder is opened through the recording browser, which mimeapps.list also maps to
        // directories.
        opens(() -> SwingUtilities.invokeAndWait(Harness.button(settings, "Open install folder")::doClick),
                install.toString());

        Path jar = install.resolve("gartavia-live.jar");
        FileTime before = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(jar, before);
        JDialog again = settings(app);
        SwingUtilities.invokeAndWait(() -> Harness.button(again, "Re-download Gartavia").doClick());
        // Re-download removes version-live.txt, so the next Play treats the world as not
        // installed.
        awaitStatus(app, "The next Play downloads Gartavia again.");
        assertFalse(Files.exists(install.resolve("version-live.txt")));
        SwingUtilities.invokeAndWait(((AbstractButton) Harness.field(app, "play"))::doClick);
        awaitStatus(app, STARTED);
        assertEquals("1.4.2", read(install.resolve("version-live.txt")));
        // A changed timestamp shows that the jar was written again.
        assertFalse(before.equals(Files.getLastModifiedTime(jar)));
    }

    @Test
    public void discordHeroLinksAndReadMoreOpenTheBrowser() throws Throwable {
        WaystoneApp app = Harness.launch();
        awaitStatus(app, ONLINE + "First play downloads 1.4.2");
        AbstractButton discord = Harness.field(app, "discord");
        opens(() -> SwingUtilities.invokeAndWait(discord::doClick), "https://discord.example.com/gartavia");
        JComponent hero = Harness.field(app, "hero");
        for (Object[] link : links(app)) {
            Rectangle r = (Rectangle) link[0];
            // Each link is clicked at the centre of its area on the hero.
            opens(() -> Harness.click(hero, r.x + r.width / 2, r.y + r.height / 2), (String) link[1]);
        }
        JLabel readMore = Harness.find((Container) Harness.field(app, "news"), JLabel.class).stream()
                .filter(label -> label.getText().contains("Read more")).findFirst().get();
        // Read more is clicked at (5, 5), inside the label.
        opens(() -> Harness.click(readMore, 5, 5), "https://gartavia.example.com/news/winter");
    }

    // --- Helpers ---------------------------------------------------------------

    private static List<JComponent> cards(WaystoneApp app) throws Exception {
        List<JComponent> out = new ArrayList<JComponent>();
        for (java.awt.Component c : ((Container) Harness.field(app, "list")).getComponents()) {
            // Cards are matched by simple class name, so renaming the card class breaks every test
            // that uses cards.
            if (c.getClass().getSimpleName().equals("WorldCard")) {
                out.add((JComponent) c);
            }
        }
        return out;
    }

    private static Color dot(JComponent card) throws Exception {
        // The card must already be laid out, since a BufferedImage needs a width and height above
        // 0; painting happens on the event thread.
        BufferedImage img = new BufferedImage(card.getWidth(), card.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> card.paint(img.createGraphics()));
        return new Color(img.getRGB(72, 43));
    }

    private static List<Object[]> links(WaystoneApp app) throws Exception {
        Object hero = Harness.field(app, "hero");
        // links is a private method of the hero's class, so it is called through reflection.
        Method links = hero.getClass().getDeclaredMethod("links");
        links.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Object[]> out = (List<Object[]>) links.invoke(hero);
        return out;
    }

    private static String status(WaystoneApp app) throws Exception {
        return ((JLabel) Harness.field(app, "status")).getText();
    }

    private static void awaitStatus(WaystoneApp app, String text) throws Exception {
        try {
            Harness.waitFor("the status", 20, () -> status(app).equals(text));
        } catch (AssertionError e) {
            // On timeout, the AssertionError from waitFor gives way to assertEquals, whose message
            // shows the expected and the actual status.
            assertEquals(text, status(app));
        }
    }

    private static String texts(Container root) {
        StringBuilder sb = new StringBuilder();
        for (JLabel label : Harness.find(root, JLabel.class)) {
            sb.append(label.getText()).append('\n');
        }
        return sb.toString();
    }

    private static void ctrlB(WaystoneApp app) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JRootPane root = app.getRootPane();
            Object action = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .get(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK));
            root.getActionMap().get(action).actionPerformed(null);
        });
    }

    private static void pressPlay(WaystoneApp app) throws Exception {
        // Once the install state shows, as a user would wait for it.
        Harness.waitFor("the install state", 20, () -> status(app).contains("\u00b7"));
        SwingUtilities.invokeAndWait(((AbstractButton) Harness.field(app, "play"))::doClick);
    }

    /** PLAY, until the client has started and said so in its log. */
    private static void play(WaystoneApp app) throws Exception {
        pressPlay(app);
        awaitStatus(app, STARTED);
        // read throws until client-launch.log exists, and waitFor counts that as not yet.
        Harness.waitFor("the client", 20, () -> read(install.resolve("client-launch.log")).contains("launcherJar="));
    }

    private static JDialog settings(WaystoneApp app) throws Exception {
        // invokeLater is used because a modal dialog's show does not return until the dialog
        // closes, which would block invokeAndWait; Harness.dialog then finds the dialog.
        SwingUtilities.invokeLater(() -> Harness.button(app.getRootPane(), "Settings").doClick());
        return Harness.dialog("Settings");
    }

    /** Runs the action and waits for the stand-in browser to be asked for url. */
    private static void opens(ThrowingRunnable action, String url) throws Throwable {
        int seen = Harness.lines(opened).size();
        action.run();
        // The browser writes from its own process, so the new line appears some time after the
        // action returns; the first line after the old count is the one compared.
        Harness.waitFor("the browser", 20, () -> Harness.lines(opened).size() > seen);
        assertEquals(url, Harness.lines(opened).get(seen));
    }

    private static void serve(String file, String text) throws Exception {
        // Writes into the served live build files; the tests rely on the server reading these
        // files on each request.
        Harness.write(Harness.data.resolve("builds/gartavia/live").resolve(file), text);
    }

    private static String read(Path file) throws Exception {
        // trim drops the trailing newline.
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
    }
}
