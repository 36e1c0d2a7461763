/*
 * Runs JarMainClass in a child JVM with a chosen entry placed first on its class path and checks
 * what it prints. A jar whose manifest has a "csi" section should be named and its attributes
 * listed. A directory placed first should get a message that no jar came first.
 */
package com.sybase.security.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JarMainClassTest
{
    /**
     * The entry under test goes in front of this JVM's own class path, so the child still finds
     * JarMainClass while firstEntry comes first. Standard error is merged into standard output, so
     * the returned text holds both, and a nonzero exit code fails the test.
     */
    private static String run(String firstEntry) throws Exception
    {
        String cp = firstEntry + File.pathSeparator + System.getProperty("java.class.path");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
                JarMainClass.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    public void printsCsiSectionOfFirstJar(@TempDir Path dir) throws Exception
    {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes csi = new Attributes();
        csi.putValue("Version", "9.8.7");
        csi.putValue("Build-Time", "today");
        mf.getEntries().put("csi", csi);
        File jar = dir.resolve("v.jar").toFile();
        // The jar holds only the manifest, which the stream writes when the jar is opened and
        // finishes on close.
        new JarOutputStream(new FileOutputStream(jar), mf).close();

        String out = run(jar.getPath());
        assertTrue(out.contains("Version information for " + jar.getPath()), out);
        assertTrue(out.contains("Version: 9.8.7"), out);
        assertTrue(out.contains("Build-Time: today"), out);
        assertTrue(!out.contains("!"), out);

        // The temporary directory itself is a class path entry that is not a jar.
        assertTrue(run(dir.toString()).contains("No jar file was found first on the class path"));
    }
}
