/*
 * Exercises three behaviours of a security context built with the config and newContext helpers
 * from CoreLoginTest. The first is which warnings a failed login keeps, with and without a limit.
 * The second is storing a logged-in context to bytes and loading it back through a factory, which
 * only a factory with the same configuration accepts. The third is turning client HTTP values into
 * credentials and principals: WebHostLoginModule seeds the login shared state, and the propagating
 * module reads it later in the same login. Expected texts are read from the resource bundles, so
 * the assertions follow the bundles rather than fixed strings.
 */
package com.sybase.security;

import static com.sybase.security.CoreLoginTest.config;
import static com.sybase.security.CoreLoginTest.newContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.jupiter.api.Test;

import com.sybase.security.callback.UsernamePasswordCallbackHandler;
import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.core.ClientValuePropagatingLoginModule;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.SynchronizedSecContextImpl;

/**
 * Warnings, keeping a context, and client values as credentials.
 */
public class ContextTest
{
    static final String PRECONF = "com.sybase.security.core.PreConfiguredUserLoginModule";

    static final String CVPLM = "com.sybase.security.core.ClientValuePropagatingLoginModule";

    /** Plays the web host: puts the client's HTTP values into the login shared state. */
    public static class WebHostLoginModule implements LoginModule
    {
        /**
         * Shared-state map kept from initialize; login writes into it, so initialize must run
         * before login.
         */
        private Map<String, Object> _sharedState;

        @SuppressWarnings("unchecked")
        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState,
                               Map<String, ?> options)
        {
            // The unchecked cast lets login put values into a map typed with a wildcard. The
            // reference is kept as given, and the test relies on the same map reaching the
            // propagating module later in the login.
            _sharedState = (Map<String, Object>) sharedState;
        }

        public boolean login()
        {
            // X-User, X-Role and X-Token are the names the last test configures the propagating
            // module to read; the test never supplies X-Missing.
            Map<String, String> values = new HashMap<String, String>();
            values.put("X-User", "ann");
            values.put("X-Role", "buyer");
            values.put("X-Token", "t0k3n");
            _sharedState.put(ProviderConst.HTTP_PROPERTIESCOOKIES_SHARED_KEY, values);
            return true;
        }

        /**
         * Commit, abort and logout return true with nothing to undo, because login only touched
         * the shared state.
         */
        public boolean commit()
        {
            return true;
        }

        public boolean abort()
        {
            return true;
        }

