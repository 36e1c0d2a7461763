/*
 * Tests LDAPAttributer against the shared in-memory directory of LdapTestServer, mostly placed
 * behind LDAPLoginModule. Logins go through LdapLoginTest's helpers; the tests then read the
 * subject's CSI and LDAP attributes, look another user up, list roles (also across 1100 groups),
 * and register users through SecContextFactory.newSubject. They also change passwords for a
 * logged-in user and for one whose login was refused as expired, and store and load a context.
 * Every test writes to the same server instance, so entries one test adds stay visible to later
 * tests in the same JVM.
 */
package com.sybase.security.ldap;

import static com.sybase.security.ldap.LdapLoginTest.failureCode;
import static com.sybase.security.ldap.LdapLoginTest.login;
import static com.sybase.security.ldap.LdapLoginTest.names;
import static com.sybase.security.ldap.LdapTestServer.BASE;
import static com.sybase.security.ldap.LdapTestServer.LOGIN_MODULE;
import static com.sybase.security.ldap.LdapTestServer.PEOPLE;
import static com.sybase.security.ldap.LdapTestServer.ldap;
import static com.sybase.security.ldap.LdapTestServer.shared;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

import com.sybase.security.CoreLoginTest;
import com.sybase.security.Named;
import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.SecSubject;
import com.sybase.security.callback.UsernamePasswordCallbackHandler;
import com.sybase.security.core.AuthenticationFailureWarning;

/**
 * LDAPAttributer fills the subject's attributes, looks other users up, lists roles, creates
 * users, and changes passwords; the LDAP configuration survives a stored context.
 */
public class LdapAttributerTest
{
    /**
     * Capability name checked on a context before storing it, after storing it and on the loaded
     * copy.
     */
    private static final String PASSWORD_CHANGE = "com.sybase.security.capabilities.provider.PasswordChange";

    /** The login module and an attributer that uses the login module's configuration. */
    private static Map<String, String> config() throws Exception
    {
        // ldap fills CSI.loginModule.0 with the provider and options that reach the shared server.
        // The attributer gets a provider key only, with no CSI.attributer.0.options entries.
        Map<String, String> config = ldap(new HashMap<String, String>(), "CSI.loginModule.0", LOGIN_MODULE);
        config.put("CSI.attributer.0.provider", LDAPAttributer.class.getName());
        return config;
    }

    /**
     * A TreeSet drops duplicate names and makes comparison with Set.of independent of order.
     */
    private static Set<String> roleNames(Named[] roles)
    {
        Set<String> names = new TreeSet<String>();
        for (Named role : roles)
        {
            names.add(role.getName());
        }
        return names;
    }

    @Test
    public void attributesOfTheUserAndOfOthers() throws Exception
    {
        // After alice's own login the subject carries mapped CSI.* attributes and raw directory
        // attributes under an LDAP. prefix, such as employeeType.
        SecContext ctx = login(config(), "alice", "alice-pw");
        SecSubject alice = ctx.getSubject();
        assertEquals("alice@example.com", alice.getAttribute("CSI.Email"));
        assertEquals("Alice", alice.getAttribute("CSI.FirstName"));
        assertEquals("Adams", alice.getAttribute("CSI.LastName"));
        assertEquals("Alice Adams", alice.getAttribute("CSI.CommonName"));
        assertEquals("alice", alice.getAttribute("CSI.Username"));
        assertEquals("auditor", alice.getAttribute("LDAP.employeeType"));
        // The password is not exposed as an attribute after login.
        assertNull(alice.getAttribute("CSI.Password"));

        // getSubject("bob") looks bob up without his password; the subject returned still carries
        // his DN and role principals.
        SecSubject bob = ctx.getSubject("bob");
        assertEquals("bob@example.com", bob.getAttribute("CSI.Email"));
        assertEquals(Set.of("uid=bob," + PEOPLE), names(bob.getJAASSubject(), LDAPDNPrincipal.class));
        assertEquals(Set.of("Admins"), names(bob.getJAASSubject(), LDAPRolePrincipal.class));

        // listRoles returns the groups under the role search base, not just the user's own: alice
        // logs in with Developers only, yet Admins is listed too.
        assertEquals(Set.of("Admins", "Auditors", "Developers"), roleNames(ctx.listRoles()));
    }

    @Test
    public void listRolesPagesThroughManyGroups() throws Exception
    {
        String many = "ou=many," + BASE;
        // The ou=many subtree is built only once per JVM, because the shared server keeps it for
        // any later run of this test.
        if (shared().getEntry(many) == null)
        {
            shared().add("dn: " + many, "objectClass: organizationalUnit", "ou: many");
            // 1100 groups, each naming alice as a member; all of them, g0 through g1099, must come
            // back.
            for (int i = 0; i < 1100; i++)
            {
                shared().add("dn: cn=g" + i + "," + many, "objectClass: groupOfNames", "cn: g" + i,
                    "member: uid=alice," + PEOPLE);
            }
        }
        Map<String, String> config = ldap(CoreLoginTest.config("CSI.loginModule.0.provider",
            "com.sybase.security.core.NoSecLoginModule"), "CSI.attributer.0", LDAPAttributer.class.getName(),
            "RoleSearchBase", many);
        Set<String> roles = roleNames(login(config, "alice", "x").listRoles());
        assertEquals(1100, roles.size());
        assertTrue(roles.contains("g0") && roles.contains("g1099"));
    }

