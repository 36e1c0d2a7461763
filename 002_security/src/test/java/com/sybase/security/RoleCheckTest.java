/*
 * Checks role and access decisions when an XML role mapper turns logical role names into physical
 * ones, and HeldRoleAuthorizer answers from the principals the login module granted. roleConfig
 * builds the configuration: alice with chosen roles and secadmin as administrator role, the mapper
 * reading a given map, HeldRoleAuthorizer, and an attributer. The tests trace lookups through
 * MAP's app and default packages, and how two authorizers' votes combine. They also cover how the
 * admin context edits the map, then writes and activates it.
 */
package com.sybase.security;

import static com.sybase.security.CoreLoginTest.config;
import static com.sybase.security.CoreLoginTest.newContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sybase.security.authorization.AuthzRequest;
import com.sybase.security.authorization.FineGrainedAuthzRequest;
import com.sybase.security.authorization.LogicalAndAuthzRequest;
import com.sybase.security.authorization.LogicalOrAuthzRequest;
import com.sybase.security.authorization.RoleAuthzRequest;
import com.sybase.security.core.RoleMapperAdmin;
import com.sybase.security.provider.AbstractAuthorizer;
import com.sybase.security.provider.OptionMapHelper;

/**
 * Role and access checks through an XML role map, and editing that map through
 * the admin context.
 */
public class RoleCheckTest
{
    static final String MAPPER = "com.sybase.security.core.XMLFileRoleMapper";

    static final String HELD = HeldRoleAuthorizer.class.getName();

    /**
     * In package app, Admin maps to dba and dba maps to nothing. In the default package "", Admin
     * maps to root and Reader to staff or dba. Reader is absent from app, which the first test
     * uses to show the fallback to "".
     */
    static final String MAP = "<roleMappings>"
        + "<package name=\"app\"><logicalRole name=\"Admin\"><physicalRole name=\"dba\"/></logicalRole>"
        + "<logicalRole name=\"dba\"/></package>"
        + "<package name=\"\"><logicalRole name=\"Admin\"><physicalRole name=\"root\"/></logicalRole>"
        + "<logicalRole name=\"Reader\"><physicalRole name=\"staff\"/><physicalRole name=\"dba\"/></logicalRole>"
        + "</package></roleMappings>";

    /**
     * Says yes for a role the subject holds as a principal, otherwise gives the vote of its
     * "otherwise" option (default 0, no). An access check asks for the principal
     * "action:resource".
     */
    public static class HeldRoleAuthorizer extends AbstractAuthorizer
    {
        /**
         * Vote returned when the subject lacks the role; the third test sets 2 so that this
         * authorizer abstains.
         */
        private int _otherwise;

        @Override
        public void init(Map<String, ?> configuration)
        {
            // Read from the provider options, 0 when the option is absent.
            _otherwise = OptionMapHelper.getIntOption(configuration, "otherwise", 0);
        }

        @Override
        public int checkRole(Map<String, Object> context, String role, SecSubject subject)
        {
            // Principal names are compared exactly, so after mapping the physical name, such as
            // dba, must equal a granted role.
            return subject.getJAASSubject().getPrincipals().stream().anyMatch(p -> p.getName().equals(role))
                ? 1 : _otherwise;
        }

        @Override
        public int checkAccess(Map<String, Object> context, String action, SecResource resource,
            SecSubject subject, SecEnvironment env)
        {
            // If the resource ID is reports, read becomes the role read:reports, which the first
            // test grants to alice as an ordinary role.
            return checkRole(context, action + ":" + resource.getID(), subject);
        }
    }

