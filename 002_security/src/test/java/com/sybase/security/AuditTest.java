/*
 * Exercises auditing end to end, writing all files into the per-test directory _dir. Each test
 * builds a flat CSI configuration from users() plus fileAudit entries and creates a context
 * through CoreLoginTest. It then drives login, role, profile and audit calls and reads the audit
 * files back. records() parses a written log into "class action decision" strings, so expectations
 * compare the sequence of records. One test checks rollover naming, compression and deletion under
 * small thresholds. Another checks that a failing required destination makes the call fail while
 * an optional one does not.
 */
package com.sybase.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Audit records written by CSI.audit.N entries (file destination, default filter, XML
 * formatter), their control flags and the size rollover of the file.
 */
public class AuditTest
{
    /**
     * records() asserts that every XML audit log opens with this declaration, a line separator and
     * the AuditLog root element.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * A log still being written lacks this closing tag, so records() appends it before parsing;
     * rolled files must end with it plus a line separator.
     */
    private static final String FOOTER = "</audit:AuditLog>";

    /**
     * JUnit gives each test method its own fresh directory, so audit files from one test never
     * collide with another's.
     */
    @TempDir
    File _dir;

    /** A user alice/pw with role user, a profile "staff" for that role, and no audit yet. */
    private static Map<String, String> users()
    {
        // The profile's roles.0 names the module's only role, so after login both
        // checkRole("user") and getProfile("staff") can succeed.
        return CoreLoginTest.config("CSI.loginModule.0.provider", CoreLoginTest.PRECONF,
            "CSI.loginModule.0.options.username", "alice",
            "CSI.loginModule.0.options.password", "{TXT}pw",
            "CSI.loginModule.0.options.roles", "user",
            "CSI.authorizer.0.provider", "com.sybase.security.core.NoSecAuthorizer",
            "CSI.profiler.0.provider", "com.sybase.security.core.ProfilerImpl",
            "CSI.profiler.0.options.profile.0.name", "staff",
            "CSI.profiler.0.options.profile.0.roles.0", "user");
    }

    /** Adds audit entry n writing to file, with the given control flag and filter (null: defaults). */
    private static void fileAudit(Map<String, String> map, int n, File file, String flag, String filter)
    {
        // Keys follow the CSI.audit.<n>.<part>. layout. Without filter keys, ConfigurationParser
        // fills in the default filter and formatter providers.
        String base = "CSI.audit." + n + ".";
        map.put(base + "destination.provider", "com.sybase.security.core.FileAuditDestination");
        map.put(base + "destination.options.auditFile", file.getPath());
        // With no controlFlag key, the parsed destination's control flag stays null.
        if (flag != null)
        {
            map.put(base + "destination.controlFlag", flag);
        }
        if (filter != null)
        {
            map.put(base + "filter.provider", "com.sybase.security.core.DefaultAuditFilter");
            map.put(base + "filter.options.filter", filter);
        }
    }