    /** Registers a user through the factory's configuration with the given attributes. */
    private static void register(Map<String, String> config, String... kv) throws Exception
    {
        // Each call builds its own factory on the map given, so a changed map such as broken below
        // takes effect.
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(() -> config);
        // newSubject starts an empty subject; the attributes set on it become a new directory
        // entry only when commitModifications runs.
        SecSubject user = factory.newSubject();
        // kv holds name and value pairs, so its length must be even or the last kv[i + 1] throws.
        for (int i = 0; i < kv.length; i += 2)
        {
            user.setAttribute(kv[i], kv[i + 1]);
        }
        user.commitModifications();
    }

    @Test
    public void selfRegisteredUserCanLogIn() throws Exception
    {
        Map<String, String> config = config();
        register(config, "CSI.Username", "gina", "CSI.CommonName", "Gina Green", "CSI.LastName", "Green",
            "CSI.Email", "gina@example.com", "CSI.Password", "gina-pw");

        // The entry is created under ou=people with its uid taken from CSI.Username.
        assertNotNull(shared().getEntry("uid=gina," + PEOPLE));
        SecContext ctx = login(config, "gina", "gina-pw");
        assertEquals("gina@example.com", ctx.getSubject().getAttribute("CSI.Email"));

        // a comma in the name stays part of the entry's name
        register(config, "CSI.Username", "lee, ann", "CSI.CommonName", "Ann Lee", "CSI.LastName", "Lee",
            "CSI.Password", "ann-pw");
        // The comma is escaped as "\," in the DN, so the uid value stays "lee, ann" and logging in
        // with that name finds the entry.
        assertNotNull(shared().getEntry("uid=lee\\, ann," + PEOPLE));
        assertTrue(login(config, "lee, ann", "ann-pw").getSubject().isAuthenticated());

        // a login module that cannot be instantiated does not stop the registration
        Map<String, String> broken = config();
        // The uninstantiable module sits at index 1, after the working LDAP module at index 0.
        broken.put("CSI.loginModule.1.provider", "com.sybase.security.provider.AbstractLoginModule");
        register(broken, "CSI.Username", "hal", "CSI.CommonName", "Hal Hill", "CSI.LastName", "Hill",
            "CSI.Password", "hal-pw");
        assertNotNull(shared().getEntry("uid=hal," + PEOPLE));
    }

    @Test
    public void passwordChangesOfLoggedInAndExpiredUsers() throws Exception
    {
        Map<String, String> config = config();
        SecSubject frank = login(config, "frank", "frank-pw").getSubject();
        assertEquals("frank@example.com", frank.getAttribute("CSI.Email"));
        // CSI.Password takes two values here: the current password first, then the new one.
        frank.setAttributes("CSI.Password", new String[] { "frank-pw", "frank-new" });
        frank.setAttribute("CSI.Email", "frank@new.example.com");
        // Both changes are sent in one commit. Afterwards the subject shows one email value and no
        // password attribute, and only the new password logs in.
        frank.commitModifications();
        assertEquals("frank@new.example.com", frank.getAttribute("CSI.Email"));
        assertEquals(1, frank.getAttributes("CSI.Email").length);
        assertNull(frank.getAttribute("CSI.Password"));
        assertEquals("frank@new.example.com", login(config, "frank", "frank-new").getSubject().getAttribute("CSI.Email"));
        // The old password is now refused as invalid credentials.
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, failureCode(config, "frank", "frank-pw"));

        // a login refused as expired lets the user set a new password with the old one
        SecContext refused = CoreLoginTest.newContext(config, "eve", "eve-pw");
        // newContext builds the context without logging in, so its subject is still at hand after
        // login throws.
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_PASSWORD_EXPIRED_CAN_CHANGE,
            ((AuthenticationFailureWarning) assertThrows(LoginException.class, refused::login)).getFailureCode());
        SecSubject eve = refused.getSubject();
        // The subject of the refused login is given the username before the old and new password
        // are committed. The next login succeeds because LdapTestServer drops
        // passwordExpirationTime when userPassword changes.
        eve.setAttribute("CSI.Username", "eve");
        eve.setAttributes("CSI.Password", new String[] { "eve-pw", "eve-new" });
        eve.commitModifications();
        assertTrue(login(config, "eve", "eve-new").getSubject().isAuthenticated());
    }

    @Test
    public void storedContextKeepsItsLdapConfiguration() throws Exception
    {
        Map<String, String> config = config();
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(() -> config);
        SecContext ctx = factory.newContext(new UsernamePasswordCallbackHandler("alice", "alice-pw".toCharArray(), true));
        ctx.login();
        // The capability must survive the store call on the original context and must also be
        // present on the context loaded from the bytes.
        assertTrue(ctx.hasCapability(PASSWORD_CHANGE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        factory.storeContext(ctx, out);
        assertTrue(ctx.hasCapability(PASSWORD_CHANGE));
        // The loaded context is rebuilt from the stored bytes alone and still looks up alice's
        // email.
        SecContext loaded = factory.loadContext(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(loaded.hasCapability(PASSWORD_CHANGE));
        assertEquals("alice@example.com", loaded.getSubject().getAttribute("CSI.Email"));

        // a context whose LDAP login failed stores too
        SecContext failed = factory.newContext(new UsernamePasswordCallbackHandler("alice", "wrong".toCharArray(), true));
        assertThrows(LoginException.class, failed::login);
        // Storing a context whose login threw must not throw; the output is discarded.
        factory.storeContext(failed, new ByteArrayOutputStream());
    }
}
