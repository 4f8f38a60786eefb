/*
 * Reads the cache folder and the server address once, when the class loads, from system
 * properties; both must be set before this class is first used, and later changes are ignored.
 */
package com.gartavia.launcher;

import java.nio.file.Path;

/** Where the launcher keeps its files, and which Waystone server it talks to. */
final class LauncherConfig {

    /** The startup log and the cached world art. */
    static final Path CACHE_DIR = WaystoneApi.HOME.resolve("cache");

    /** The Waystone server's address, set with -Dwaystone.server=...; always ends in a slash. */
    static final String SERVER = withSlash(System.getProperty("waystone.server", "http://localhost:8080/"));

    private LauncherConfig() {
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
