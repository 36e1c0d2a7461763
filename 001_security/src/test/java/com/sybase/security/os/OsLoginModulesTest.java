/*
 * Runs the Unix and Windows account login modules end to end through SecContextFactory and checks
 * which principals they place in the JAAS subject. Each test builds a one-module configuration in
 * login, which returns a logged-in context. failureCode instead expects the login to throw and
 * reads the failure code. The name and assertGroups helpers then inspect the subject: exactly one
 * principal of the asked type, and a role principal that grants the user's own name and both test
 * groups but not a third group.
 */
package com.sybase.security.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.callback.UsernamePasswordCallbackHandler;
import com.sybase.security.core.AuthenticationFailureWarning;

import java.net.InetAddress;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

/**
 * The Unix and Windows account login modules through SecContextFactory, against the
 * local account named by csi.test.user (made by .ci/run, groups csigrp1 and csigrp2).
 */
public class OsLoginModulesTest
{
    private static final String USER = System.getProperty("csi.test.user");
    private static final String PASSWORD = System.getProperty("csi.test.password");

    /**
     * Puts the module in as login module 0 and prefixes each option key with that module's options
     * path. The map reaches a fresh factory through a lambda that returns it. The context is
     * returned only after context.login succeeds, so a failed login reaches the caller as the
     * exception that call throws.
     */
    private static SecContext login(Class<?> module, Map<String, String> options, String user, String password)
        throws Exception
    {
        Map<String, String> config = new HashMap<String, String>();
        config.put("CSI.loginModule.0.provider", module.getName());
        for (Map.Entry<String, String> option : options.entrySet()) {
            config.put("CSI.loginModule.0.options." + option.getKey(), option.getValue());
        }
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(() -> config);
        SecContext context = factory.newContext(new UsernamePasswordCallbackHandler(user, password.toCharArray()));
        context.login();
        return context;
    }

    /**
     * A LoginException that is not an AuthenticationFailureWarning maps to -1, so the caller's
     * equality check fails and shows that a plain exception came back.
     */
    private static int failureCode(Class<?> module, Map<String, String> options, String user, String password)
    {
        LoginException e = assertThrows(LoginException.class, () -> login(module, options, user, password));
        return e instanceof AuthenticationFailureWarning ? ((AuthenticationFailureWarning) e).getFailureCode() : -1;
    }

    private static String name(Subject subject, Class<? extends Principal> type)
    {
        Set<? extends Principal> principals = subject.getPrincipals(type);
        // The set's text is the failure message, so a missing or second principal shows up in the
        // report.
        assertEquals(1, principals.size(), principals.toString());
        return principals.iterator().next().getName();
    }

    private static void assertGroups(Subject subject)
    {
        // Takes the first role principal; with none, next throws NoSuchElementException and the
        // test fails. The account name itself must count as a role.
        CommonRolePrincipal roles = subject.getPrincipals(CommonRolePrincipal.class).iterator().next();
        assertTrue(roles.checkRole(USER) && roles.checkRole("csigrp1") && roles.checkRole("csigrp2"), roles.getName());
        assertFalse(roles.checkRole("csigrp3"));
    }

    @Test
    public void unixLoginPutsUserAndGroups() throws Exception
    {
        Subject subject = login(UnixProxyLoginModule.class, Map.of(), USER, PASSWORD).getSubject().getJAASSubject();
        assertEquals(USER, name(subject, UnixProxyPrincipal.class));
        assertGroups(subject);
    }

    @Test
    public void unixLoginRefusesWrongPassword()
    {
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS,
                failureCode(UnixProxyLoginModule.class, Map.of(), USER, PASSWORD + "x"));
    }

    @Test
    public void ntLoginPutsDomainUserTypedNameAndGroups() throws Exception
    {
        String host = InetAddress.getLocalHost().getHostName();
        Subject subject = login(NTProxyLoginModule.class, Map.of("failAuthenticationIfNoRoles", "true"),
                USER + "@" + host, PASSWORD).getSubject().getJAASSubject();
        // The typed name user@host ends up unchanged in both the NT principal and the typed-name
        // principal.
        assertEquals(USER + "@" + host, name(subject, NTProxyPrincipal.class));
        assertEquals(USER + "@" + host, name(subject, NTProxyLoginModule.NtProxyUserPrincipal.class));
        assertGroups(subject);
    }

    @Test
    public void ntLoginDomainRules() throws Exception
    {
        String host = InetAddress.getLocalHost().getHostName();
        // the default domain completes a name typed without one; with neither the name stays plain
        Subject subject = login(NTProxyLoginModule.class, Map.of("defaultDomain", host), USER, PASSWORD)
                .getSubject().getJAASSubject();
        // Typing the bare name with defaultDomain set to the host gives USER@host in the NT
        // principal, while the typed-name principal still holds just USER.
        assertEquals(USER + "@" + host, name(subject, NTProxyPrincipal.class));
        assertEquals(USER, name(subject, NTProxyLoginModule.NtProxyUserPrincipal.class));
        subject = login(NTProxyLoginModule.class, Map.of(), USER, PASSWORD).getSubject().getJAASSubject();
        assertEquals(USER, name(subject, NTProxyPrincipal.class));

        // without extraction the whole typed name is the account name, which does not exist
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, failureCode(NTProxyLoginModule.class,
                Map.of("extractDomainFromUsername", "false", "defaultDomain", host), USER + "@" + host, PASSWORD));
        // A known name with a wrong password gets the same invalid-credentials code as a name that
        // does not exist.
        assertEquals(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS,
                failureCode(NTProxyLoginModule.class, Map.of(), USER + "@" + host, PASSWORD + "x"));
        // Only the exception type is checked here, not a failure code.
        assertThrows(LoginException.class,
                () -> login(NTProxyLoginModule.class, Map.of(), USER + "@other-domain", PASSWORD));
    }
}
