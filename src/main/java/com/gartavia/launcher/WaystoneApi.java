/*
 * Talks to the server over HTTP and turns its JSON into the nested types below with one shared
 * Gson. Every request goes through open, which accepts only a 200 answer, and every path is made
 * absolute by resolve against LauncherConfig.SERVER. save streams a body to a file with percentage
 * callbacks, and image, download and the self-update all reuse it. sha256 hashes what landed on
 * disk so callers can compare it with Build.hashes.
 */
package com.gartavia.launcher;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;

import com.google.gson.Gson;

/** The client of the Waystone server: the world list, world art, builds and their files. */
final class WaystoneApi {

    /** The launcher's own folder. */
    static final Path HOME = Paths.get(System.getProperty("user.home"), ".waystone");

    private static final Gson GSON = new Gson();

    /** A world, as the server describes it. */
    static final class Server {
        String id;
        String name;
        String tagline;
        String description;
        String accent;
        String icon;
        String banner;
        String discord;
        String website;
        String installDir;
        String jarFile;
        String versionFile;
        int javaVersion;
        /**
         * When the JSON has no channels or news key, these empty lists stay, because Gson builds
         * the object through its no-argument constructor, which runs the initializers; players
         * keeps -1 the same way.
         */
        List<Channel> channels = new ArrayList<Channel>();
        List<News> news = new ArrayList<News>();
    }

    /** One build of a world (live, test, ...) and its game server's state. */
    static final class Channel {
        String id;
        String label;
        boolean hidden;
        boolean online;
        /** -1 when the server reports no count. */
        int players = -1;
    }

    static final class News {
        String title;
        String date;
        String body;
        String link;
    }

    /** What a channel serves: its version, its files, which one is the client jar, and their hashes. */
    static final class Build {
        String version;
        List<String> files = new ArrayList<String>();
        String jarAsset;
        /** asset -&gt; "sha256:&lt;hex&gt;" */
        Map<String, String> hashes;
    }

    private WaystoneApi() {
    }

    static List<Server> servers() throws IOException {
        return Arrays.asList(json("servers", Server[].class));
    }

    /**
     * A world's icon or banner, kept in the cache so that it still shows when
     * the server can't be reached; null when the world has none.
     */
    static BufferedImage image(String url, String cacheName) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Path cached = LauncherConfig.CACHE_DIR.resolve(cacheName);
        // Fetched on every call so the cached copy follows the server; a failed request leaves the
        // earlier file in place, because save opens nothing for writing until open has had a 200.
        try {
            save(resolve(url), cached, pct -> {
            });
        } catch (IOException e) {
            // Use the copy from an earlier start, if there is one.
        }
        try {
            // ImageIO.read returns null for a file it can't decode, so a damaged cache file also
            // yields null.
            return Files.isRegularFile(cached) ? ImageIO.read(cached.toFile()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static Build build(String id, String channel) throws IOException {
        return json("servers/" + id + "/" + channel + "/build", Build.class);
    }

    /** Writes one asset of a build to dest, reporting 0-100 percent as it goes. */
    static void download(String id, String channel, String asset, Path dest, IntConsumer progress)
            throws IOException {
        save(resolve("servers/" + id + "/" + channel + "/files/" + asset), dest, progress);
    }

    static String sha256(Path path) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            // Two lowercase hex digits per byte, 64 characters in all, with no sha256: prefix; a
            // caller comparing with Build.hashes must allow for that prefix.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A URL the server gave, or a path on it, made absolute against the server's address. */
    static String resolve(String url) {
        // An absolute URL comes back unchanged, and a relative one is joined to the server
        // address. This works because SERVER ends in a slash: a base ending in /api plus servers
        // gives /api/servers, while without the slash the last segment would be replaced.
        return URI.create(LauncherConfig.SERVER).resolve(url).toString();
    }

    static <T> T json(String path, Class<T> type) throws IOException {
        HttpURLConnection c = open(resolve(path));
        try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, type);
        }
    }

    /** Downloads url to dest, making its folders. */
    static void save(String url, Path dest, IntConsumer progress) throws IOException {
        HttpURLConnection c = open(url);
        long length = c.getContentLengthLong();
        // toAbsolutePath gives a bare file name a parent folder that can be created.
        Files.createDirectories(dest.toAbsolutePath().getParent());
        int shown = 0;
        progress.accept(0);
        try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(dest)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                // done * 100 is computed in long, so large files don't overflow. For a 200000-byte
                // body, after the first 65536 bytes pct is 6553600 / 200000 = 32. An unknown
                // length (-1) keeps it at 0 until the final 100, and min caps it when more arrives
                // than announced.
                int pct = length > 0 ? (int) Math.min(100, done * 100 / length) : 0;
                if (pct != shown) {
                    progress.accept(pct);
                    shown = pct;
                }
            }
        }
        // Callers always see a final 100, even for an empty or unsized body, but never get it
        // twice.
        if (shown != 100) {
            progress.accept(100);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        // getResponseCode sends the request; any answer other than 200, including other 2xx codes,
        // disconnects and raises an IOException naming the code and the URL.
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("The Waystone server answered " + code + " for " + url);
        }
        return c;
    }
}
