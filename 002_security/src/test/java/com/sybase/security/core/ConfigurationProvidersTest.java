/*
 * Tests the ways SecContextFactory finds its configuration: a properties file, an XML file with
 * optional schema validation, a resource seen by the context class loader, a named repository, a
 * bootstrap properties file, and XML with encrypted options. Most tests steer the factory through
 * system properties. setProp records each property's value from before the test, useProps calls
 * SecContextFactory.refresh so the cached provider is rebuilt, and restoreProps puts the recorded
 * values back after every test. Logins use PreConfiguredUserLoginModule with one configured user,
 * a {TXT} password and role admin, so a successful login shows the file was actually read.
 */
package com.sybase.security.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.SecException;
import com.sybase.security.callback.UsernamePasswordCallbackHandler;
import com.sybase.security.provider.EncryptionTools;

/**
 * Configuration providers read by SecContextFactory.
 */
public class ConfigurationProvidersTest
{
    /**
     * Provider class name written into every configuration.
     */
    private static final String PRECONF = PreConfiguredUserLoginModule.class.getName();

    private static final String NS = "http://www.sybase.com/csi/3.1/config";

    /**
     * Not static, so each test gets its own directory and file names can repeat between tests.
     */
    @TempDir
    File _dir;

    /** System properties changed by a test, with their old values (null = unset). */
    private final Map<String, String> _savedProps = new HashMap<String, String>();

    /**
     * Only the first value seen is recorded, so after several changes in one test the restore
     * still returns to the state before it; a null value clears the property.
     */
    private void setProp(String name, String value)
    {
        if (!_savedProps.containsKey(name))
        {
            _savedProps.put(name, System.getProperty(name));
        }
        if (value == null)
        {
            System.clearProperty(name);
        }
        else
        {
            System.setProperty(name, value);
        }
    }

    /** Sets the properties, then drops the factory's cached provider so the next one sees them. */
    private void useProps(String... kv) throws SecException
    {
        // kv alternates property name and value; a null value clears that property.
        for (int i = 0; i < kv.length; i += 2)
        {
            setProp(kv[i], kv[i + 1]);
        }
        SecContextFactory.refresh();
    }

    /**
     * Replays the recorded values through setProp; the entries already exist, so they are not
     * overwritten. The refresh stops the next test from getting a provider built from this test's
     * properties.
     */
    @AfterEach
    void restoreProps() throws SecException
    {
        for (Map.Entry<String, String> e : _savedProps.entrySet())
        {
            setProp(e.getKey(), e.getValue());
        }
        SecContextFactory.refresh();
    }

