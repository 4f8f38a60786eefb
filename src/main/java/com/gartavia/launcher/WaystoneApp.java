/*
 * Runs the launcher window: it lists the worlds served by WaystoneApi, shows the picked world's
 * art and news, and on PLAY brings its client files up to date and starts the game as a separate
 * java process. Network and disk work runs in SwingWorker background threads, and their results
 * are applied in done() on the event thread. The mutable state (servers, selected, channel,
 * showHidden, busy, error) is touched only on the event thread, except the icon and banner maps,
 * which the loader fills from a worker. main() must tee the log, build the window, show the
 * "Loading worlds..." list, then start the first load and the self-update check. A one-minute
 * timer reloads the list after that.
 */
package com.gartavia.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Waystone - the Gartavia launcher: one window listing every world, and the
 * chosen world.
 */
public final class WaystoneApp extends JFrame {

    /**
     * Used as the frame title; the painted title bar draws its own text.
     */
    static final String NAME = "Waystone";
    /**
     * W and H size the whole window; SIDE is the sidebar width, and TOP and BOTTOM are the heights
     * of the title bar and the action bar. The main column is W - SIDE = 774 px wide.
     */
    private static final int W = 1060, H = 660, SIDE = 286, TOP = 46, BOTTOM = 86;

    // Palette.
    static final Color BG = new Color(13, 11, 18);
    static final Color PANEL = new Color(20, 17, 27);
    static final Color CARD = new Color(28, 24, 37);
    static final Color EDGE = new Color(48, 41, 64);
    static final Color TEXT = new Color(236, 231, 244);
    static final Color MUTED = new Color(150, 142, 168);
    /**
     * Also the fallback accent whenever a world's accent string doesn't decode, and the PLAY
     * accent when nothing is selected.
     */
    static final Color GOLD = new Color(214, 178, 106);

    /**
     * Replaced wholesale on each successful load, in served order; the first entry is the default
     * pick when the remembered world is gone.
     */
    private final List<WaystoneApi.Server> servers = new ArrayList<WaystoneApi.Server>();
    /**
     * Keyed by server id and filled from the loader's background thread while paint code reads it
     * on the event thread, so both maps are synchronized. Whatever image() returns for an id is
     * stored, even null, and containsKey then stops a second fetch for that id.
     */
    private final Map<String, BufferedImage> banners =
            Collections.synchronizedMap(new HashMap<String, BufferedImage>());
    private final Map<String, BufferedImage> icons =
            Collections.synchronizedMap(new HashMap<String, BufferedImage>());
    /**
     * Null until the first successful load picks a world. Compared by identity in WorldCard and
     * checkInstalled, so it must always point at an object in the current servers list.
     */
    private WaystoneApi.Server selected;
    /**
     * Id of the chosen channel of selected. Null when the world has no visible channel, which
     * turns PLAY into a disabled COMING SOON.
     */
    private String channel;
    /**
     * Toggled by Ctrl+B. When true, hidden (test) channels are offered as pills and can be picked
     * as the default channel.
     */
    private boolean showHidden;
    /**
     * Message from the last failed load, cleared on success. rebuildList shows it only while the
     * list is empty.
     */
    private String error;

    private final JPanel list = new JPanel();
    private final Hero hero = new Hero();
    private final JPanel news = new JPanel();
    private final JLabel status = new JLabel(" ");
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final JPanel channelBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final PlayButton play = new PlayButton();
    private final DiscordButton discord = new DiscordButton();
    /**
     * True while onPlay's worker runs. It blocks a second Play and keeps checkInstalled from
     * overwriting the download status.
     */
    private boolean busy;

    /**
     * Builds the chrome only. Data loading is started by main after the window is visible, so the
     * constructor never waits on the network.
     */
    private WaystoneApp() {
        super(NAME);
        // Without native decorations, the painted title bar must supply dragging, minimise and
        // close itself.
        setUndecorated(true);
        setSize(W, H);
        // A null reference centres the window on the screen.
        setLocationRelativeTo(null);
        setIconImage(Sigil.icon(64));

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG);
        root.setBorder(BorderFactory.createLineBorder(EDGE));
        root.add(titleBar(), BorderLayout.NORTH);
        root.add(sidebar(), BorderLayout.WEST);
        root.add(main(), BorderLayout.CENTER);
        setContentPane(root);

