/*
 * Launches the account check programs in separate JVMs and checks their printed output. Granted
 * roles appear as lines starting with "Role: ", and a failed login prints a fixed message while
 * the process still exits with 0.
 */
package com.sybase.security.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The account check programs against the local account named by csi.test.user
 * (made by .ci/run, groups csigrp1 and csigrp2).
 */
public class OsProgramsTest
{
    private static final String USER = System.getProperty("csi.test.user");
    private static final String PASSWORD = System.getProperty("csi.test.password");

    private static String run(Class<?> program, String... args) throws Exception
    {
        // The child JVM gets the test's java.library.path and class path, so it loads the same
        // program classes and native libraries. The program's own arguments follow the five fixed
        // entries.
        String[] command = new String[5 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Djava.library.path=" + System.getProperty("java.library.path");
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = program.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        // Standard error is merged into the output, and all of it is read before waitFor, so the
        // child cannot stall on a full pipe. A nonzero exit fails the test with the captured
        // output as the message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    private static Set<String> roles(String out)
    {
        Set<String> roles = new TreeSet<String>();
        for (String line : out.split("\\R")) {
            if (line.startsWith("Role: ")) {
                // Six is the length of the "Role: " prefix, so "Role: csigrp1" yields csigrp1. \R
                // splits on any line-break sequence.
                roles.add(line.substring(6));
            }
        }
        return roles;
    }

    @Test
    public void unixProxyAuthPrintsGroupsOrLoginFailed() throws Exception
    {
        String out = run(UnixProxyAuth.class, USER, PASSWORD);
        assertTrue(roles(out).containsAll(Set.of(USER, "csigrp1", "csigrp2")), out);

        assertEquals("Login Failed.", run(UnixProxyAuth.class, USER, PASSWORD + "x").trim());
        assertEquals("Login Failed.", run(UnixProxyAuth.class, "csi-no-such-user", PASSWORD).trim());
    }

    @Test
    public void ntProxyAuthPrintsGroupsForThisMachineOnly() throws Exception
    {
        String host = InetAddress.getLocalHost().getHostName();
        String out = run(NTProxyAuth.class, USER + "@" + host, PASSWORD);
        assertTrue(roles(out).containsAll(Set.of(USER, "csigrp1", "csigrp2")), out);
        // A name typed without a domain must yield the same role set as the name with this host's
        // domain.
        assertEquals(roles(out), roles(run(NTProxyAuth.class, USER, PASSWORD)));

        out = run(NTProxyAuth.class, USER + "@" + host, PASSWORD + "x");
        assertTrue(out.startsWith("Login failed (authentication failed)") && out.contains("FailedLoginException"), out);
        out = run(NTProxyAuth.class, USER + "@other-domain", PASSWORD);
        assertTrue(out.startsWith("Login failed (authentication failed)") && roles(out).isEmpty(), out);
    }
}