    /** "class action decision" of every record of a log written by the XML formatter. */
    private static List<String> records(String log) throws Exception
    {
        // On a mismatch the assertion message is the whole log, which shows what the formatter
        // actually wrote.
        assertTrue(log.startsWith(HEADER + System.lineSeparator() + "<audit:AuditLog "), log);
        // A log that does not yet end with the footer gets one appended so the DOM parser sees a
        // well-formed document; a closed log is parsed unchanged.
        String doc = log.endsWith(FOOTER + System.lineSeparator()) ? log : log + FOOTER;
        // Records are collected by tag name across the whole document in document order, so the
        // returned list follows write order.
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)))
            .getElementsByTagName("AuditRecord");
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getLength(); i++)
        {
            Element rec = (Element) list.item(i);
            // Only the first Resource child is read; its Class attribute gives the resource class,
            // e.g. client.orders for an audit call with class "orders".
            Element res = (Element) rec.getElementsByTagName("Resource").item(0);
            out.add(res.getAttribute("Class") + " " + rec.getAttribute("Action") + " "
                + rec.getAttribute("Decision"));
        }
        return out;
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void auditFileHoldsTheContextRecords() throws Exception
    {
        File log = new File(_dir, "audit.log");
        File activation = new File(_dir, "activation.log");
        Map<String, String> map = users();
        // ConfigurationParser copies a CSI.options value into every explicitly configured provider
        // lacking it, so storePassword reaches each provider and can appear, masked, in activation
        // records.
        map.put("CSI.options.storePassword", "hush");
        fileAudit(map, 0, log, null, null);
        // This second destination accepts only core.provider records, so it collects the provider
        // activation records and nothing from the subject or client.
        fileAudit(map, 1, activation, "optional", "(ResourceClass=core.provider)");
        // the empty file FileAuditDestination.validateConfiguration leaves behind
        assertTrue(log.createNewFile());

        SecContext ctx = CoreLoginTest.newContext(map, "alice", "pw");
        ctx.login();
        assertTrue(ctx.checkRole("user"));
        assertNotNull(ctx.getProfile("staff"));
        assertTrue(ctx.isAuditEnabled("orders", "approve", Decision.PERMIT));
        ctx.audit("orders", "order-7", "approve", Decision.PERMIT,
            Collections.<String, Object>singletonMap("amount", "12"));
        // the attribute map is optional
        ctx.audit("orders", "order-8", "approve", Decision.DENY, null);
        ctx.destroy();

        String text = read(log);
        // the default filter leaves out the per-provider records (authentication.provider, ...);
        // getProfile checks the profile's role again
        assertEquals(List.of("core.subject authentication permit",
            "core.subject authorization.role permit", "core.subject authorization.role permit",
            "core.profile access permit",
            "client.orders approve permit", "client.orders approve deny",
            "core.subject logout notapplicable"), records(text));
        // The attribute map passed to audit shows up as a Name/Value pair inside the record.
        assertTrue(text.contains("Name=\"amount\" Value=\"12\""), text);
        // The second argument of audit becomes the record's ID attribute, which tells the two
        // orders records apart.
        assertTrue(text.contains("ID=\"order-8\""), text);

        // provider activation records carry the options, with values of *Password keys masked
        String act = read(activation);
        assertTrue(records(act).contains("core.provider activate notapplicable"), act);
        assertTrue(act.contains("Name=\"storePassword\" Value=\"*****\""), act);
        // The raw value must be absent from the whole activation log, not just from the
        // storePassword attribute.
        assertFalse(act.contains("hush"), act);
    }

    @Test
    public void sizeRolloverCompressesDeletesAndStopsAtTheErrorThreshold() throws Exception
    {
        File log = new File(_dir, "audit.log");
        Map<String, String> map = users();
        fileAudit(map, 0, log, null, "(ResourceClass=client.*)");
        map.put("CSI.audit.0.destination.options.logSize", "600");
        // With compressionThreshold 2 and deleteThreshold 3, audit.log.0 stays plain, audit.log.1
        // becomes audit.log.1.gz, and a file that would be audit.log.2 is removed, as the asserts
        // below check.
        map.put("CSI.audit.0.destination.options.compressionThreshold", "2");
        map.put("CSI.audit.0.destination.options.deleteThreshold", "3");
        SecContext ctx = CoreLoginTest.newContext(map, "alice", "pw");
        ctx.login();
        // The filter passes only client records, so the files grow only from these twelve approve
        // records and not from login.
        for (int i = 0; i < 12; i++)
        {
            ctx.audit("orders", "order-" + i, "approve", Decision.PERMIT, null);
        }
        ctx.destroy();

        // the newest rolled file stays plain, the next is gzipped, older ones are deleted
        File plain = new File(_dir, "audit.log.0");
        File zipped = new File(_dir, "audit.log.1.gz");
        assertTrue(plain.isFile() && zipped.isFile());
        assertFalse(new File(_dir, "audit.log.2.gz").exists());
        // The gzipped copy replaces the plain audit.log.1 rather than sitting beside it.
        assertFalse(new File(_dir, "audit.log.1").exists());
        String rolled = read(plain);
        assertTrue(rolled.endsWith(FOOTER + System.lineSeparator()), rolled);
        // A rolled file is expected to stay within a 300-byte margin either side of logSize 600.
        assertTrue(plain.length() > 600 - 300 && plain.length() < 600 + 300, rolled);
        String unzipped;
        try (InputStream in = new GZIPInputStream(new FileInputStream(zipped)))
        {
            unzipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(unzipped.startsWith(HEADER) && unzipped.endsWith(FOOTER + System.lineSeparator()), unzipped);
        // the files hold the newest records in order; the deleted file held the oldest ones
        String kept = unzipped + rolled + read(log);
        // Splitting on the record start tag with limit -1 keeps trailing empty pieces, so the
        // piece count minus one equals the number of records.
        int count = kept.split("<AuditRecord ", -1).length - 1;
        assertTrue(count < 12, kept);
        // The survivors must be the newest run, order-(12-count) through order-11. For example,
        // with 7 kept, order-5 is present and order-4 was in a deleted file.
        assertTrue(kept.contains("ID=\"order-" + (12 - count) + "\""), kept);
        assertFalse(kept.contains("ID=\"order-" + (11 - count) + "\""), kept);
        // The files are joined oldest first, so a later record must sit at a higher index.
        assertTrue(kept.indexOf("ID=\"order-11\"") > kept.indexOf("ID=\"order-10\""));

        // without deletion, no more rolled files than errorThreshold - 1 may be needed
        File limited = new File(_dir, "limited.log");
        Map<String, String> map2 = users();
        fileAudit(map2, 0, limited, null, "(ResourceClass=client.*)");
        map2.put("CSI.audit.0.destination.options.logSize", "600");
        // With errorThreshold 2 only limited.log.0 may exist; the rollover that would need
        // limited.log.1 makes audit throw instead, as the asserts after the loop confirm.
        map2.put("CSI.audit.0.destination.options.errorThreshold", "2");
        SecContext ctx2 = CoreLoginTest.newContext(map2, "alice", "pw");
        ctx2.login();
        // The whole loop sits in one lambda, so the test requires only that some audit call throws
        // before all twelve finish.
        assertThrows(SecException.class, () ->
        {
            for (int i = 0; i < 12; i++)
            {
                ctx2.audit("orders", "order-" + i, "approve", Decision.PERMIT, null);
            }
        });
        assertTrue(new File(_dir, "limited.log.0").isFile());
        assertFalse(new File(_dir, "limited.log.1").exists());
        ctx2.destroy();
    }

    @Test
    public void requiredDestinationFailureFailsTheCallOptionalDoesNot() throws Exception
    {
        // a directory cannot be opened as the audit file, so that destination fails every record
        Map<String, String> required = users();
        // Passing _dir as auditFile points this required destination at a directory.
        fileAudit(required, 0, _dir, "required", null);
        SecContext failed = CoreLoginTest.newContext(required, "alice", "pw");
        assertThrows(LoginException.class, failed::login);
        failed.destroy();

        File log = new File(_dir, "audit.log");
        Map<String, String> optional = users();
        // Entry 0 fails but is optional while entry 1 writes normally, so login succeeds and the
        // authentication record still reaches audit.log.
        fileAudit(optional, 0, _dir, "optional", null);
        fileAudit(optional, 1, log, "required", null);
        SecContext ctx = CoreLoginTest.newContext(optional, "alice", "pw");
        ctx.login();
        assertEquals("alice", ctx.getSubject().getName());
        ctx.destroy();
        assertTrue(records(read(log)).contains("core.subject authentication permit"));

        // a failing required role and profile audit refuses the check and leaves no open request
        Map<String, String> roles = users();
        // The two parenthesised groups admit role checks and profile access but not the
        // authentication action, so login succeeds and only the later checks hit the failing
        // destination.
        fileAudit(roles, 0, _dir, "required",
            "(ResourceClass=core.subject,Action=authorization.*)(ResourceClass=core.profile)");
        SecContext checked = CoreLoginTest.newContext(roles, "alice", "pw");
        checked.login();
        // checkRole reports the failed required audit as false rather than throwing.
        assertFalse(checked.checkRole("user"));
        assertThrows(SecException.class, () -> checked.getProfile("staff"));
        // The repeat must throw the same way; a different outcome would mean the first failed call
        // altered the context's state.
        assertThrows(SecException.class, () -> checked.getProfile("staff"));
        checked.destroy();
    }
}
