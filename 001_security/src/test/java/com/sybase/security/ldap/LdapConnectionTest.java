/*
 * Tests how LDAPLoginModule handles connections, using LdapTestServer's shared directory. Six
 * concurrent logins run through a pool capped at one active connection without new binds by the
 * bind account. A ProviderURL list whose first server refuses connections still works, and context
 * tracking produces log output. For the tracking case, this class's main runs in a child JVM with
 * the system property set; its output is read from a file to check the open and close messages and
 * the final active count.
 */
package com.sybase.security.ldap;

import static com.sybase.security.ldap.LdapTestServer.BIND_DN;
import static com.sybase.security.ldap.LdapTestServer.LOGIN_MODULE;
import static com.sybase.security.ldap.LdapTestServer.binds;
import static com.sybase.security.ldap.LdapTestServer.ldap;
import static com.sybase.security.ldap.LdapTestServer.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.callback.UsernamePasswordCallbackHandler;
import com.sybase.security.internal.Messages;

/**
 * LDAP connections come from a pool bounded by LDAPPoolMaxActive, a ProviderURL list skips a
 * server that is down, and -Dcom.sybase.security.DirContextTracking logs contexts opened and closed.
 */
public class LdapConnectionTest
{
    /**
     * Logs in on a username and password handler, reads whether the subject is authenticated, then
     * destroys the context. A refused login throws out of here rather than returning false, and
     * destroy then does not run.
     */
    private static boolean login(SecContextFactory factory, String user, String password) throws Exception
    {
        SecContext ctx = factory.newContext(new UsernamePasswordCallbackHandler(user, password.toCharArray(), true));
        ctx.login();
        boolean authenticated = ctx.getSubject().isAuthenticated();
        ctx.destroy();
        return authenticated;
    }

    private static SecContextFactory factory(Map<String, String> config)
    {
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(() -> config);
        return factory;
    }

    @Test
    public void poolBoundsAndReusesConnections() throws Exception
    {
        SecContextFactory factory = factory(ldap(new HashMap<String, String>(), "CSI.loginModule.0", LOGIN_MODULE,
            "LDAPPoolMaxActive", "1"));
        // The first login opens the pooled connections; the bind count is read after it, so only
        // binds made by later logins count.
        assertTrue(login(factory, "alice", "alice-pw"));
        int before = binds(BIND_DN);
        // Three threads run six logins, so with LDAPPoolMaxActive at 1 several logins must wait
        // for the pooled connection.
        ExecutorService threads = Executors.newFixedThreadPool(3);
        try
        {
            List<Future<Boolean>> logins = new ArrayList<Future<Boolean>>();
            for (int i = 0; i < 6; i++)
            {
                logins.add(threads.submit(() -> login(factory, "alice", "alice-pw")));
            }
            for (Future<Boolean> login : logins)
            {
                // The 30-second limit on each result keeps a stuck pool from hanging the test.
                assertTrue(login.get(30, TimeUnit.SECONDS));
            }
        }
        finally
        {
            threads.shutdownNow();
        }
        // the admin and the user connection of the first login, opened with the bind account, serve
        // all later logins, which wait for them in turn
        assertEquals(0, binds(BIND_DN) - before);
    }

    @Test
    public void providerUrlListSkipsAServerThatIsDown() throws Exception
    {
        // Binding to port 0 picks a free port; closing the socket leaves that port with no
        // listener, so connecting to it is refused.
        int down;
        try (ServerSocket socket = new ServerSocket(0))
        {
            down = socket.getLocalPort();
        }
        // ProviderURL lists space-separated URLs; the unreachable one comes first and the shared
        // server second.
        assertTrue(login(factory(ldap(new HashMap<String, String>(), "CSI.loginModule.0", LOGIN_MODULE,
            "ProviderURL", "ldap://127.0.0.1:" + down + " " + url())), "alice", "alice-pw"));
    }

    @Test
    public void dirContextTrackingLogsOpenAndClose(@TempDir Path dir) throws Exception
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = dir.resolve("out.txt").toFile();
        // The tracking property is set only in the child JVM. Output goes to a file instead of a
        // pipe, so the child cannot block on unread output.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "-Dcom.sybase.security.DirContextTracking=true", LdapConnectionTest.class.getName())
            .redirectErrorStream(true).redirectOutput(log).start();
        // Waits at most 60 seconds; a child still running is killed and reaped before its log is
        // read, and the assert on ended then fails with the log as its message.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended)
        {
            p.destroyForcibly().waitFor();
        }
        String out = Files.readString(log.toPath());
        assertTrue(ended, out);
        assertEquals(0, p.exitValue(), out);
        // Expected lines come from DirContextTracker's message bundle, formatted with the counts 2
        // and 1, so the test does not hard-code their wording.
        Messages messages = Messages.getInstance(DirContextTracker.class);
        assertTrue(out.contains(messages.format("TRACKING_OPEN", 2)), out);
        assertTrue(out.contains(messages.format("TRACKING_CLOSE", 1)), out);
        // Last line printed by main: all logins passed and two contexts are still active.
        assertTrue(out.contains("logins ok, open 2"), out);
    }

    /**
     * Run by dirContextTrackingLogsOpenAndClose in a JVM of its own, where the switch is set: logs
     * in three times, drops the server's connections so a pooled context is closed and replaced,
     * logs in again.
     */
    public static void main(String[] args)
    {
        // ok stays false if any step throws; the stack trace still reaches the captured output.
        boolean ok = false;
        try
        {
            SecContextFactory factory = factory(ldap(new HashMap<String, String>(), "CSI.loginModule.0", LOGIN_MODULE));
            // The && chain stops at the first failed login.
            ok = login(factory, "alice", "alice-pw") && login(factory, "bob", "bob-pw") && login(factory, "alice", "alice-pw");
            // Dropping every client connection on the server side breaks the pooled contexts, so
            // the next login has to close one and open a replacement.
            LdapTestServer.shared().closeAllConnections(true);
            ok = ok && login(factory, "alice", "alice-pw");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The count is printed even after a failure, so the log always ends with it; exit code 1
        // tells the parent test that a step failed.
        System.out.println((ok ? "logins ok" : "logins failed") + ", open " + DirContextTracker.getActiveCount());
        System.exit(ok ? 0 : 1);
    }
}