    private File write(String name, String text) throws Exception
    {
        File f = new File(_dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** An XML configuration with one pre-configured user; extra is put inside the root. */
    private static String xml(String user, String password, String extra)
    {
        // Values are pasted in unescaped; the encrypted-options test relies on this to slip an
        // encrypted attribute in through the password.
        return "<configuration xmlns=\"" + NS + "\">" + extra
            + "<authenticationProvider name=\"" + PRECONF + "\">"
            + "<options name=\"username\" value=\"" + user + "\"/>"
            + "<options name=\"password\" value=\"" + password + "\"/>"
            + "<options name=\"roles\" value=\"admin\"/>"
            + "</authenticationProvider></configuration>";
    }

    private static SecContext login(SecContextFactory factory, String user, String password)
        throws Exception
    {
        SecContext ctx = factory.newContext(
            new UsernamePasswordCallbackHandler(user, password.toCharArray(), true));
        ctx.login();
        return ctx;
    }

    /**
     * A new factory each call, so it reads whatever provider and file the system properties name
     * after the last refresh.
     */
    private static SecContext login(String user, String password) throws Exception
    {
        return login(SecContextFactory.newInstance(), user, password);
    }

    @Test
    public void defaultPropertiesConfigurationConfiguresLogin() throws Exception
    {
        // The user name is left as ${csi.test.user} for the loader to fill from the system
        // property of that name; {TXT} marks a plain-text password.
        File props = write("csi.properties",
            "CSI.loginModule.0.provider=" + PRECONF + "\n"
                + "CSI.loginModule.0.options.username=${csi.test.user}\n"
                + "CSI.loginModule.0.options.password={TXT}secret\n");
        // With the provider property cleared, the factory falls back to the properties provider
        // and reads the file named by PropertiesConfiguration's property.
        useProps("com.sybase.security.ConfigurationProvider", null,
            PropertiesConfiguration.FILE_NAME_SYSTEM_PROPERTY, props.getPath(),
            "csi.test.user", "alice");

        SecContext ctx = login("alice", "secret");
        assertEquals("alice", ctx.getSubject().getName());
        ctx.destroy();
    }

    @Test
    public void xmlConfigurationConfiguresLoginAndIsValidated() throws Exception
    {
        // Maps logical role Admin to physical role admin in the package with an empty name; admin
        // is the role the pre-configured user gets.
        File roleMap = write("roles.xml", "<roleMappings><package name=\"\"><logicalRole name=\"Admin\">"
            + "<physicalRole name=\"admin\"/></logicalRole></package></roleMappings>");
        // rel uses location rather than value, so it is turned into a URL relative to the XML
        // file's directory, as asserted below: csi.xml in _dir gives _dir/certs.
        File csi = write("csi.xml", xml("${csi.test.user}", "{TXT}secret",
            "<options name=\"CSI.config.home\" value=\"${csi.test.user}\"/>"
                + "<options name=\"rel\" location=\"certs\"/>"
                + "<provider type=\"roleMapper\" name=\"" + XMLFileRoleMapper.class.getName() + "\">"
                + "<options name=\"RoleMapFile\" location=\"" + roleMap.getAbsolutePath() + "\"/>"
                + "<options name=\"DisablePassthruMappings\" value=\"true\"/></provider>"
                + "<provider type=\"authorizer\" name=\"" + NoSecAuthorizer.class.getName() + "\"/>"));
        useProps("com.sybase.security.ConfigurationProvider", XmlConfiguration.class.getName(),
            XmlConfiguration.FILE_NAME_SYSTEM_PROPERTY, csi.getPath(),
            "csi.test.user", "alice");

        SecContext ctx = login("alice", "secret");
        assertEquals("alice", ctx.getSubject().getName());
        // The checks expect mapped Admin to be granted and guest, which has no mapping, to be
        // refused.
        assertTrue(ctx.checkRole("Admin"));
        assertFalse(ctx.checkRole("guest"));
        ctx.destroy();

        Map<String, String> config = new XmlConfiguration().getConfiguration();
        assertEquals("alice", config.get("CSI.config.home"));
        // Under preservedOptions the option keeps its text before ${...} expansion; options keeps
        // the expanded value.
        assertEquals("${csi.test.user}", config.get("CSI.loginModule.0.preservedOptions.username"));
        assertEquals(new File(_dir, "certs").toURI().toURL(),
            new java.net.URL(config.get("CSI.loginModule.0.options.rel")));

        // validation on: a file breaking the schema is refused, a good one passes
        File bad = write("bad.xml", xml("alice", "{TXT}secret", "<note/>"));
        // With validation on, the unknown note element breaks the schema and the login fails with
        // SecException. The good file passes while validation is still on.
        useProps(XmlConfiguration.CONFIGURATION_XML_VALIDATION_PROPERTY, "true",
            XmlConfiguration.FILE_NAME_SYSTEM_PROPERTY, bad.getPath());
        assertThrows(SecException.class, () -> login("alice", "secret"));
        useProps(XmlConfiguration.FILE_NAME_SYSTEM_PROPERTY, csi.getPath());
        login("alice", "secret").destroy();

        // a resource that only the context class loader sees, with a location beside it
        File only = new File(_dir, "only");
        only.mkdir();
        Files.write(new File(only, "ctx.xml").toPath(), Files.readAllBytes(csi.toPath()));
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // A null parent means the loader sees only the only directory, so ctx.xml is found only
        // through the context class loader.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { only.toURI().toURL() }, null));
        try
        {
            XmlConfiguration resource = new XmlConfiguration();
            resource.setResource("ctx.xml");
            // The location is resolved beside the resource, giving only/certs rather than
            // _dir/certs.
            assertEquals(new File(only, "certs").toURI().toURL(),
                new URL(resource.getConfiguration().get("CSI.loginModule.0.options.rel")));
        }
        finally
        {
            // Put back in finally so a failed assertion cannot leave the thread with the test
            // loader.
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    public void namedConfigurationPicksFileByName() throws Exception
    {
        write("a.xml", xml("alice", "{TXT}a", ""));
        write("b.xml", xml("bob", "{TXT}b", ""));
        // The repository holds one file per configuration name, a.xml and b.xml, and
        // setConfigurationName chooses which one the factory uses by default.
        NamedConfiguration named = new NamedConfiguration();
        named.setRepository(_dir);
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(named);
        factory.setConfigurationName("a");

        assertEquals("alice", login(factory, "alice", "a").getSubject().getName());
        // bob exists only in b.xml, so under the default name a he is refused.
        assertThrows(javax.security.auth.login.LoginException.class,
            () -> login(factory, "bob", "b"));
        // A name given to newContext overrides the factory default for this context only.
        SecContext bob = factory.newContext(
            new UsernamePasswordCallbackHandler("bob", "b".toCharArray(), true), "b");
        bob.login();
        assertEquals("bob", bob.getSubject().getName());
    }

    /**
     * Writes kv as name/value pairs to a properties file named by the argument count; two calls
     * with the same count write the same file, overwriting it.
     */
    private File bootstrapFile(String... kv) throws Exception
    {
        Properties props = new Properties();
        for (int i = 0; i < kv.length; i += 2)
        {
            props.setProperty(kv[i], kv[i + 1]);
        }
        File f = new File(_dir, "boot" + kv.length + ".properties");
        try (OutputStream out = new FileOutputStream(f))
        {
            props.store(out, null);
        }
        return f;
    }

    @Test
    public void bootstrapFileSetsProviderFileAndOptions() throws Exception
    {
        // parses, but breaks the schema (unknown element)
        File csi = write("csi.xml", xml("alice", "{TXT}secret", "<note/>"));
        // The file-name property is cleared, so the file comes only from the bootstrap file's file
        // entry. Validation is off, so the note element is tolerated and login works.
        useProps("com.sybase.security.ConfigurationProvider", XmlConfiguration.class.getName(),
            XmlConfiguration.FILE_NAME_SYSTEM_PROPERTY, null,
            "com.sybase.security.BootstrapConfigurationFile",
            bootstrapFile("file", csi.getPath()).getPath());
        assertEquals("alice", login("alice", "secret").getSubject().getName());

        // The same file with validateXml set is checked against the schema and refused.
        useProps("com.sybase.security.BootstrapConfigurationFile",
            bootstrapFile("file", csi.getPath(), "validateXml", "true").getPath());
        assertThrows(SecException.class, () -> login("alice", "secret"));

        // a named configuration hands its whole file to the XML provider, which has no setRepository
        write("default.xml", xml("alice", "{TXT}secret", "<note/>"));
        useProps("com.sybase.security.BootstrapConfigurationFile",
            bootstrapFile("repository", _dir.getPath(), "validateXml", "true").getPath());
        // The named configuration has no explicit name here, and the test puts its file under
        // default.xml.
        SecContextFactory named = SecContextFactory.newInstance();
        named.setConfiguration(new NamedConfiguration());
        assertThrows(SecException.class, () -> login(named, "alice", "secret"));

        // a name without a setter is refused
        Properties unknown = new Properties();
        unknown.setProperty("noSuchSetting", "x");
        assertThrows(SecException.class, () -> new XmlConfiguration().bootstrap(unknown));

        // a value the setter's type cannot take: the failure lists its cause, and a bootstrap file
        // holding it is recorded, not thrown
        Properties badUrl = new Properties();
        badUrl.setProperty("URL", "no-url");
        SecException failed = assertThrows(SecException.class, () -> new XmlConfiguration().bootstrap(badUrl));
        // The exception's cause list holds exactly its own cause, the failure from converting
        // no-url.
        assertEquals(List.of(failed.getCause()), failed.getCauseList());
        useProps("com.sybase.security.BootstrapConfigurationFile", bootstrapFile("URL", "no-url").getPath());
        // A bootstrap file holding the same bad value must not make the constructor throw.
        new XmlConfiguration();
    }

    @Test
    public void encryptedOptionsAreDecryptedAndConfigurationIsRewritten() throws Exception
    {
        File keyStore = new File(_dir, "keys.p12");
        char[] storePassword = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // A random 16-byte AES key under alias cfg, protected with the same password as the store;
        // EncryptionTools and newKeyedConfiguration both name this store and alias.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        ks.setEntry("cfg", new KeyStore.SecretKeyEntry(new SecretKeySpec(key, "AES")),
            new KeyStore.PasswordProtection(storePassword));
        try (OutputStream out = new FileOutputStream(keyStore))
        {
            ks.store(out, storePassword);
        }
        EncryptionTools tools = new EncryptionTools();
        tools.setKeyStoreLocation(keyStore.getPath());
        tools.setKeyStoreType("PKCS12");
        tools.setKeyStorePassword("changeit");
        tools.setKeyStoreAlias("cfg");
        tools.setKeyStoreAliasPassword("changeit");
        tools.init();

        // The password argument ends the value attribute and adds encrypted="true", so the stored
        // password is ciphertext while login still uses secret.
        String original = xml("alice", tools.encrypt("{TXT}secret") + "\" encrypted=\"true",
            "<options name=\"CSI.config.token\" value=\"" + tools.encrypt("t0k") + "\" encrypted=\"true\"/>"
                + "<provider type=\"authorizer\" name=\"" + NoSecAuthorizer.class.getName() + "\" ID=\"authz-main\">"
                + "<options name=\"map\" location=\"maps.txt\"/></provider>");
        File csi = write("csi.xml", original);

        SecContextFactory factory = SecContextFactory.newInstance();
        XmlConfiguration xml = newKeyedConfiguration(csi, keyStore);
        factory.setConfiguration(xml);
        assertEquals("alice", login(factory, "alice", "secret").getSubject().getName());
        // A mutable copy to compare with later and to pass to writeNewConfiguration.
        Map<String, String> config = new HashMap<String, String>(xml.getConfiguration());
        assertEquals("t0k", config.get("CSI.config.token"));
        // The encrypted flag is kept per option under encryptedOptions, with the decrypted value
        // under options.
        assertEquals("true", config.get("CSI.loginModule.0.encryptedOptions.password"));
        assertEquals("authz-main", config.get("CSI.authorizer.0.ID"));
        // A location option is resolved against the XML file's directory, so maps.txt becomes
        // _dir/maps.txt.
        assertEquals(new File(_dir, "maps.txt").toURI().toURL(), new java.net.URL(config.get("CSI.authorizer.0.options.map")));

        // The old file is kept as csi.xml.0 unchanged, and csi.xml is rewritten with the password
        // still encrypted rather than in plain text.
        xml.writeNewConfiguration(Collections.<String, Object>emptyMap(), config);
        assertEquals(original, new String(Files.readAllBytes(new File(_dir, "csi.xml.0").toPath()), "UTF-8"));
        String written = new String(Files.readAllBytes(csi.toPath()), "UTF-8");
        assertFalse(written.contains("{TXT}secret"));
        assertTrue(written.contains("encrypted=\"true\""));
        // A new instance reading the rewritten file must produce the same map, so the rewrite
        // loses nothing.
        assertEquals(config, newKeyedConfiguration(csi, keyStore).getConfiguration());
    }

    private static XmlConfiguration newKeyedConfiguration(File csi, File keyStore)
    {
        XmlConfiguration xml = new XmlConfiguration();
        xml.setFile(csi);
        xml.setKeyStoreLocation(keyStore);
        xml.setKeyStoreType("PKCS12");
        xml.setKeyStorePassword("changeit");
        xml.setKeyStoreAlias("cfg");
        xml.setKeyStoreAliasPassword("changeit");
        return xml;
    }
}