        public boolean logout()
        {
            return true;
        }
    }

    /** The text of a message id, read straight from the bundle of a package below com.sybase.security. */
    private static String bundle(String pkg, String id)
    {
        // An empty pkg gives the top-level bundle name with no extra dot; "core" gives the bundle
        // in the core subpackage.
        String dir = pkg.isEmpty() ? "" : pkg + ".";
        return ResourceBundle.getBundle("com.sybase.security." + dir + "PackageMessages").getString(id);
    }

    private static byte[] store(SecContextFactory factory, SecContext ctx) throws SecException
    {
        // Stores into memory so the bytes can be fed straight back to loadContext.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        factory.storeContext(ctx, out);
        return out.toByteArray();
    }

    @Test
    public void failedLoginLeavesItsWarning() throws Exception
    {
        // Module 0 accepts only alice with its configured password option, so the password "wrong"
        // makes login fail.
        SecContext ctx = newContext(config("CSI.loginModule.0.provider", PRECONF,
            "CSI.loginModule.0.options.username", "alice",
            "CSI.loginModule.0.options.password", "{TXT}a"), "alice", "wrong");
        // A maximum of 0 turns out to mean no limit: the two-failure case below keeps both
        // warnings.
        assertEquals(0, ctx.getMaxWarningCount());
        assertThrows(LoginException.class, ctx::login);
        List<SecWarning> warnings = ctx.getWarnings();
        assertEquals(1, warnings.size());
        // The cast also checks the warning type; any other warning class would fail here with
        // ClassCastException.
        AuthenticationFailureWarning warning = (AuthenticationFailureWarning) warnings.get(0);
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, warning.getFailureCode());
        assertEquals(bundle("provider", "AUTHFAIL_INVALID_CREDENTIALS"), warning.getMessage());

        // two optional modules fail, the password check first, then the one missing client values:
        // no limit keeps both in order, a limit of 1 keeps the newest
        Map<String, String> two = config("CSI.loginModule.0.provider", PRECONF,
            "CSI.loginModule.0.controlFlag", "optional",
            "CSI.loginModule.0.options.username", "alice",
            "CSI.loginModule.0.options.password", "{TXT}a",
            "CSI.loginModule.1.provider", CVPLM,
            "CSI.loginModule.1.controlFlag", "optional",
            "CSI.loginModule.1.options.ClientHttpValuesAsNamePrincipals", "X-User");
        String noValues = bundle("core", "NO_CLIENT_HTTP_VALUES");
        // bob matches neither optional module. Module 0 knows only alice, and module 1 finds no
        // client HTTP values in shared state, so login throws after both fail.
        SecContext all = newContext(two, "bob", "b");
        assertThrows(LoginException.class, all::login);
        assertEquals(2, all.getWarnings().size());
        assertTrue(all.getWarnings().get(0) instanceof AuthenticationFailureWarning);
        assertEquals(noValues, all.getWarnings().get(1).getMessage());

        SecContext newest = newContext(two, "bob", "b");
        // The limit must be set before login, since warnings are recorded as the modules fail.
        newest.setMaxWarningCount(1);
        assertThrows(LoginException.class, newest::login);
        assertEquals(1, newest.getWarnings().size());
        // Only the later warning survives, so once the limit is reached the oldest entry is
        // dropped first.
        assertEquals(noValues, newest.getWarnings().get(0).getMessage());
    }

    @Test
    public void storedContextLoadsAndIsDestroyed() throws Exception
    {
        Map<String, String> map = config("CSI.loginModule.0.provider", PRECONF,
            "CSI.loginModule.0.options.username", "alice",
            "CSI.loginModule.0.options.password", "{TXT}a");
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(() -> map);
        CallbackHandler alice = new UsernamePasswordCallbackHandler("alice", "a".toCharArray(), true);
        SecContext plain = factory.newContext(alice);
        // Same factory and handler as plain, but wrapped, so the loop checks that loading keeps
        // the wrapper class.
        SecContext synced = SynchronizedSecContextImpl.getSynchronizedContext(factory.newContext(alice));
        for (SecContext ctx : new SecContext[] { plain, synced })
        {
            ctx.login();
            SecContext loaded = factory.loadContext(new ByteArrayInputStream(store(factory, ctx)));
            assertEquals(ctx.getClass(), loaded.getClass());
            SecSubject subject = loaded.getSubject();
            assertEquals("alice", subject.getName());
            assertTrue(subject.isAuthenticated());
            // Destroying the loaded copy deauthenticates the subject it handed out, and later
            // getSubject calls throw.
            loaded.destroy();
            assertFalse(subject.isAuthenticated());
            assertThrows(IllegalStateException.class, loaded::getSubject);
        }

        // a factory with another configuration refuses to store or load the context
        SecContextFactory other = SecContextFactory.newInstance();
        Map<String, String> otherMap = config("CSI.loginModule.0.provider", "com.sybase.security.core.NoSecLoginModule");
        other.setConfiguration(() -> otherMap);
        // Stored through the matching factory first, outside assertThrows, so valid bytes exist
        // for the load attempt below.
        byte[] stored = store(factory, plain);
        SecException e = assertThrows(SecException.class, () -> store(other, plain));
        assertEquals(bundle("", "STORE_CONFIGHASH_MISMATCH"), e.getMessage());
        e = assertThrows(SecException.class, () -> other.loadContext(new ByteArrayInputStream(stored)));
        assertEquals(bundle("", "LOAD_CONFIGHASH_MISMATCH"), e.getMessage());
    }

    @Test
    public void clientValuesBecomeCredentialsAndPrincipals() throws Exception
    {
        // Module 0 seeds the values. Module 1 maps X-Token to a credential named token, X-User to
        // the subject name and X-Role to a role. X-Missing has no value, so the test expects it to
        // add nothing to either list.
        Map<String, String> map = config("CSI.loginModule.0.provider", WebHostLoginModule.class.getName(),
            "CSI.loginModule.1.provider", CVPLM,
            "CSI.loginModule.1.options.ClientHttpValuesAsNamedCredentials", "X-Token:token, X-Missing:gone",
            "CSI.loginModule.1.options.ClientHttpValuesAsNamePrincipals", "X-User",
            "CSI.loginModule.1.options.ClientHttpValuesAsRolePrincipals", "X-Role, X-Missing");
        // The callback user anyone does not become the name; the name comes from the X-User value.
        SecContext ctx = newContext(map, "anyone", "x");
        ctx.login();
        SecSubject subject = ctx.getSubject();
        assertEquals("ann", subject.getName());
        Set<NamedCredential> credentials = subject.getJAASSubject().getPublicCredentials(NamedCredential.class);
        // One credential only, because the X-Missing:gone entry found no value.
        assertEquals(1, credentials.size());
        NamedCredential token = credentials.iterator().next();
        assertEquals("token", token.getName());
        assertEquals("t0k3n", token.getValue());
        Set<ClientValuePropagatingLoginModule.CVPLMRolePrincipal> roles = subject.getJAASSubject()
            .getPrincipals(ClientValuePropagatingLoginModule.CVPLMRolePrincipal.class);
        assertEquals(1, roles.size());
        assertTrue(roles.iterator().next().checkRole("buyer"));

        // without the web host's values the module fails its login
        SecContext bare = newContext(config("CSI.loginModule.0.provider", CVPLM,
            "CSI.loginModule.0.options.ClientHttpValuesAsNamePrincipals", "X-User"), "anyone", "x");
        // With the propagating module alone no values were seeded, and the exception message
        // itself is the bundle text.
        LoginException e = assertThrows(LoginException.class, bare::login);
        assertEquals(bundle("core", "NO_CLIENT_HTTP_VALUES"), e.getMessage());
    }
}
