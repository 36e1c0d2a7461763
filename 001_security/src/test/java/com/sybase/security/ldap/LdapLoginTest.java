/*
 * Tests LDAPLoginModule and LDAPAuthorizer against LdapTestServer's shared directory, and provides
 * login, failureCode and names as package helpers reused by LdapAttributerTest. Configurations
 * come from LdapTestServer.ldap, whose option pairs override or drop its defaults. Each case logs
 * in through CoreLoginTest.newContext and inspects the JAAS subject's principals by type. Refused
 * logins depend on the bind result codes sent by LdapTestServer's policy interceptor. The
 * certificate case builds a key pair and trust store with keytool in a temporary directory, and
 * the authorizer case logs users in with preconfigured modules and leaves only role checks to
 * LDAP.
 */
package com.sybase.security.ldap;

import static com.sybase.security.ldap.LdapTestServer.GROUPS;
import static com.sybase.security.ldap.LdapTestServer.LOGIN_MODULE;
import static com.sybase.security.ldap.LdapTestServer.PEOPLE;
import static com.sybase.security.ldap.LdapTestServer.ldap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sybase.security.CoreLoginTest;
import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.SecSubject;
import com.sybase.security.callback.CertificateCallbackHandler;
import com.sybase.security.core.AuthenticationFailureWarning;

/**
 * LDAPLoginModule searches the user, binds as the user and fills the subject with its DN,
 * name and roles; refused logins carry their failure code; LDAPAuthorizer answers role checks.
 */
public class LdapLoginTest
{
    /**
     * Returns the context after a successful login; a refused login throws LoginException out of
     * here.
     */
    static SecContext login(Map<String, String> config, String user, String password) throws Exception
    {
        SecContext ctx = CoreLoginTest.newContext(config, user, password);
        ctx.login();
        return ctx;
    }

    /**
     * Requires the login to fail, then casts the exception to AuthenticationFailureWarning, so a
     * LoginException of any other type ends in ClassCastException.
     */
    static int failureCode(Map<String, String> config, String user, String password)
    {
        LoginException e = assertThrows(LoginException.class, () -> login(config, user, password));
        return ((AuthenticationFailureWarning) e).getFailureCode();
    }

    /**
     * getPrincipals(type) also returns principals of subclasses of type; the names go into a
     * sorted set.
     */
    static Set<String> names(Subject subject, Class<? extends Principal> type)
    {
        Set<String> names = new TreeSet<String>();
        for (Principal p : subject.getPrincipals(type))
        {
            names.add(p.getName());
        }
        return names;
    }

    /**
     * Options are name and value pairs that override ldap's defaults, or drop one when the value
     * is null.
     */
    private static Map<String, String> loginModule(String... options) throws Exception
    {
        return ldap(new HashMap<String, String>(), "CSI.loginModule.0", LOGIN_MODULE, options);
    }

    @Test
    public void searchThenBindFillsTheSubject() throws Exception
    {
        // With default options alice gets one DN principal, one username principal and the
        // Developers role.
        Subject subject = login(loginModule(), "alice", "alice-pw").getSubject().getJAASSubject();
        assertEquals(Set.of("uid=alice," + PEOPLE), names(subject, LDAPDNPrincipal.class));
        assertEquals(Set.of("alice"), names(subject, LDAPUsernamePrincipal.class));
        assertEquals(Set.of("Developers"), names(subject, LDAPRolePrincipal.class));
    }

