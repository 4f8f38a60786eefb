/*
 * Finds a java executable for starting a game client. resolveClientJavaExecutable returns the
 * launcher's own java. resolveJavaAtLeast first checks the running JVM and otherwise tries
 * candidate homes in order: JAVA_HOME first, then every entry of the usual install folders. It
 * takes the first home whose bin holds a java file and whose release file gives a high enough
 * major version. major turns both the running specification version and a release JAVA_VERSION
 * into one number.
 */
package com.gartavia.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picks the java that a game client runs on. */
final class ClientJavaResolver {

    /** Where Java installs usually live; each folder in them is a Java home. */
    private static final String[] JVM_FOLDERS = {
            "/usr/lib/jvm", "C:\\Program Files\\Java", "/Library/Java/JavaVirtualMachines"};

    private ClientJavaResolver() {
    }

    /** The java for clients of Java 8 and older: the one running the launcher. */
    static String resolveClientJavaExecutable() {
        return javaIn(Paths.get(System.getProperty("java.home")));
    }

    /**
     * A java whose major version is at least {@code major}: the running one
     * when it is, else an installed one, told by its release file; null when
     * there is none.
     */
    static String resolveJavaAtLeast(int major) {
        // java.specification.version is "1.8" on Java 8 and "17" on Java 17, so major yields 8 or
        // 17 either way; a running JVM that is new enough wins without any disk access.
        if (major(System.getProperty("java.specification.version")) >= major) {
            return resolveClientJavaExecutable();
        }
        List<Path> homes = new ArrayList<Path>();
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isEmpty()) {
            homes.add(Paths.get(javaHome));
        }
        for (String folder : JVM_FOLDERS) {
            File[] found = new File(folder).listFiles();
            if (found == null) {
                continue;
            }
            // listFiles returns entries in no fixed order, so sorting by path makes the scan
            // repeatable. The first match wins, not the newest: with jdk-11 and jdk-17 present and
            // major 11, jdk-11 is picked.
            Arrays.sort(found);
            for (File f : found) {
                homes.add(f.toPath());
                homes.add(f.toPath().resolve("Contents").resolve("Home")); // macOS bundles
            }
        }
        for (Path home : homes) {
            String java = javaIn(home);
            if (new File(java).isFile() && releaseMajor(home) >= major) {
                return java;
            }
        }
        return null;
    }

    private static String javaIn(Path home) {
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        return home.resolve("bin").resolve(windows ? "java.exe" : "java").toString();
    }

    /** The major version in a Java home's release file (JAVA_VERSION="17.0.2"), or 0. */
    private static int releaseMajor(Path home) {
        try {
            for (String line : Files.readAllLines(home.resolve("release"), StandardCharsets.UTF_8)) {
                if (line.startsWith("JAVA_VERSION=")) {
                    // 13 is the length of JAVA_VERSION=, so the line JAVA_VERSION="17.0.2" leaves
                    // 17.0.2 once the quotes are removed, which gives 17.
                    return major(line.substring(13).replace("\"", ""));
                }
            }
        } catch (IOException | RuntimeException e) {
            // No release file, or one that can't be read: not a usable Java.
        }
        return 0;
    }

    /** "1.8.0_392" is 8, "17.0.2" and "17" are 17. */
    private static int major(String version) {
        String[] parts = version.split("[._+-]");
        int first = Integer.parseInt(parts[0]);
        return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
    }
}