        // Ctrl+B shows or hides test builds.
        JComponent rootPane = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes the shortcut fire whichever child component holds focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK), "hidden");
        rootPane.getActionMap().put("hidden", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showHidden = !showHidden;
                setStatus(showHidden ? "Test builds shown" : "Test builds hidden");
                // refreshChannels both rebuilds the pills and moves the selection off a test
                // channel that has just become hidden.
                refreshChannels();
            }
        });

        // Refresh the world list every minute.
        new Timer(60_000, e -> loadServers(false)).start();
    }

    // --- Chrome ---------------------------------------------------------------

    private JComponent titleBar() {
        // Paints the bar by hand: a vertical gradient, a one-pixel bottom edge, the 28 px sigil
        // and the spaced title. Painting goes through a copy of the Graphics, so the rendering
        // hints set here don't leak to the bar's children; the copy is disposed at the end.
        JPanel bar = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                aa(g);
                g.setPaint(new GradientPaint(0, 0, new Color(26, 22, 36), 0, getHeight(), new Color(16, 13, 22)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(EDGE);
                g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
                g.drawImage(Sigil.icon(28), 14, 9, null);
                g.setFont(new Font(Font.SERIF, Font.BOLD, 19));
                drawSpaced(g, "WAYSTONE", 52, 30, 3.2f, GOLD);
                g.dispose();
            }
        };
        bar.setPreferredSize(new Dimension(W, TOP));

        // The vertical gap of 8 roughly centres the 4-px-padded glyph buttons in the 46 px bar.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 8));
        buttons.setOpaque(false);
        buttons.add(barButton("\u2699", "Settings", this::settings));
        buttons.add(barButton("\u2013", "Minimise", () -> setState(JFrame.ICONIFIED)));
        // Exits the whole VM rather than disposing the frame, which also ends any running download
        // worker.
        buttons.add(barButton("\u2715", "Close", () -> System.exit(0)));
        bar.add(buttons, BorderLayout.EAST);

        // from holds the press point in bar coordinates. Because the bar moves with the frame,
        // that point stays under the cursor, so each drag moves the frame by the offset from it.
        // Example: press at (100,20), then a drag event at (110,25), moves the window by (10,5).
        MouseAdapter drag = new MouseAdapter() {
            Point from;

            @Override
            public void mousePressed(MouseEvent e) {
                from = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Point p = getLocation();
                setLocation(p.x + e.getX() - from.x, p.y + e.getY() - from.y);
            }
        };
        // Both registrations are needed: presses arrive through the MouseListener and drags
        // through the MouseMotionListener.
        bar.addMouseListener(drag);
        bar.addMouseMotionListener(drag);
        return bar;
    }

    /**
     * A flat glyph button with no fill or focus ring; hovering brightens it from MUTED to TEXT and
     * leaving restores it.
     */
    private JButton barButton(String text, String tip, Runnable action) {
        JButton button = new JButton(text);
        button.setToolTipText(tip);
        button.setForeground(MUTED);
        button.setFont(button.getFont().deriveFont(Font.BOLD, 14f));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setBorder(new EmptyBorder(4, 10, 4, 10));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener(e -> action.run());
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                button.setForeground(TEXT);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.setForeground(MUTED);
            }
        });
        return button;
    }

    /**
     * Sidebar: a fixed WORLDS header, the scrolling card list, and a wrapped footer line.
     */
    private JComponent sidebar() {
        JPanel side = new JPanel(new BorderLayout());
        side.setBackground(PANEL);
        side.setPreferredSize(new Dimension(SIDE, H));
        side.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, EDGE));

        JLabel title = new JLabel("WORLDS");
        title.setForeground(MUTED);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 11f));
        title.setBorder(new EmptyBorder(16, 18, 8, 18));
        side.add(title, BorderLayout.NORTH);

        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBackground(PANEL);
        list.setBorder(new EmptyBorder(0, 10, 10, 10));

        // list sits at NORTH of a Tracking holder, so the cards keep their preferred height and
        // stack from the top instead of stretching to fill a tall viewport. Tracking makes their
        // width follow the viewport.
        JPanel holder = new Tracking(new BorderLayout());
        holder.setBackground(PANEL);
        holder.add(list, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(holder);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getViewport().setBackground(PANEL);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setUnitIncrement(16);
        side.add(sp, BorderLayout.CENTER);

        // The HTML div width makes the footer wrap at 240 px inside the 286 px sidebar.
        JLabel foot = new JLabel("<html><div style='width:240px'>Every world, one launcher.</div></html>");
        foot.setForeground(new Color(110, 102, 128));
        foot.setFont(foot.getFont().deriveFont(11f));
        foot.setBorder(new EmptyBorder(8, 18, 12, 18));
        side.add(foot, BorderLayout.SOUTH);
        return side;
    }

    // --- Main panel: the selected world, its news, and PLAY -------------------

    private JComponent main() {
        // Main column: the hero art at a fixed 300 px height, the scrolling description and news,
        // and the action bar pinned at the bottom.
        JPanel m = new JPanel(new BorderLayout());
        m.setBackground(BG);

        hero.setPreferredSize(new Dimension(W - SIDE, 300));
        m.add(hero, BorderLayout.NORTH);

        news.setLayout(new BoxLayout(news, BoxLayout.Y_AXIS));
        news.setBackground(BG);
        news.setBorder(new EmptyBorder(6, 26, 14, 26));
        // The same NORTH-in-Tracking arrangement as the sidebar list, so news cards stack from the
        // top and fill the column width.
        JPanel holder = new Tracking(new BorderLayout());
        holder.setBackground(BG);
        holder.add(news, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(holder);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getViewport().setBackground(BG);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setUnitIncrement(16);
        m.add(sp, BorderLayout.CENTER);

        m.add(actionBar(), BorderLayout.SOUTH);
        return m;
    }

    private JComponent actionBar() {
        // Paints its own PANEL fill and a top edge line. The left column stacks channel pills,
        // status and progress; the right side holds the Discord and PLAY buttons.
        JPanel bar = new JPanel(new BorderLayout(16, 0)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setColor(PANEL);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(EDGE);
                g.drawLine(0, 0, getWidth(), 0);
                g.dispose();
            }
        };
        bar.setPreferredSize(new Dimension(W - SIDE, BOTTOM));
        bar.setBorder(new EmptyBorder(14, 22, 14, 22));

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        channelBar.setOpaque(false);
        channelBar.setAlignmentX(LEFT_ALIGNMENT);
        status.setForeground(MUTED);
        status.setFont(status.getFont().deriveFont(12.5f));
        status.setAlignmentX(LEFT_ALIGNMENT);
        progress.setAlignmentX(LEFT_ALIGNMENT);
        // The maximum size stops BoxLayout from stretching the bar; it stays a thin 420 by 6 px
        // strip.
        progress.setMaximumSize(new Dimension(420, 6));
        progress.setPreferredSize(new Dimension(420, 6));
        progress.setBorderPainted(false);
        progress.setBackground(CARD);
        // Only onPlay shows the bar, and its done() hides it again.
        progress.setVisible(false);
        left.add(channelBar);
        left.add(Box.createVerticalStrut(8));
        left.add(status);
        left.add(Box.createVerticalStrut(5));
        left.add(progress);
        bar.add(left, BorderLayout.CENTER);

        play.setPreferredSize(new Dimension(200, 56));
        // onPlay checks selection, channel and busy itself, so a stray click while disabled does
        // nothing.
        play.addActionListener(e -> onPlay());
        discord.setPreferredSize(new Dimension(132, 56));
        discord.setToolTipText("Join this game's Discord");
        discord.addActionListener(e -> {
            // The link is checked again at click time; refreshChannels only hides the button when
            // the link is missing.
            if (selected != null && selected.discord != null && !selected.discord.isEmpty()) {
                open(selected.discord);
            }
        });
        JPanel east = new JPanel(new BorderLayout(10, 0));
        east.setOpaque(false);
        east.add(discord, BorderLayout.WEST);
        east.add(play, BorderLayout.EAST);
        bar.add(east, BorderLayout.EAST);
        return bar;
    }

    // --- Data -----------------------------------------------------------------

    private void loadServers(boolean first) {
        // Fetches the list and any not-yet-cached icons and banners in the background, then
        // applies the result on the event thread. first is true only for main's startup call; the
        // minute timer passes false.
        new SwingWorker<List<WaystoneApi.Server>, Void>() {
            String err;

            @Override
            protected List<WaystoneApi.Server> doInBackground() {
                // Images are fetched before the list is returned, so the cards built in done() can
                // paint icons at once. Later loads fetch only ids not yet in the maps.
                try {
                    List<WaystoneApi.Server> got = WaystoneApi.servers();
                    for (WaystoneApi.Server s : got) {
                        if (!icons.containsKey(s.id)) {
                            icons.put(s.id, WaystoneApi.image(s.icon, s.id + "-icon.png"));
                        }
                        if (!banners.containsKey(s.id)) {
                            banners.put(s.id, WaystoneApi.image(s.banner, s.id + "-banner.png"));
                        }
                    }
                    return got;
                } catch (IOException e) {
                    // err is only read in done(), which runs after this method has finished.
                    err = e.getMessage();
                    return null;
                }
            }

            @Override
            protected void done() {
                List<WaystoneApi.Server> got;
                try {
                    // get() throws when doInBackground ended with an unchecked exception; that
                    // case is treated as a failure with err left null.
                    got = get();
                } catch (Exception e) {
                    got = null;
                }
                // On failure, servers, selected and channel are left as they were.
                if (got == null) {
                    // Only the first load reports the failure in the status
                    // line; the list keeps its last contents.
                    error = "Can't reach the Waystone server" + (err == null ? "" : " (" + err + ")");
                    if (first) {
                        setStatus(error);
                    }
                    // rebuildList still runs, so an empty list switches from "Loading worlds..."
                    // to the error text.
                    rebuildList();
                    return;
                }
                error = null;
                // The id to keep is the current selection, or after a restart the world saved in
                // last-world.txt.
                String keep = selected != null ? selected.id : remembered();
                servers.clear();
                servers.addAll(got);
                WaystoneApi.Server pick = null;
                // The loop doesn't stop at a match, so with duplicate ids the last one wins.
                for (WaystoneApi.Server s : servers) {
                    if (s.id.equals(keep)) {
                        pick = s;
                    }
                }
                // When the kept id is no longer served, the first world becomes the pick; an empty
                // list leaves pick null and nothing selected.
                if (pick == null && !servers.isEmpty()) {
                    pick = servers.get(0);
                }
                rebuildList();
                if (pick != null) {
                    // select is called even for the same world, because the refreshed Server
                    // objects replace the old ones and selected must point at the new instance.
                    // The channel resets only on the first load, on a first selection, or when the
                    // pick is a different world.
                    select(pick, first || selected == null || !pick.id.equals(selected.id));
                }
            }
        }.execute();
    }

    /**
     * Throws away and recreates every card. Each card reads selected at paint time, so a selection
     * change needs only a repaint, not a rebuild.
     */
    private void rebuildList() {
        list.removeAll();
        if (servers.isEmpty()) {
            // Loading, or the server could not be reached - say which.
            JLabel label = new JLabel("<html><div style='width:230px'>"
                    + (error != null ? error + "<br><br>Check your connection - it retries every minute."
                    : "Loading worlds...") + "</div></html>");
            // The same placeholder also shows when a load succeeds but the server lists no worlds.
            label.setForeground(MUTED);
            label.setBorder(new EmptyBorder(10, 8, 10, 8));
            list.add(label);
        }
        for (WaystoneApi.Server s : servers) {
            list.add(new WorldCard(s));
            list.add(Box.createVerticalStrut(6));
        }
        list.revalidate();
        list.repaint();
    }

    /**
     * Makes s current, saves its id, settles the channel, then refreshes the hero, list, news,
     * pills and status. With resetChannel false, the current channel is kept when s still has a
     * channel of that id.
     */
    private void select(WaystoneApi.Server s, boolean resetChannel) {
        selected = s;
        remember(s.id);
        if (resetChannel || channel == null || channelOf(s, channel) == null) {
            channel = firstVisibleChannel(s);
        }
        hero.repaint();
        list.repaint();
        rebuildNews();
        refreshChannels();
        // While a download runs, the status line belongs to it; checkInstalled's done() checks
        // busy again as well.
        if (!busy) {
            checkInstalled();
        }
    }

    /**
     * Linear search of the world's channels by id. It returns null when no channel matches,
     * including when id is null.
     */
    private static WaystoneApi.Channel channelOf(WaystoneApi.Server s, String id) {
        for (WaystoneApi.Channel c : s.channels) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The first channel in served order that is not hidden, or simply the first when showHidden is
     * on. It returns null when no channel qualifies.
     */
    private String firstVisibleChannel(WaystoneApi.Server s) {
        for (WaystoneApi.Channel c : s.channels) {
            if (!c.hidden || showHidden) {
                return c.id;
            }
        }
        return null;
    }

    /**
     * (Re)builds the channel pills and the PLAY button's state. A world with
     * one build shows no pills at all.
     */
    private void refreshChannels() {
        // The pills are rebuilt from scratch each call; each pill is created with its selected
        // state fixed and captures its own channel.
        channelBar.removeAll();
        if (selected != null) {
            // Test builds are hidden until Ctrl+B reveals them; if the
            // selection is one of them, snap back to a visible channel.
            if (channel != null) {
                // An id missing from this world is left untouched here; select is the step that
                // replaces such an id.
                WaystoneApi.Channel current = channelOf(selected, channel);
                if (current != null && current.hidden && !showHidden) {
                    channel = firstVisibleChannel(selected);
                }
            } else {
                channel = firstVisibleChannel(selected);
            }
            List<WaystoneApi.Channel> shown = new ArrayList<WaystoneApi.Channel>();
            for (WaystoneApi.Channel c : selected.channels) {
                if (!c.hidden || showHidden) {
                    shown.add(c);
                }
            }
            // With zero or one visible channel no pills are drawn, since there is nothing to
            // choose between.
            if (shown.size() > 1) {
                for (WaystoneApi.Channel c : shown) {
                    Pill p = new Pill(c.label + (c.hidden ? " (test)" : ""), c.id.equals(channel),
                            accent(selected));
                    // Clicking any pill, even the selected one, rebuilds the bar and re-runs the
                    // install check for that channel.
                    p.addActionListener(e -> {
                        channel = c.id;
                        refreshChannels();
                        if (!busy) {
                            checkInstalled();
                        }
                    });
                    channelBar.add(p);
                }
            }
        }
        channelBar.revalidate();
        channelBar.repaint();
        play.accent = selected == null ? GOLD : accent(selected);
        // "COMING SOON" is longer than 8 characters, so PlayButton paints it in the smaller 16 pt
        // font.
        play.setText(selected == null ? "PLAY" : (channel == null ? "COMING SOON" : "PLAY"));
        // The same enabling rule as setBusy, so both paths agree on when PLAY is usable.
        play.setEnabled(!busy && selected != null && channel != null);
        play.repaint();
        discord.setVisible(selected != null && selected.discord != null && !selected.discord.isEmpty());
    }

    /**
     * Fills the news column with the description, a NEWS header, then one card per item or a
     * placeholder. With no selection it is left empty.
     */
    private void rebuildNews() {
        news.removeAll();
        if (selected == null) {
            return;
        }
        if (selected.description != null && !selected.description.isEmpty()) {
            news.add(text(selected.description, TEXT, 13f, false));
            news.add(Box.createVerticalStrut(14));
        }
        JLabel h = new JLabel("NEWS");
        h.setForeground(MUTED);
        h.setFont(h.getFont().deriveFont(Font.BOLD, 11f));
        h.setAlignmentX(LEFT_ALIGNMENT);
        news.add(h);
        news.add(Box.createVerticalStrut(8));
        if (selected.news.isEmpty()) {
            news.add(text("No news yet.", MUTED, 12.5f, false));
        }
        for (WaystoneApi.News item : selected.news) {
            news.add(new NewsCard(item, accent(selected)));
            news.add(Box.createVerticalStrut(8));
        }
        news.revalidate();
        news.repaint();
    }

    /**
     * Builds a wrapping HTML label. The text is escaped before newlines become <br>, so markup in
     * served text shows literally while line breaks still work. The 600 px div width sets the wrap
     * point.
     */
    private static JLabel text(String s, Color color, float size, boolean bold) {
        JLabel label = new JLabel("<html><div style='width:600px'>" + esc(s).replace("\n", "<br>")
                + "</div></html>");
        label.setForeground(color);
        label.setFont(label.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN, size));
        label.setAlignmentX(LEFT_ALIGNMENT);
        return label;
    }

    /**
     * & is replaced first so the entities added afterwards aren't escaped twice: "a<b&c" becomes
     * "a&lt;b&amp;c". Null becomes an empty string.
     */
    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Color.decode takes strings such as "#C04040" or "0xC04040". A null or unparseable accent
     * makes decode throw, and the catch turns that into GOLD, so callers never get null.
     */
    static Color accent(WaystoneApi.Server s) {
        try {
            return Color.decode(s.accent);
        } catch (Exception e) {
            return GOLD;
        }
    }

    // --- Launching ------------------------------------------------------------

    /** Where the selected game's files live: ~/Waystone/&lt;id&gt; by default. */
    private Path installDir(WaystoneApi.Server s) {
        // A blank or missing installDir falls back to "Waystone/<id>" under the user's home.
        // Either way within() rejects anything that resolves outside home: "../x" or an absolute
        // path elsewhere throws IllegalArgumentException.
        String dir = s.installDir != null && !s.installDir.trim().isEmpty() ? s.installDir.trim()
                : "Waystone/" + s.id;
        return within(Paths.get(System.getProperty("user.home")), dir);
    }

    /**
     * The "{channel}" placeholder lets each channel keep its own jar in one folder. Example:
     * jarFile "client-{channel}.jar" with channel "beta" becomes ~/Waystone/<id>/client-beta.jar.
     */
    private Path jarPath(WaystoneApi.Server s, String ch) {
        return within(installDir(s), s.jarFile.replace("{channel}", ch));
    }

    /**
     * Same substitution as jarPath, so each channel records its installed version separately.
     */
    private Path versionPath(WaystoneApi.Server s, String ch) {
        return within(installDir(s), s.versionFile.replace("{channel}", ch));
    }

    /** Resolves name against base, refusing anything that ends up outside base. */
    private static Path within(Path base, String name) {
        // normalize() runs after resolve, so ".." segments are collapsed before the startsWith
        // check: "a/../../b" climbs out of base and throws. A name resolving to base itself, such
        // as "." or "", is refused too. The exception is unchecked, so it passes through catch
        // blocks that only handle IOException.
        Path root = base.toAbsolutePath().normalize();
        Path p = root.resolve(name).normalize();
        if (p.equals(root) || !p.startsWith(root)) {
            throw new IllegalArgumentException(name + " is outside " + root);
        }
        return p;
    }

    /**
     * The trimmed contents of the channel's version file, or null when the file is missing or
     * can't be read.
     */
    private String localVersion(WaystoneApi.Server s, String ch) {
        try {
            Path p = versionPath(s, ch);
            return Files.isRegularFile(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Shows the channel's state and whether the installed build is current, as a status line. */
    private void checkInstalled() {
        // selected and channel are copied first, so the worker works on one world and channel even
        // if the user switches while it runs.
        WaystoneApi.Server s = selected;
        String ch = channel;
        if (s == null || ch == null) {
            setStatus(s == null ? " " : s.name + " isn't open yet - stay tuned.");
            return;
        }
        WaystoneApi.Channel c = channelOf(s, ch);
        // A player count below zero means none was reported. Example: online with 3 players gives
        // "Online - 3 playing"; online with -1 gives just "Online".
        String online = c == null ? "" : (c.online
                ? "Online" + (c.players >= 0 ? " - " + c.players + " playing" : "")
                : "Offline");
        // The online part is shown at once; the worker's result then replaces it with the same
        // text plus the install state.
        setStatus(online);
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                try {
                    // The build lookup needs the network, and its version is compared with the
                    // local version file.
                    WaystoneApi.Build b = WaystoneApi.build(s.id, ch);
                    String local = localVersion(s, ch);
                    boolean have = Files.isRegularFile(jarPath(s, ch));
                    // A missing jar counts as a first install, whatever the version file says.
                    if (!have) {
                        return online + "   \u00b7   First play downloads " + b.version;
                    }
                    // A missing version file (local null) also counts as an update.
                    if (!b.version.equals(local)) {
                        return online + "   \u00b7   Update ready: " + b.version;
                    }
                    return online + "   \u00b7   Up to date (" + b.version + ")";
                } catch (IOException e) {
                    return online + "   \u00b7   " + e.getMessage();
                }
            }

            @Override
            protected void done() {
                // The identity test drops stale results: after a refresh or a click, selected is a
                // different object even for the same world.
                if (s != selected || !ch.equals(channel) || busy) {
                    return; // the selection changed or a download is running
                }
                try {
                    // If get() throws, for example because a path escaped the install folder, the
                    // online-only status simply stays.
                    setStatus(get());
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /** Checks the served version, downloads what changed, then launches the game. */
    private void onPlay() {
        // Snapshot of the selection for the worker, as in checkInstalled.
        WaystoneApi.Server s = selected;
        String ch = channel;
        if (s == null || ch == null || busy) {
            return;
        }
        // busy is set before the worker starts, so PLAY is disabled and checkInstalled stays quiet
        // until done() clears it.
        setBusy(true);
        progress.setVisible(true);
        progress.setIndeterminate(true);
        setStatus("Checking " + s.name + "...");
        // Progress chunks are {assetName, percent}; the chunk {null, -1} marks the switch to
        // launching.
        new SwingWorker<String, Object[]>() {
            @Override
            protected String doInBackground() {
                try {
                    WaystoneApi.Build b = WaystoneApi.build(s.id, ch);
                    Path dir = installDir(s);
                    // The folder must exist before the hash record, the assets and the version
                    // file are written into it.
                    Files.createDirectories(dir);
                    // Files are fetched only when the client jar is missing
                    // or the installed version differs from the served one.
                    boolean clientCurrent = Files.isRegularFile(jarPath(s, ch))
                            && b.version.equals(localVersion(s, ch));
                    // When the client is current, no asset is checked or fetched and the game
                    // launches straight away.
                    if (!clientCurrent) {
                        // The record is loaded once, updated per asset and saved after each
                        // download, so an interrupted run keeps credit for the files it finished.
                        Properties have = installedHashes(dir);
                        for (String asset : b.files) {
                            // The asset named jarAsset goes to the channel's jar path; every other
                            // asset keeps its served relative name inside the install folder.
                            Path dest = asset.equals(b.jarAsset) ? jarPath(s, ch) : within(dir, asset);
                            // An asset whose install name is already on disk and
                            // whose hash still matches this build is not fetched
                            // again.
                            String key = dest.getFileName().toString();
                            // When the build has no hash for an asset, the asset is always
                            // downloaded and its record entry removed.
                            String want = b.hashes == null ? null : b.hashes.get(asset);
                            if (want != null && want.equals(have.getProperty(key))
                                    && Files.isRegularFile(dest)) {
                                continue;
                            }
                            WaystoneApi.download(s.id, ch, asset, dest,
                                    pct -> publish(new Object[]{asset, pct}));
                            // A file whose sha256 doesn't match is deleted and
                            // the play is aborted.
                            if (want != null && want.startsWith("sha256:")
                                    && !want.substring(7).equalsIgnoreCase(WaystoneApi.sha256(dest))) {
                                // Only hashes written as "sha256:<hex>" are verified: substring(7)
                                // drops that 7-character prefix and the hex is compared without
                                // regard to case. The deleted file and the missing version file
                                // make the next Play fetch it again.
                                Files.deleteIfExists(dest);
                                throw new IOException(asset + " didn't download correctly - press Play to try again");
                            }
                            if (want != null) {
                                have.setProperty(key, want);
                            } else {
                                have.remove(key);
                            }
                            saveInstalledHashes(dir, have);
                        }
                        // The version file is written only after every asset has succeeded, so a
                        // partial install still counts as not current.
                        Files.write(versionPath(s, ch), b.version.getBytes(StandardCharsets.UTF_8));
                    }
                    // Published before launch so the status reads "Launching..." while the java
                    // process is being started.
                    publish(new Object[]{null, -1});
                    // ProcessBuilder.start returns without waiting for the game, so the worker
                    // finishes once the process exists.
                    launch(s, ch);
                    // A null result means success; any other result is an error message for
                    // done().
                    return null;
                } catch (IOException e) {
                    return e.getMessage();
                }
            }

            @Override
            protected void process(List<Object[]> chunks) {
                // Chunks arrive in batches and each one is a full snapshot, so only the newest is
                // shown.
                Object[] last = chunks.get(chunks.size() - 1);
                if (last[0] == null) {
                    progress.setIndeterminate(true);
                    setStatus("Launching " + s.name + "...");
                } else {
                    progress.setIndeterminate(false);
                    progress.setValue((Integer) last[1]);
                    setStatus("Downloading " + last[0] + "... " + last[1] + "%");
                }
            }

            @Override
            protected void done() {
                // Unchecked exceptions from the worker, such as an IllegalArgumentException from
                // within(), reach here through get() and are reported like I/O errors.
                String err;
                try {
                    err = get();
                } catch (Exception e) {
                    err = e.getMessage();
                }
                // Both outcomes hide the bar and clear busy, which re-enables PLAY.
                progress.setVisible(false);
                setBusy(false);
                if (err != null) {
                    setStatus("Couldn't start " + s.name + ": " + err);
                } else {
                    setStatus(s.name + " is starting - have fun!");
                }
            }
        }.execute();
    }

    /** What each file in the install folder came from: install-name -&gt; "sha256:..." */
    private static Properties installedHashes(Path dir) {
        // Reads the .waystone-files record in the install folder. A missing or unreadable record
        // gives an empty set, so every asset counts as changed.
        Properties p = new Properties();
        Path f = dir.resolve(".waystone-files");
        if (Files.isRegularFile(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException ignored) {
                // An unreadable record only costs a re-download.
            }
        }
        return p;
    }

    /**
     * Rewrites the whole record each time, with a comment header, in Properties format.
     */
    private static void saveInstalledHashes(Path dir, Properties p) throws IOException {
        try (Writer w = Files.newBufferedWriter(dir.resolve(".waystone-files"), StandardCharsets.UTF_8)) {
            p.store(w, "Waystone: files in this folder and the build hash each came from");
        }
    }

    /** Starts java on the downloaded client jar. */
    private void launch(WaystoneApi.Server s, String ch) throws IOException {
        // Worlds needing Java 8 or older use the client runtime resolver; newer ones ask for a
        // runtime of at least that version. No runtime found becomes an IOException carrying
        // guidance for the player.
        Path dir = installDir(s);
        String javaPath = s.javaVersion <= 8
                ? ClientJavaResolver.resolveClientJavaExecutable()
                : ClientJavaResolver.resolveJavaAtLeast(s.javaVersion);
        if (javaPath == null) {
            throw new IOException(s.name + " needs Java " + s.javaVersion
                    + " - reinstall Waystone, or install Java " + s.javaVersion);
        }
        List<String> cmd = new ArrayList<String>();
        // The launcher-jar property is added only when the launcher itself runs from a jar file.
        cmd.add(javaPath);
        // Tell the game where the launcher jar is.
        ownJar().ifPresent(p -> cmd.add("-DlauncherJar=" + p));
        cmd.add("-jar");
        cmd.add(jarPath(s, ch).toString());
        // The game runs in its install folder with stderr merged into stdout, both written to
        // client-launch.log there; redirecting to a file replaces the previous run's log. The
        // launcher doesn't wait on the process.
        new ProcessBuilder(cmd)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("client-launch.log").toFile())
                .start();
    }

    /** The path of the running launcher jar, or empty when not run from a jar. */
    private static Optional<String> ownJar() {
        // The code source of this class gives the launcher's location. A directory, such as a
        // classes folder, gives empty, as does any failure to resolve it.
        try {
            File f = new File(
                    WaystoneApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return f.isFile() ? Optional.of(f.getAbsolutePath()) : Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Settings dialog for the selected world. Choosing 0 opens its folder; choosing 1 deletes the
     * version file and the hash record. Closing the dialog returns -1, which does nothing.
     */
    private void settings() {
        if (selected == null) {
            return;
        }
        Path dir = installDir(selected);
        Object[] opts = {"Open install folder", "Re-download " + selected.name, "Close"};
        int pick = JOptionPane.showOptionDialog(this,
                "<html><b>" + esc(selected.name) + "</b><br>Installed in " + esc(dir.toString())
                        + "<br><br>Waystone " + (LauncherSelfUpdate.ownVersion() == null
                        ? "(dev build)" : LauncherSelfUpdate.ownVersion()) + "</html>",
                "Settings", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, opts, opts[2]);
        if (pick == 0) {
            try {
                Files.createDirectories(dir);
                Desktop.getDesktop().open(dir.toFile());
            } catch (Exception e) {
                setStatus("Can't open " + dir);
            }
        } else if (pick == 1 && channel != null) {
            try {
                // Without the version file the client no longer counts as current, and without the
                // record no stored hash matches, so the next Play downloads every asset again. The
                // jar itself is left in place.
                Files.deleteIfExists(versionPath(selected, channel));
                Files.deleteIfExists(dir.resolve(".waystone-files"));
                setStatus("The next Play downloads " + selected.name + " again.");
            } catch (IOException e) {
                setStatus(e.getMessage());
            }
        }
    }

    /**
     * Sets both the window flag and the button's own flag, which swaps its label for "WORKING...".
     */
    private void setBusy(boolean b) {
        busy = b;
        play.setEnabled(!b && selected != null && channel != null);
        play.busy = b;
        play.repaint();
    }

    private void setStatus(String s) {
        // Null or empty text becomes one space, so the label keeps its height and the action bar
        // doesn't shift.
        status.setText(s == null || s.isEmpty() ? " " : s);
    }

    /**
     * Id of the last world chosen, from last-world.txt under WaystoneApi.HOME; null when absent or
     * unreadable.
     */
    private static String remembered() {
        try {
            Path p = WaystoneApi.HOME.resolve("last-world.txt");
            return Files.isRegularFile(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Called on every select, including the reselect after each refresh, so the file always names
     * the current world.
     */
    private static void remember(String id) {
        try {
            Files.createDirectories(WaystoneApi.HOME);
            Files.write(WaystoneApi.HOME.resolve("last-world.txt"), id.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Remembering the last world is a nicety - losing it is not an error.
        }
    }

    // --- Components -----------------------------------------------------------

    /** The selected world's art with its name laid over it, full bleed. */
    private final class Hero extends JComponent {
        /**
         * A null layout with no children; clicks are hit-tested against the same rectangles that
         * paint draws.
         */
        Hero() {
            setLayout(null);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (selected == null) {
                        return;
                    }
                    // links() is recomputed from the current width, so the hit boxes always match
                    // what was last painted.
                    for (Object[] link : links()) {
                        if (((Rectangle) link[0]).contains(e.getPoint())) {
                            open((String) link[1]);
                        }
                    }
                }
            });
        }

        /** (bounds, url, label) of this world's link buttons, right-aligned. */
        List<Object[]> links() {
            // Needs a selected world. Buttons are 86 by 28 px at y 18, laid right to left from a
            // 22 px margin with 8 px gaps, so Discord is rightmost. Example at width 774: Discord
            // at x 666, Website at x 572. A missing link is skipped and the other one moves to the
            // rightmost slot.
            List<Object[]> out = new ArrayList<Object[]>();
            int x = getWidth() - 22;
            for (String[] link : new String[][]{
                    {"Discord", selected.discord},
                    {"Website", selected.website}}) {
                if (link[1] == null || link[1].isEmpty()) {
                    continue;
                }
                int w = 86;
                x -= w;
                out.add(new Object[]{new Rectangle(x, 18, w, 28), link[1], link[0]});
                x -= 8;
            }
            return out;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // With no selection only the large sigil is drawn; (h - 140) / 2 sets it 10 px above
            // centre, y 80 for h 300.
            Graphics2D g = (Graphics2D) graphics.create();
            aa(g);
            int w = getWidth();
            int h = getHeight();
            g.setColor(BG);
            g.fillRect(0, 0, w, h);
            if (selected == null) {
                g.drawImage(Sigil.icon(120), (w - 120) / 2, (h - 140) / 2, null);
                g.dispose();
                return;
            }
            Color acc = accent(selected);
            BufferedImage banner = banners.get(selected.id);
            // Without a banner, the art is a radial glow centred at 70% across and 30% down, with
            // a radius of 70% of the width.
            if (banner != null) {
                // Cover crop: scale to fill, keep the banner's centre.
                double sc = Math.max(w / (double) banner.getWidth(), h / (double) banner.getHeight());
                int bw = (int) (banner.getWidth() * sc);
                int bh = (int) (banner.getHeight() * sc);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(banner, (w - bw) / 2, (h - bh) / 2, bw, bh, null);
            } else {
                // No art: a radial glow in the accent colour.
                g.setPaint(new RadialGradientPaint(w * 0.7f, h * 0.3f, w * 0.7f,
                        new float[]{0f, 1f}, new Color[]{alpha(acc, 120), BG}));
                g.fillRect(0, 0, w, h);
            }
            // Fade the bottom of the art into BG so the name stays readable.
            g.setPaint(new GradientPaint(0, h * 0.35f, alpha(BG, 0),
                    0, h, BG));
            g.fillRect(0, 0, w, h);

            g.setFont(new Font(Font.SERIF, Font.BOLD, 40));
            // The dark copy is drawn 2 px right and down first, so it shows as a shadow under the
            // TEXT copy.
            g.setColor(new Color(0, 0, 0, 170));
            g.drawString(selected.name, 28, h - 58);
            g.setColor(TEXT);
            g.drawString(selected.name, 26, h - 60);
            if (selected.tagline != null && !selected.tagline.isEmpty()) {
                g.setFont(getFont().deriveFont(Font.PLAIN, 14f));
                // The tagline is tinted 35% of the way from TEXT toward the accent.
                g.setColor(mix(TEXT, acc, 0.35));
                g.drawString(selected.tagline, 28, h - 32);
            }
            // Accent rule under the name.
            g.setColor(acc);
            g.fillRect(28, h - 22, 60, 3);

            for (Object[] link : links()) {
                Rectangle r = (Rectangle) link[0];
                g.setColor(new Color(10, 8, 14, 170));
                g.fillRoundRect(r.x, r.y, r.width, r.height, r.height, r.height);
                g.setColor(alpha(acc, 200));
                g.drawRoundRect(r.x, r.y, r.width, r.height, r.height, r.height);
                g.setColor(TEXT);
                g.setFont(getFont().deriveFont(Font.BOLD, 12f));
                FontMetrics fm = g.getFontMetrics();
                String t = (String) link[2];
                // Centred horizontally in its pill; baseline 18 sits the 12 pt text inside the 28
                // px height.
                g.drawString(t, r.x + (r.width - fm.stringWidth(t)) / 2, r.y + 18);
            }
            g.dispose();
        }
    }

    /**
     * Opens the link in the default browser. A malformed URI or a desktop without browse support
     * fails silently.
     */
    private static void open(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ignored) {
        }
    }

    /** A row in the world list: icon or initial, name, live state. */
    private final class WorldCard extends JComponent {
        /**
         * The world this card shows, fixed for its lifetime; cards are rebuilt with new objects
         * after each refresh.
         */
        final WaystoneApi.Server s;
        boolean hover;

        WorldCard(WaystoneApi.Server s) {
            this.s = s;
            // The unbounded maximum width lets BoxLayout stretch the card across the list; the
            // height stays at 66.
            setPreferredSize(new Dimension(266, 66));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 66));
            setAlignmentX(LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clicking the selected card does nothing. Picking another card resets its
                    // channel to the first visible one.
                    if (selected != s) {
                        select(s, true);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            aa(g);
            int w = getWidth();
            int h = getHeight();
            // Identity comparison works because loadServers rebuilds the cards before reselecting
            // from the same new objects.
            boolean on = selected == s;
            Color acc = accent(s);
            RoundRectangle2D r = new RoundRectangle2D.Float(0, 0, w - 1, h - 1, 14, 14);
            // The selected card is tinted 16% toward its accent and gets an accent outline and
            // left bar; hover uses a lighter fixed colour.
            g.setColor(on ? mix(CARD, acc, 0.16) : (hover ? new Color(34, 29, 45) : CARD));
            g.fill(r);
            g.setColor(on ? alpha(acc, 190) : EDGE);
            g.draw(r);
            if (on) {
                g.setColor(acc);
                g.fillRoundRect(0, 12, 4, h - 24, 4, 4);
            }

            BufferedImage icon = icons.get(s.id);
            // The 44 px icon is centred vertically: (66 - 44) / 2 = 11 at the preferred height.
            int ix = 12, iy = (h - 44) / 2;
            if (icon != null) {
                Shape clip = g.getClip();
                // The rounded clip trims the icon's corners; restoring the old clip keeps later
                // drawing unclipped.
                g.setClip(new RoundRectangle2D.Float(ix, iy, 44, 44, 12, 12));
                g.drawImage(icon, ix, iy, 44, 44, null);
                g.setClip(clip);
            } else {
                g.setPaint(new GradientPaint(ix, iy, acc, ix + 44, iy + 44, mix(acc, Color.BLACK, 0.55)));
                g.fillRoundRect(ix, iy, 44, 44, 12, 12);
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SERIF, Font.BOLD, 22));
                // The fallback tile shows the name's first character, upper-cased, on an accent
                // gradient.
                String init = s.name.substring(0, 1).toUpperCase();
                FontMetrics fm = g.getFontMetrics();
                g.drawString(init, ix + (44 - fm.stringWidth(init)) / 2, iy + 31);
            }

            g.setColor(TEXT);
            g.setFont(getFont().deriveFont(Font.BOLD, 14f));
            g.drawString(s.name, 68, 28);

            // The state line comes from the first non-hidden channel: players
            // when reported, Coming soon when the world has no such channel.
            WaystoneApi.Channel c = null;
            // showHidden is not consulted, so the list's state line never reflects a test build.
            for (WaystoneApi.Channel x : s.channels) {
                if (!x.hidden) {
                    c = x;
                    break;
                }
            }
            String line;
            Color dot;
            if (c == null) {
                line = "Coming soon";
                dot = GOLD;
            } else if (c.online) {
                // A player count below zero means none was reported, so only "Online" is shown.
                line = c.players >= 0 ? c.players + " playing" : "Online";
                dot = new Color(110, 220, 140);
            } else {
                line = "Offline";
                dot = new Color(200, 90, 90);
            }
            g.setColor(dot);
            g.fillOval(68, 39, 8, 8);
            g.setColor(MUTED);
            g.setFont(getFont().deriveFont(12f));
            g.drawString(line, 82, 47);
            g.dispose();
        }
    }

    /** One news card: coloured rule, title, date, body, read-more link. */
    private static final class NewsCard extends JPanel {
        /**
         * The accent colours the 3 px left rule and the read-more link.
         */
        NewsCard(WaystoneApi.News item, Color acc) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBackground(CARD);
            setAlignmentX(LEFT_ALIGNMENT);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 3, 0, 0, acc),
                    new EmptyBorder(10, 14, 10, 14)));
            // Title and date are escaped before going into HTML; the date's inline colour is the
            // same value as MUTED.
            JLabel title = new JLabel("<html><b>" + esc(item.title) + "</b>&nbsp;&nbsp;<span style='color:#968ea8'>"
                    + esc(item.date) + "</span></html>");
            title.setForeground(TEXT);
            title.setFont(title.getFont().deriveFont(13.5f));
            add(title);
            if (item.body != null && !item.body.isEmpty()) {
                add(Box.createVerticalStrut(4));
                add(text(item.body, new Color(206, 200, 218), 12.5f, false));
            }
            if (item.link != null && !item.link.isEmpty()) {
                JLabel readMore = new JLabel("<html><u>Read more</u></html>");
                readMore.setForeground(acc);
                readMore.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                readMore.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        open(item.link);
                    }
                });
                add(Box.createVerticalStrut(4));
                add(readMore);
            }
            // The unbounded width lets BoxLayout stretch the card across the news column; the
            // height may grow up to 400 px past the preferred height measured here.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height + 400));
        }
    }

    /** A channel pill; the picker only exists for multi-build worlds. */
    private static final class Pill extends JButton {
        /**
         * on and acc are fixed at construction; refreshChannels replaces the pills instead of
         * toggling them.
         */
        final boolean on;
        final Color acc;

        Pill(String text, boolean on, Color acc) {
            super(text);
            this.on = on;
            this.acc = acc;
            setFont(getFont().deriveFont(Font.BOLD, 11.5f));
            setForeground(on ? Color.WHITE : MUTED);
            setFocusPainted(false);
            setContentAreaFilled(false);
            setBorder(new EmptyBorder(4, 12, 4, 12));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            aa(g);
            // An arc equal to the height gives fully rounded ends. contentAreaFilled is off, so
            // the look and feel paints no background over this fill.
            g.setColor(on ? alpha(acc, 210) : CARD);
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
            g.setColor(on ? acc : EDGE);
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
            g.dispose();
            // Called last, so the button's own text is drawn on top of the custom pill.
            super.paintComponent(graphics);
        }
    }

    /** The Discord join button: a glossy Blurple pill with a chat glyph. */
    private static final class DiscordButton extends JButton {
        /**
         * The button's base colour; the gradient, the glyph's eyes and the hover lift all derive
         * from it.
         */
        private static final Color BLURPLE = new Color(88, 101, 242);
        boolean hover;

        DiscordButton() {
            super("DISCORD");
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            aa(g);
            int w = getWidth();
            int h = getHeight();

            // Glossy top-to-bottom Blurple gradient; lifts on hover.
            Color top = mix(BLURPLE, Color.WHITE, hover ? 0.22 : 0.08);
            // Hovering lightens the top of the gradient 22% toward white instead of 8%; the bottom
            // is always 22% toward black.
            Color bot = mix(BLURPLE, Color.BLACK, 0.22);
            g.setPaint(new GradientPaint(0, 0, top, 0, h, bot));
            g.fillRoundRect(3, 3, w - 6, h - 6, 14, 14);
            g.setColor(alpha(Color.WHITE, 70));
            g.drawRoundRect(3, 3, w - 7, h - 7, 14, 14);

            // The glyph - a rounded body with two eyes and a tail, in white.
            g.setFont(getFont().deriveFont(Font.BOLD, 13f));
            // Glyph, gap and label are measured as one block and centred. Example: a 60 px label
            // gives 20 + 8 + 60 = 88, so x = (132 - 88) / 2 = 22.
            FontMetrics fm = g.getFontMetrics();
            String t = getText();
            int bw = 20;
            int bh = 14;
            int gap = 8;
            int total = bw + gap + fm.stringWidth(t);
            int x = (w - total) / 2;
            int cy = h / 2;
            g.setColor(Color.WHITE);
            g.fillRoundRect(x, cy - bh / 2 - 1, bw, bh, 8, 8);
            // A small white triangle below the left of the body forms the speech tail.
            g.fillPolygon(new int[]{x + 4, x + 10, x + 4},
                    new int[]{cy + bh / 2 - 3, cy + bh / 2 - 1, cy + bh / 2 + 4}, 3);
            g.setColor(BLURPLE);
            g.fillOval(x + 5, cy - 3, 4, 4);
            g.fillOval(x + 11, cy - 3, 4, 4);

            g.setColor(Color.WHITE);
            // (h + ascent - descent) / 2 centres the text's visible height on the button.
            g.drawString(t, x + bw + gap, (h + fm.getAscent() - fm.getDescent()) / 2);
            g.dispose();
        }
    }

    /** The PLAY button, drawn in the selected world's accent colour. */
    private static final class PlayButton extends JButton {
        /**
         * accent is set by refreshChannels and busy by setBusy; paintComponent reads both on every
         * repaint.
         */
        Color accent = GOLD;
        boolean busy;
        boolean hover;

        PlayButton() {
            super("PLAY");
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            aa(g);
            int w = getWidth();
            int h = getHeight();
            // The enabled state drives the whole look: accent gradient and glow when enabled, flat
            // grey and MUTED text when disabled.
            boolean on = isEnabled();

            Color top = on ? mix(accent, Color.WHITE, hover ? 0.28 : 0.15) : new Color(60, 54, 72);
            Color bot = on ? mix(accent, Color.BLACK, 0.25) : new Color(40, 36, 50);
            if (on) { // the glow around the button
                g.setColor(alpha(accent, hover ? 90 : 55));
                g.fillRoundRect(0, 0, w, h, 18, 18);
            }
            g.setPaint(new GradientPaint(0, 0, top, 0, h, bot));
            g.fillRoundRect(3, 3, w - 6, h - 6, 14, 14);
            g.setColor(on ? alpha(Color.WHITE, 70) : EDGE);
            g.drawRoundRect(3, 3, w - 7, h - 7, 14, 14);

            String t = busy ? "WORKING..." : getText();
            // Labels longer than 8 characters ("WORKING...", "COMING SOON") drop to 16 pt so they
            // fit the 200 px button.
            g.setFont(new Font(Font.SERIF, Font.BOLD, t.length() > 8 ? 16 : 22));
            FontMetrics fm = g.getFontMetrics();
            // drawSpaced adds 2 px after every character, so subtracting length - 1 shifts the
            // text left by about half that extra. For "PLAY" the shift is 3 px.
            int tx = (w - fm.stringWidth(t)) / 2 - (t.length() - 1);
            int ty = (h + fm.getAscent() - fm.getDescent()) / 2;
            drawSpaced(g, t, tx, ty, 2f, on ? Color.WHITE : MUTED);
            g.dispose();
        }
    }

    /**
     * A scrollable that tracks the width of its viewport but not its height,
     * so the content fills the pane's width and scrolls vertically.
     */
    private static final class Tracking extends JPanel implements Scrollable {
        /**
         * Used as the direct view of the sidebar and news scroll panes.
         */
        Tracking(LayoutManager layout) {
            super(layout);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A block scroll (track click or page key) moves one full visible height.
            return visibleRect.height;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    // --- Shared paint helpers ---------------------------------------------------
    static void aa(Graphics2D g) {
        // Turns on shape and text antialiasing on the given Graphics; every custom painter here
        // calls it first.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Draws one character at a time, advancing by its width plus spacing. Spacing is also added
     * after the last character, and the font's kerning between characters is not applied.
     */
    static void drawSpaced(Graphics2D g, String s, float x, float y, float spacing, Color c) {
        g.setColor(c);
        FontMetrics fm = g.getFontMetrics();
        for (char ch : s.toCharArray()) {
            g.drawString(String.valueOf(ch), x, y);
            x += fm.charWidth(ch) + spacing;
        }
    }

    /**
     * Linear blend per channel: t 0 gives a and t 1 gives b, and the result is always opaque.
     * Casting truncates: mixing BLURPLE (88,101,242) with black at 0.22 gives (68,78,188).
     */
    static Color mix(Color a, Color b, double t) {
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    /**
     * a must be 0 to 255, otherwise the Color constructor throws IllegalArgumentException.
     */
    static Color alpha(Color c, int a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    // --- The Waystone sigil: a stone and its rune, drawn once per size and cached --
    static final class Sigil {
        /**
         * Holds one image per pixel size; the static method is synchronized, so the plain HashMap
         * is only touched under the class lock.
         */
        private static final Map<Integer, BufferedImage> CACHE = new HashMap<Integer, BufferedImage>();

        static synchronized BufferedImage icon(int size) {
            BufferedImage img = CACHE.get(size);
            if (img != null) {
                return img;
            }
            img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            aa(g);
            // The sigil is drawn in a 64-unit design space scaled to the requested size: 28 px
            // uses a scale of 0.4375.
            float s = size / 64f;
            g.scale(s, s);
            // the glow behind the stone
            g.setPaint(new RadialGradientPaint(32f, 34f, 30f,
                    new float[]{0f, 1f}, new Color[]{alpha(GOLD, 110), alpha(GOLD, 0)}));
            g.fillOval(2, 4, 60, 60);
            // the stone: a tall rounded tablet
            GeneralPath stone = new GeneralPath();
            stone.moveTo(20, 60);
            stone.lineTo(17, 26);
            stone.curveTo(18, 12, 26, 5, 32, 4);
            stone.curveTo(39, 5, 47, 13, 47, 26);
            stone.lineTo(44, 60);
            stone.closePath();
            g.setPaint(new GradientPaint(17, 4, new Color(96, 88, 112), 47, 60, new Color(36, 31, 46)));
            g.fill(stone);
            g.setColor(PANEL);
            g.setStroke(new BasicStroke(1.6f));
            g.draw(stone);
            // the rune, carved into the face
            g.setColor(new Color(240, 205, 128));
            g.setStroke(new BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            GeneralPath rune = new GeneralPath();
            rune.moveTo(32, 16);
            rune.lineTo(39, 26);
            rune.lineTo(32, 36);
            rune.lineTo(25, 26);
            rune.closePath();
            g.draw(rune);
            g.drawLine(32, 36, 32, 48);
            g.drawLine(27, 44, 37, 44);
            // the gold base line
            g.setColor(alpha(GOLD, 160));
            g.fillRoundRect(12, 58, 40, 3, 3, 3);
            g.dispose();
            CACHE.put(size, img);
            return img;
        }
    }

    /** The startup log, mirroring everything on stdout and stderr. */
    static final Path STARTUP_LOG = LauncherConfig.CACHE_DIR.resolve("waystone.log");
    /**
     * volatile because the uncaught-exception handler reads it on whichever thread failed, while
     * the event thread sets it.
     */
    private static volatile boolean windowShown;

    public static void main(String[] args) {
        // Until the window is shown, an uncaught error gets a dialog carrying the reason.
        startLog();
        // Before the window is shown, an error on any thread gets a dialog; afterwards only the
        // stack trace is printed, and the tee copies it to the log.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (!windowShown) {
                startupFailed("Waystone hit an error while starting", e);
            } else {
                e.printStackTrace();
            }
        });
        try {
            // The cross-platform look and feel keeps the custom colours and flat buttons looking
            // the same on every OS.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {
            // Keep the default look and feel.
        }
        UIManager.put("ToolTip.background", CARD);
        UIManager.put("ToolTip.foreground", TEXT);
        // The window is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            try {
                WaystoneApp app = new WaystoneApp();
                app.setVisible(true);
                app.toFront();
                windowShown = true;
                // Log where the window opened.
                System.out.println("Waystone: window shown at " + app.getBounds()
                        + " on " + app.getGraphicsConfiguration().getBounds());
                // Showing the empty list first gives "Loading worlds..." while the first fetch
                // runs.
                app.rebuildList();
                app.loadServers(true);
                app.selfUpdate();
            } catch (Throwable e) {
                startupFailed("Waystone couldn't open its window", e);
            }
        });
    }

    /** Tees stdout and stderr to the startup log and prints the machine's vitals. */
    private static void startLog() {
        // Opens the log with a FileOutputStream that truncates it, so it holds only the current
        // run. Both streams are replaced with tees that write to the original stream and to the
        // file.
        try {
            Files.createDirectories(LauncherConfig.CACHE_DIR);
            // autoflush is on, so each println reaches the file at once and survives a sudden
            // exit.
            PrintStream file = new PrintStream(new FileOutputStream(STARTUP_LOG.toFile()), true, "UTF-8");
            PrintStream out = System.out, err = System.err;
            System.setOut(new PrintStream(new OutputStream() {
                @Override public void write(int b) { out.write(b); file.write(b); }
                @Override public void write(byte[] b, int o, int l) { out.write(b, o, l); file.write(b, o, l); }
            }, true));
            System.setErr(new PrintStream(new OutputStream() {
                @Override public void write(int b) { err.write(b); file.write(b); }
                @Override public void write(byte[] b, int o, int l) { err.write(b, o, l); file.write(b, o, l); }
            }, true));
        } catch (Exception e) {
            e.printStackTrace(); // best effort: the launcher runs without a log
        }
        // Printed after the tee is in place so the version, Java runtime and OS details land in
        // the log; a null own version prints as "null".
        System.out.println("Waystone " + LauncherSelfUpdate.ownVersion() + " starting " + new Date());
        System.out.println("Java " + System.getProperty("java.version") + " ("
                + System.getProperty("java.vendor") + ") at " + System.getProperty("java.home"));
        System.out.println(System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch")
                + ", user.home " + System.getProperty("user.home")
                + ", d3d " + System.getProperty("sun.java2d.d3d"));
    }

    private static void startupFailed(String what, Throwable e) {
        e.printStackTrace();
        StringBuilder sb = new StringBuilder(what).append(":\n").append(e).append('\n');
        // Only the top frames go into the dialog.
        StackTraceElement[] st = e.getStackTrace();
        // At most six frames: a short trace gets all its frames, a deep one only its top six.
        for (int i = 0; i < Math.min(6, st.length); i++) sb.append("    at ").append(st[i]).append('\n');
        sb.append("\nPlease send this screenshot, or the file\n").append(STARTUP_LOG)
                .append("\nto the Gartavia Discord.");
        try {
            // A null parent centres the dialog on screen. Without a display this call throws,
            // which the catch absorbs.
            JOptionPane.showMessageDialog(null, sb.toString(),
                    "Waystone", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
            // No display, nothing more to do: the log file stands.
        }
    }

    /** Offers to install a newer launcher when one is published. */
    private void selfUpdate() {
        // A null own version skips the check entirely.
        String own = LauncherSelfUpdate.ownVersion();
        if (own == null) {
            return; // dev build
        }
        new SwingWorker<LauncherSelfUpdate.LatestInfo, Void>() {
            @Override
            protected LauncherSelfUpdate.LatestInfo doInBackground() throws Exception {
                // The fetch runs off the event thread; any failure surfaces through get() in
                // done().
                return LauncherSelfUpdate.fetchLatest();
            }

            @Override
            protected void done() {
                try {
                    LauncherSelfUpdate.LatestInfo latest = get();
                    // An update is offered whenever the published version string differs from own
                    // and a download URL exists.
                    if (latest.downloadUrl == null || own.equals(latest.version)) {
                        return;
                    }
                    int choice = JOptionPane.showConfirmDialog(WaystoneApp.this,
                            "Waystone " + latest.version + " is available. Update now?",
                            "Waystone update", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    if (choice == JOptionPane.YES_OPTION) {
                        try {
                            LauncherSelfUpdate.downloadAndLaunchInstaller(latest.downloadUrl);
                        } catch (IOException e) {
                            JOptionPane.showMessageDialog(WaystoneApp.this, "Couldn't update Waystone: "
                                    + e.getMessage(), "Waystone update", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // Reached only when the installer started without an IOException; the
                        // launcher then exits.
                        System.exit(0);
                    }
                } catch (Exception ignored) {
                    // A failed update check is ignored.
                }
            }
        }.execute();
    }
}