    @Test
    public void refusedLoginsCarryTheirFailureCode() throws Exception
    {
        Map<String, String> config = loginModule();
        // A wrong password, an unknown user and an empty password all map to the same code, so
        // callers cannot tell them apart.
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, failureCode(config, "alice", "wrong"));
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, failureCode(config, "nobody", "x"));
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, failureCode(config, "alice", ""));
        // The server answers a locked account with 19, an inactivated one with 53 and an expired
        // password with 49 plus text. The module maps these to the three codes checked here for
        // carol, dan and eve.
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_ACCOUNT_LOCKED, failureCode(config, "carol", "carol-pw"));
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_ACCOUNT_DISABLED, failureCode(config, "dan", "dan-pw"));
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_PASSWORD_EXPIRED_CAN_CHANGE, failureCode(config, "eve", "eve-pw"));

        // with the userAccountControl mode the refused bind of a locked or disabled account fails the login too
        Map<String, String> uac = loginModule("UseUserAccountControlAttribute", "true");
        // In this mode the refusals for carol and dan come back as UNSPECIFIED, while a wrong
        // password still maps to INVALID_CREDENTIALS.
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_UNSPECIFIED, failureCode(uac, "carol", "carol-pw"));
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_UNSPECIFIED, failureCode(uac, "dan", "dan-pw"));
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, failureCode(uac, "alice", "wrong"));
    }

    @Test
    public void rolesComeFromGroupsMembershipAndFreeformAttributes() throws Exception
    {
        // memberOf supplies group DNs, and employeeType values become freeform roles as written,
        // so alice gets Auditors as well as Developers.
        Subject subject = login(loginModule("UserRoleMembershipAttributes", "memberOf",
            "UserFreeformRoleMembershipAttributes", "employeeType"), "alice", "alice-pw").getSubject().getJAASSubject();
        assertEquals(Set.of("Auditors", "Developers"), names(subject, LDAPRolePrincipal.class));
        assertEquals(Set.of("auditor"), names(subject, LDAPFreeformRolePrincipal.class));

        // only an authentication base, role lookup skipped: the membership DNs name the roles by CN
        SecContext ctx = login(loginModule("AuthenticationSearchBase", PEOPLE, "DefaultSearchBase", null,
            "RoleSearchBase", null, "SkipRoleLookup", "true", "UserRoleMembershipAttributes", "memberOf",
            "RoleNameAttribute", "CN"), "alice", "alice-pw");
        // Passing null drops DefaultSearchBase and RoleSearchBase. The role name is the CN value
        // as written in alice's membership DN, so its case differs from Auditors above.
        assertEquals(Set.of("auditors"), names(ctx.getSubject().getJAASSubject(), LDAPRolePrincipal.class));
        assertTrue(ctx.getSubject().isAuthenticated());
        // the first component with that attribute names the role, not the container above it
        ctx = login(loginModule("SkipRoleLookup", "true", "UserRoleMembershipAttributes", "memberOf",
            "RoleNameAttribute", "CN"), "bob", "bob-pw");
        assertEquals(Set.of("Admins", "testers"), names(ctx.getSubject().getJAASSubject(), LDAPRolePrincipal.class));
    }

    @Test
    public void rolePrincipalWithOnlyANameOrADn()
    {
        // A role principal may carry only a name or only a DN; equality and hashing still work
        // with the null part, as the set lookup shows.
        LDAPRolePrincipal named = new LDAPRolePrincipal(null, "Developers");
        LDAPRolePrincipal dn = new LDAPRolePrincipal("cn=Admins," + GROUPS, null);
        Set<Principal> roles = new HashSet<Principal>(List.of(named, dn));
        assertTrue(roles.contains(new LDAPRolePrincipal(null, "Developers")));
        assertFalse(named.equals(dn));
        // A name-only principal matches the name in any case but not a DN; a DN-only principal
        // matches the DN in any case but not the bare name.
        assertTrue(named.checkRole("developers") && !named.checkRole("cn=Developers," + GROUPS));
        assertTrue(dn.checkRole("cn=admins," + GROUPS) && !dn.checkRole("Admins"));
    }

    private static void keytool(Path dir, String... args) throws Exception
    {
        // Runs the JDK's keytool in dir with fixed PKCS12 store settings; the caller's arguments
        // come after them, and a nonzero exit fails with keytool's output.
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool",
            "-storepass", "changeit", "-keypass", "changeit", "-storetype", "PKCS12", "-noprompt"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @Test
    public void certificateSubjectAttributeFindsTheUser(@TempDir Path dir) throws Exception
    {
        // a validated client certificate whose subject CN is looked up as the uid
        keytool(dir, "-genkeypair", "-alias", "alice", "-keyalg", "RSA", "-dname", "CN=alice, O=Example", "-keystore", "alice.p12");
        // The self-signed certificate for CN=alice is exported and then imported into trust.p12,
        // so the validation module accepts it.
        keytool(dir, "-exportcert", "-alias", "alice", "-file", "alice.cer", "-keystore", "alice.p12");
        keytool(dir, "-importcert", "-alias", "alice", "-file", "alice.cer", "-keystore", "trust.p12");
        Certificate cert;
        try (InputStream in = Files.newInputStream(dir.resolve("alice.cer")))
        {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // Module 0 is requisite and validates the certificate against trust.p12. Module 1 is
        // LDAPLoginModule and looks up the certificate's CN as uid to find alice's entry.
        Map<String, String> config = ldap(CoreLoginTest.config(
            "CSI.loginModule.0.provider", "com.sybase.security.core.CertificateValidationLoginModule",
            "CSI.loginModule.0.controlFlag", "requisite",
            "CSI.loginModule.0.options.trustedCertStore", dir.resolve("trust.p12").toString(),
            "CSI.loginModule.0.options.trustedCertStorePassword", "changeit",
            "CSI.loginModule.0.options.trustedCertStoreType", "PKCS12"), "CSI.loginModule.1", LOGIN_MODULE,
            "enableCertificateAuthentication", "true", "certificateAttributes", "CN", "ldapAttributes", "uid");
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(() -> config);
        SecContext ctx = factory.newContext(new CertificateCallbackHandler(new Certificate[] { cert }));
        ctx.login();
        assertEquals(Set.of("uid=alice," + PEOPLE), names(ctx.getSubject().getJAASSubject(), LDAPDNPrincipal.class));
    }

    @Test
    public void authorizerChecksTheRolesOfEachSubject(@TempDir Path dir) throws Exception
    {
        // users logged in elsewhere; the authorizer looks their roles up in the directory
        Map<String, String> config = new HashMap<String, String>();
        // alice gets module index 0 and bob index 1, each marked sufficient and configured with
        // the same password.
        for (String user : new String[] { "alice", "bob" })
        {
            String base = "CSI.loginModule." + (user.equals("alice") ? 0 : 1) + ".";
            config.put(base + "provider", "com.sybase.security.core.PreConfiguredUserLoginModule");
            config.put(base + "controlFlag", "sufficient");
            config.put(base + "options.username", user);
            config.put(base + "options.password", "{TXT}pw");
        }
        // Only the authorizer receives LDAP options; no LDAP login module is configured here.
        ldap(config, "CSI.authorizer.0", LDAPAuthorizer.class.getName());
        SecContext alice = login(config, "alice", "pw");
        SecSubject bob = login(config, "bob", "pw").getSubject();
        assertTrue(alice.checkRole("Developers"));
        assertFalse(alice.checkRole("Admins"));
        // The two-argument checkRole asks about the subject given: bob holds Admins but not
        // Developers.
        assertTrue(alice.checkRole("Admins", bob));
        assertFalse(alice.checkRole("Developers", bob));

        File roleMap = dir.resolve("roles.xml").toFile();
        // The role map ties the logical role Engineering to the physical role Developers under the
        // package named "".
        Files.writeString(roleMap.toPath(), "<roleMappings><package name=\"\"><logicalRole name=\"Engineering\">"
            + "<physicalRole name=\"Developers\"/></logicalRole></package></roleMappings>");
        Map<String, String> mapped = new HashMap<String, String>(config);
        mapped.put("CSI.roleMapper.0.provider", "com.sybase.security.core.XMLFileRoleMapper");
        mapped.put("CSI.roleMapper.0.options.RoleMapFile", roleMap.getAbsolutePath());
        // With passthru mappings disabled, the physical name Developers no longer passes the check
        // by itself.
        mapped.put("CSI.roleMapper.0.options.DisablePassthruMappings", "true");
        alice = login(mapped, "alice", "pw");
        assertTrue(alice.checkRole("Engineering"));
        assertFalse(alice.checkRole("Developers"));
        // bob lacks Developers, so Engineering fails for him too.
        assertFalse(alice.checkRole("Engineering", login(mapped, "bob", "pw").getSubject()));
    }
}
