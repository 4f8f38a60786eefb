/*
 * Checks that image falls back to the cached copy when the server refuses connections, and returns
 * null when there is no cached copy or no URL.
 */
package com.gartavia.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class WaystoneApiTest {

    @Test
    public void artComesFromTheCacheWhenTheServerCantBeReached() throws Exception {
        // user.home and waystone.server are read when LauncherConfig and WaystoneApi first load,
        // so both are set first. The port was bound and then closed, so requests to it are
        // refused.
        System.setProperty("user.home", Files.createTempDirectory(
                Files.createDirectories(Paths.get("target/unit")), "home").toAbsolutePath().toString());
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("waystone.server", "http://localhost:" + closed.getLocalPort() + "/");
        }
        Files.createDirectories(LauncherConfig.CACHE_DIR);
        Files.copy(Paths.get("stubs/data/art/gartavia-icon.png"), LauncherConfig.CACHE_DIR.resolve("g-icon.png"));

        assertNotNull(WaystoneApi.image("art/gartavia-icon.png", "g-icon.png"));
        // Nothing is cached under that name, so the failed download leaves null.
        assertNull(WaystoneApi.image("art/gartavia-icon.png", "never-cached.png"));
        assertNull(WaystoneApi.image(null, "g-icon.png"));
    }
}
