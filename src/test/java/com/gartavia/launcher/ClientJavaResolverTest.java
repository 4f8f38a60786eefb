/*
 * Checks resolveJavaAtLeast against a Java 99 home made of an empty bin/java and a release file.
 * The running JVM serves a lower demand, 99 finds that home through JAVA_HOME, and 100 finds
 * nothing, as long as no installed Java reports 100 or more.
 */
package com.gartavia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ClientJavaResolverTest {

    @Test
    public void aNewEnoughJavaIsTheRunningOneOrOneWhoseReleaseFileSaysSo() throws Exception {
        // The build points JAVA_HOME at this folder: a Java 99 install.
        Path home = Paths.get(System.getenv("JAVA_HOME"));
        Path java = Files.createDirectories(home.resolve("bin")).resolve("java");
        Files.write(java, new byte[0]);
        Files.write(home.resolve("release"), "IMPLEMENTOR=\"Test\"\nJAVA_VERSION=\"99.0.1\"\n"
                .getBytes(StandardCharsets.UTF_8));

        assertEquals(ClientJavaResolver.resolveClientJavaExecutable(), ClientJavaResolver.resolveJavaAtLeast(8));
        assertEquals(java.toString(), ClientJavaResolver.resolveJavaAtLeast(99));
        assertNull(ClientJavaResolver.resolveJavaAtLeast(100));
    }
}
