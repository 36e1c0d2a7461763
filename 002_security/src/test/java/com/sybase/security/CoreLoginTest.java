/*
 * Checks login configured through a flat map of CSI.loginModule.N keys. It covers a pre-configured
 * user with an encoded password, a module that admits any user, the four control flags across two
 * modules, and the capabilities a context reports. config, newContext and preconfigured build maps
 * and contexts and are reused by the other test classes. loginSucceeds turns one login into a
 * boolean and destroys the context whether the login passes or fails.
 */
package com.sybase.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sybase.security.callback.UsernamePasswordCallbackHandler;
import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.core.PasswordUtils;

/**
 * A context configured in code logs users in and out.
 */
public class CoreLoginTest
{
    static final String PRECONF = "com.sybase.security.core.PreConfiguredUserLoginModule";

    static final String NOSEC = "com.sybase.security.core.NoSecLoginModule";

    /** Builds a flat map from alternating keys and values. */
    public static Map<String, String> config(String... kv)
    {
        Map<String, String> map = new HashMap<String, String>();
        // Keys sit at even indices and values at the following odd index. For example
        // ("a","1","b","2") gives {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a repeated key keeps its later value.
        for (int i = 0; i < kv.length; i += 2)
        {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    public static SecContext newContext(Map<String, String> config, String user, String password)
        throws SecException
    {
        // Each call gets its own factory, whose configuration source hands back the given map
        // itself.
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(() -> config);
        return factory.newContext(new UsernamePasswordCallbackHandler(user, password.toCharArray(), true));
    }

    static void preconfigured(Map<String, String> map, int n, String flag, String user, String password)
    {
        // For n = 1 the keys start with CSI.loginModule.1. A null flag leaves controlFlag out of
        // the map entirely.
        String base = "CSI.loginModule." + n + ".";
        map.put(base + "provider", PRECONF);
        if (flag != null)
        {
            map.put(base + "controlFlag", flag);
        }
        map.put(base + "options.username", user);
        map.put(base + "options.password", password);
    }

    private static boolean loginSucceeds(Map<String, String> config, String user, String password)
        throws SecException
    {
        SecContext ctx = newContext(config, user, password);
        try
        {
            ctx.login();
            return true;
        }
        catch (javax.security.auth.login.LoginException e)
        {
            // Only LoginException counts as a failed login. Any other exception reaches the test
            // after the finally block destroys the context.
            return false;
        }
        finally
        {
            ctx.destroy();
        }
    }

    @Test
    public void configuredInCodeLogsInAndOut() throws Exception
    {
        // The password option holds the SHA-256 encoding of "secret", so the entered "secret"
        // matches and "wrong" does not.
        String digest = PasswordUtils.getEncodedPassword("secret".toCharArray(), "SHA-256", true);
        Map<String, String> map = config("CSI.loginModule.0.provider", PRECONF,
            "CSI.loginModule.0.options.username", "alice",
            "CSI.loginModule.0.options.password", digest,
            "CSI.loginModule.0.options.roles", "admin, user");
        SecContext ctx = newContext(map, "alice", "secret");
        assertNotNull(ctx.getID());
        ctx.login();
        SecSubject subject = ctx.getSubject();
        assertEquals("alice", subject.getName());
        // The roles option "admin, user" yields a principal named exactly "user", so the space
        // after the comma is dropped.
        assertTrue(subject.getJAASSubject().getPrincipals().stream().anyMatch(p -> p.getName().equals("user")));
        ctx.destroy();
        assertThrows(IllegalStateException.class, () -> ctx.getSubject());

        SecContext bad = newContext(map, "alice", "wrong");
        Exception e = assertThrows(javax.security.auth.login.LoginException.class, bad::login);
        // The thrown LoginException is itself an AuthenticationFailureWarning carrying the failure
        // code.
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS,
            ((AuthenticationFailureWarning) e).getFailureCode());

        // The no-security module admits bob with any password and names the subject after the
        // callback user.
        SecContext anyone = newContext(config("CSI.loginModule.0.provider", NOSEC), "bob", "x");
        anyone.login();
        assertEquals("bob", anyone.getSubject().getName());
    }

    @Test
    public void controlFlagsDecideTheLogin() throws Exception
    {
        // sufficient success ends the login even though a later required module would fail
        Map<String, String> map = new HashMap<String, String>();
        preconfigured(map, 0, "sufficient", "alice", "{TXT}a");
        preconfigured(map, 1, "required", "bob", "{TXT}b");
        // alice passes the sufficient module 0, so module 1, which knows only bob, never decides
        // the result.
        assertTrue(loginSucceeds(map, "alice", "a"));
        // sufficient failure is ignored when the next required one succeeds
        assertTrue(loginSucceeds(map, "bob", "b"));
        // required failure fails the login
        assertFalse(loginSucceeds(map, "carol", "c"));

        // requisite failure stops at once, before an optional success
        map = new HashMap<String, String>();
        preconfigured(map, 0, "requisite", "alice", "{TXT}a");
        preconfigured(map, 1, "optional", "bob", "{TXT}b");
        // bob fails requisite module 0, so his later optional success does not count.
        assertFalse(loginSucceeds(map, "bob", "b"));
        assertTrue(loginSucceeds(map, "alice", "a"));

        // optional modules alone: one success is enough, none is a failure
        map = new HashMap<String, String>();
        preconfigured(map, 0, "optional", "alice", "{TXT}a");
        preconfigured(map, 1, "optional", "bob", "{TXT}b");
        assertTrue(loginSucceeds(map, "bob", "b"));
        assertFalse(loginSucceeds(map, "carol", "c"));
    }

    @Test
    public void capabilitiesFollowTheConfiguration() throws Exception
    {
        SecContext ctx = newContext(config("CSI.loginModule.0.provider", NOSEC,
            "CSI.authorizer.0.provider", "com.sybase.security.core.NoSecAuthorizer"), "bob", "x");
        assertTrue(ctx.hasCapability("com.sybase.security.capabilities.core.Authentication"));
        assertTrue(ctx.hasCapability("com.sybase.security.capabilities.core.Authorization"));
        assertFalse(ctx.hasCapability("com.sybase.security.capabilities.core.Cryptography"));
        // A ProviderCheck capability is true only for a provider class present in the
        // configuration.
        assertTrue(ctx.hasCapability("com.sybase.security.capabilities.core.ProviderCheck." + NOSEC));
        assertFalse(ctx.hasCapability("com.sybase.security.capabilities.core.ProviderCheck." + PRECONF));
    }
}
