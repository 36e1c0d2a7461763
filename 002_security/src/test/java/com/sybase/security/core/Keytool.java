package com.sybase.security.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the JDK's keytool to make the keys, certificates and CRLs the tests need.
 */
final class Keytool
{
    static final String PASSWORD = "changeit";

    private Keytool()
    {
    }

    /** Runs keytool in dir on a PKCS12 store with the shared password; fails on a non-zero exit. */
    static void run(File dir, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        cmd.addAll(Arrays.asList(args));
        // Appended to every command, so all stores share one password and the PKCS12 type.
        cmd.addAll(Arrays.asList("-storepass", PASSWORD, "-keypass", PASSWORD, "-storetype", "PKCS12"));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall keytool. stderr is
        // merged in so it shows in the failure message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), cmd + "\n" + out);
    }
}