    private static Map<String, String> roleConfig(String roleMapFile, String roles)
    {
        // alice is admitted with the given password option. Holding secadmin decides whether
        // getAdminContext succeeds.
        return config("CSI.loginModule.0.provider", CoreLoginTest.PRECONF,
            "CSI.loginModule.0.options.username", "alice",
            "CSI.loginModule.0.options.password", "{TXT}a",
            "CSI.loginModule.0.options.roles", roles,
            "CSI.loginModule.0.options.AdministratorRole", "secadmin",
            "CSI.roleMapper.0.provider", MAPPER,
            "CSI.roleMapper.0.options.RoleMapFile", roleMapFile,
            "CSI.authorizer.0.provider", HELD,
            "CSI.attributer.0.provider", "com.sybase.security.core.NoSecAttributer");
    }

    private static Path write(Path file, String text) throws Exception
    {
        // Writes as UTF-8 and returns the path, so callers can chain toString or reuse it.
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Decision decide(SecContext ctx, AuthzRequest request) throws SecException
    {
        return ctx.checkAuthorization(request).getDecision();
    }

    @Test
    public void roleMapDecidesWhichPhysicalRoleIsChecked(@TempDir Path dir) throws Exception
    {
        Path map = write(dir.resolve("roles.xml"), MAP);
        // alice holds dba and read:reports; the second grants read access through checkAccess
        // below.
        SecContext ctx = newContext(roleConfig(map.toString(), "dba, read:reports"), "alice", "a");
        ctx.login();

        assertTrue(ctx.checkRole("Admin", null, "app"));       // package: Admin -> dba
        // alice holds no root principal.
        assertFalse(ctx.checkRole("Admin"));                   // default package: Admin -> root
        assertTrue(ctx.checkRole("Reader", null, "app"));      // not in app, default: staff or dba
        assertTrue(ctx.checkRole("dba"));                      // unmapped: passed through
        assertFalse(ctx.checkRole("dba", null, "app"));        // mapped to no physical role

        SecResource reports = ctx.getResource("reports");
        assertTrue(ctx.checkAccess("read", reports));
        // write:reports is not granted, so write access is refused.
        assertFalse(ctx.checkAccess("write", reports));

        LogicalAndAuthzRequest and = new LogicalAndAuthzRequest(Arrays.<AuthzRequest>asList(
            new RoleAuthzRequest("Admin"), new FineGrainedAuthzRequest("read", reports)));
        and.setPackage("app");                                 // inherited by the children
        // In app, Admin maps to dba, which alice holds, and read:reports is held too, so both
        // children permit.
        assertEquals(Decision.PERMIT, decide(ctx, and));
        // Without a package, Admin maps to root, so this AND denies although Reader alone would
        // pass.
        assertEquals(Decision.DENY, decide(ctx, new LogicalAndAuthzRequest(Arrays.<AuthzRequest>asList(
            new RoleAuthzRequest("Reader"), new RoleAuthzRequest("Admin")))));
        // Admin fails in the default package, but the read child passes, which is enough for OR.
        assertEquals(Decision.PERMIT, decide(ctx, new LogicalOrAuthzRequest(Arrays.<AuthzRequest>asList(
            new RoleAuthzRequest("Admin"), new FineGrainedAuthzRequest("read", reports)))));
        assertEquals(Decision.DENY, decide(ctx, new LogicalOrAuthzRequest(Arrays.<AuthzRequest>asList(
            new RoleAuthzRequest("Admin"), new FineGrainedAuthzRequest("write", reports)))));
        assertEquals(Decision.DENY, decide(ctx, new FineGrainedAuthzRequest("write", reports)));
        ctx.destroy();
    }

    @Test
    public void classPathRoleMapWithoutPassThrough() throws Exception
    {
        // The role map is a class-path resource, not a file name or URL.
        File root = new File(RoleCheckTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path map = write(new File(root, "RoleCheckTest-roles.xml").toPath(), MAP);
        try
        {
            Map<String, String> cfg = roleConfig("RoleCheckTest-roles.xml", "dba");
            cfg.put("CSI.roleMapper.0.options.DisablePassthruMappings", "true");
            SecContext ctx = newContext(cfg, "alice", "a");
            assertTrue(ctx.checkRole("Admin", null, "app"));
            // Unmapped dba is no longer passed through, so holding dba does not help.
            assertFalse(ctx.checkRole("dba"));
            ctx.destroy();
        }
        finally
        {
            // Deleted in finally so the resource does not linger in the class output for later
            // runs.
            Files.delete(map);
        }
    }

    @Test
    public void authorizersVoteInOrder(@TempDir Path dir) throws Exception
    {
        String map = write(dir.resolve("roles.xml"), MAP).toString();
        // an abstaining authorizer leaves the decision to the next one
        Map<String, String> cfg = roleConfig(map, "dba");
        // alice lacks root, so authorizer 0 abstains and the second authorizer's answer gives
        // true.
        cfg.put("CSI.authorizer.0.options.otherwise", "2");
        cfg.put("CSI.authorizer.1.provider", "com.sybase.security.core.NoSecAuthorizer");
        assertTrue(newContext(cfg, "alice", "a").checkRole("Admin"));
        // a veto ends the poll even though a later authorizer would say yes
        cfg = roleConfig(map, "dba");
        cfg.put("CSI.authorizer.1.provider", "com.sybase.security.core.NoSecAuthorizer");
        // Authorizer 0 returns its default 0 for root, and that no decides the check.
        assertFalse(newContext(cfg, "alice", "a").checkRole("Admin"));
        // a later veto overrides an earlier yes
        cfg = roleConfig(map, "dba");
        cfg.put("CSI.authorizer.0.provider", "com.sybase.security.core.NoSecAuthorizer");
        cfg.put("CSI.authorizer.1.provider", HELD);
        // The held-role authorizer now runs second and says 0 for root, overriding the first
        // answer.
        assertFalse(newContext(cfg, "alice", "a").checkRole("Admin"));
    }

    @Test
    public void administratorEditsAndActivatesTheRoleMap(@TempDir Path dir) throws Exception
    {
        Path map = write(dir.resolve("roles.xml"), MAP);
        // secadmin grants the admin context; auditor is the physical role the new mapping will
        // use.
        Map<String, String> cfg = roleConfig(map.toString(), "secadmin, auditor");
        SecContext ctx = newContext(cfg, "alice", "a");
        ctx.login();
        // Audit is unmapped and passed through unchanged, and alice holds no Audit principal.
        assertFalse(ctx.checkRole("Audit"));

        RoleMapperAdmin rma = ctx.getAdminContext().getRoleMapperAdmin();
        // Adds logical role Audit with physical role auditor to the default package's mapping
        // tree.
        rma.getMappings().get("").addChild("Audit").addChild("auditor");
        assertFalse(ctx.checkRole("Audit"));                   // not in force before activate()
        // activate puts the edited mapping in force and writes it to the map file.
        rma.activate();

        assertTrue(ctx.checkRole("Audit"));
        String written = new String(Files.readAllBytes(map), StandardCharsets.UTF_8);
        assertTrue(written.contains("<logicalRole name=\"Audit\">"));
        assertTrue(written.contains("<physicalRole name=\"auditor\"/>"));
        // The previous contents are kept beside the file as roles.xml.0, identical to MAP.
        assertEquals(MAP, new String(Files.readAllBytes(dir.resolve("roles.xml.0")), StandardCharsets.UTF_8));
        List<String> roles = Arrays.stream(ctx.listRoles()).map(Named::getName).collect(java.util.stream.Collectors.toList());
        // listRoles reports the physical role named by the new mapping.
        assertTrue(roles.contains("auditor"));

        // edits after activate() are not in force until the next activate()
        rma.getMappings().get("").get("Audit").remove();
        assertTrue(ctx.checkRole("Audit"));
        ctx.destroy();

        // a user without the administrator role gets no admin context
        SecContext other = newContext(roleConfig(map.toString(), "auditor"), "alice", "a");
        assertThrows(SecException.class, other::getAdminContext);
    }
}
