/*
 * Reads the server's launcher/latest JSON and runs a downloaded installer. fetchLatest makes a
 * relative downloadUrl absolute so that downloadAndLaunchInstaller can fetch it into the cache
 * folder. A jar installer starts on the launcher's own java; any other file is marked executable
 * and run directly.
 */
package com.gartavia.launcher;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Finds out whether the server publishes a newer launcher, and installs it. */
final class LauncherSelfUpdate {

    /** The newest launcher the server publishes. */
    static final class LatestInfo {
        String version;
        String downloadUrl;
    }

    private LauncherSelfUpdate() {
    }

    /** The version in the launcher jar's manifest; null when not run from the jar (a dev build). */
    static String ownVersion() {
        return LauncherSelfUpdate.class.getPackage().getImplementationVersion();
    }

    static LatestInfo fetchLatest() throws IOException {
        LatestInfo latest = WaystoneApi.json("launcher/latest", LatestInfo.class);
        if (latest.downloadUrl != null) {
            latest.downloadUrl = WaystoneApi.resolve(latest.downloadUrl);
        }
        return latest;
    }

    /** Downloads the installer into the cache and starts it; a .jar runs on the launcher's own Java. */
    static void downloadAndLaunchInstaller(String url) throws IOException {
        // The last path segment names the file; a URL ending in a slash gives an empty name, so a
        // fixed name is used instead.
        String name = url.substring(url.lastIndexOf('/') + 1);
        Path file = LauncherConfig.CACHE_DIR.resolve(name.isEmpty() ? "waystone-installer" : name);
        WaystoneApi.save(url, file, pct -> {
        });
        List<String> cmd = new ArrayList<String>();
        if (name.endsWith(".jar")) {
            cmd.add(ClientJavaResolver.resolveClientJavaExecutable());
            cmd.add("-jar");
        } else {
            file.toFile().setExecutable(true);
        }
        cmd.add(file.toString());
        // inheritIO sends the installer's output to the launcher's own streams; the process is
        // started and not waited for.
        new ProcessBuilder(cmd).inheritIO().start();
    }
}
