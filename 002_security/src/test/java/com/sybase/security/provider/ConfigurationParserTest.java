/*
 * Feeds ConfigurationParser flat CSI keys and checks the parsed structure. Login modules are
 * ordered by numeric index, so 9 comes before 10 even though "10" sorts first as a string. Option
 * values are kept unsubstituted, encryptedOptions names the keys to encrypt, and CSI.options
 * entries reach every module. Audit entries fall back to default filter and formatter classes. The
 * switch to preserved values changes which value an option yields. An options key with no provider
 * makes parsing fail.
 */
package com.sybase.security.provider;

import static com.sybase.security.CoreLoginTest.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.sybase.security.SecException;

public class ConfigurationParserTest
{
    @Test
    public void parsesTheFlatKeys() throws Exception
    {
        Map<String, String> map = config(
            "CSI.loginModule.10.provider", "m10",
            "CSI.loginModule.9.provider", "m9",
            "CSI.loginModule.9.controlFlag", "optional",
            "CSI.loginModule.9.options.a.b.c", "${v}",
            "CSI.loginModule.9.preservedOptions.a.b.c", "raw",
            "CSI.loginModule.9.encryptedOptions.a.b.c", "true",
            "CSI.audit.0.destination.provider", "dest",
            "CSI.audit.0.destination.options.auditFile", "f",
            "CSI.config.checkImpersonation", "true",
            "CSI.options.global", "g");
        ConfigurationParser parser = new ConfigurationParser();
        ConfigurationParser.ConfigurationProperties props = parser.parseConfiguration(map);

        // Index 0 is module 9, which shows the order is numeric and not by string.
        assertEquals("m9", props._loginModuleEntries.get(0).getProviderClass());
        assertEquals("m10", props._loginModuleEntries.get(1).getProviderClass());
        ConfigurationParser.ProviderConfiguration m9 = props._loginModuleEntries.get(0);
        assertEquals("optional", m9.getControlFlag());
        // A module without a controlFlag key yields null, with no default filled in.
        assertNull(props._loginModuleEntries.get(1).getControlFlag());
        // The ${v} placeholder comes back as written; the parser does not substitute it.
        assertEquals("${v}", m9.getProviderOptions().get("a.b.c"));
        assertEquals(Set.of("a.b.c"), m9.getOptionsToEncrypt());
        // The global CSI.options value appears among the module's own options.
        assertEquals("g", m9.getProviderOptions().get("global"));
        assertEquals("true", props._csiConfigOptions.get("checkImpersonation"));

        ConfigurationParser.AuditProviderConfiguration audit = props._auditConfigurations.get(0);
        assertEquals("dest", audit._destination.getProviderClass());
        assertEquals("f", audit._destination.getProviderOptions().get("auditFile"));
        // No filter or formatter keys were given, so both take the defaults from ProviderConst.
        assertEquals(ProviderConst.CONFIG_AUDIT_FILTER_PROVIDER_DEFAULT, audit._filter.getProviderClass());
        assertEquals(ProviderConst.CONFIG_AUDIT_FORMATTER_PROVIDER_DEFAULT, audit._formatter.getProviderClass());
        assertTrue(props._authorizers.isEmpty());

        parser.setUsePreservedValues(true);
        // With preserved values on, the preservedOptions text replaces the options value for the
        // same key.
        assertEquals("raw", parser.parseConfiguration(map)._loginModuleEntries.get(0).getProviderOptions().get("a.b.c"));

        // An authorizer given only options, with no provider, is rejected with SecException.
        assertThrows(SecException.class, () -> parser.parseConfiguration(
            config("CSI.authorizer.0.options.x", "y")));
    }
}
