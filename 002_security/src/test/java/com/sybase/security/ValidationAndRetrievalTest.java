/*
 * Covers four services around the context factory. ServiceFactory validates configurations, and
 * the factory logs the problems it finds. PropertiesTranslator and the writable MemoryStore give a
 * round trip through an external schema. Context and factory retrieval go through retrievers named
 * in two system properties. Those properties are JVM-wide, so each test instance records their
 * values when created, and restoreProperties puts them back and refreshes the factory afterwards.
 * HeldFactoryRetriever reads the static _heldFactory, which must be set before the factory
 * property is set and refresh is called.
 */
package com.sybase.security;

import static com.sybase.security.CoreLoginTest.config;
import static com.sybase.security.CoreLoginTest.newContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sybase.security.callback.UsernamePasswordCallbackHandler;
import com.sybase.security.provider.AbstractPrincipalContextRetriever;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.ConfigurationValidationService;
import com.sybase.security.provider.ContextRetriever2;
import com.sybase.security.provider.ContextRetrieverPrincipal;
import com.sybase.security.provider.ExternalConfigurationService;
import com.sybase.security.provider.FactoryRetriever;
import com.sybase.security.service.ServiceFactory;

/**
 * Configuration validation, external configuration, context and factory retrieval.
 */
public class ValidationAndRetrievalTest
{
    private static final String PRECONF = "com.sybase.security.core.PreConfiguredUserLoginModule";

    /**
     * The only schema the translator accepts; any other name, such as "xml", finds no translator.
     */
    private static final String SCHEMA = "test-properties";

    /** Factory handed out by {@link HeldFactoryRetriever}. */
    static SecContextFactory _heldFactory;

    /**
     * JUnit creates a fresh instance for each test, so these hold the values from before that test
     * ran.
     */
    private final String _savedContextRetriever = System.getProperty(Const.CONTEXT_RETRIEVER_PROVIDER_PROPERTY);

    private final String _savedFactoryRetriever = System.getProperty(Const.FACTORY_RETRIEVER_PROVIDER_PROPERTY);

    @AfterEach
    public void restoreProperties() throws SecException
    {
        restore(Const.CONTEXT_RETRIEVER_PROVIDER_PROPERTY, _savedContextRetriever);
        restore(Const.FACTORY_RETRIEVER_PROVIDER_PROPERTY, _savedFactoryRetriever);
        // Refreshes after restoring so the next test does not see retrievers installed here.
        SecContextFactory.refresh();
    }

    private static void restore(String name, String value)
    {
        // A null value means the property was absent; System.setProperty would throw on a null
        // value, so it is cleared instead.
        if (value == null)
        {
            System.clearProperty(name);
        }
        else
        {
            System.setProperty(name, value);
        }
    }

    /** Renders a configuration as properties text, its problems as comment lines; registered in META-INF/services. */
    public static class PropertiesTranslator implements ExternalConfigurationService
    {
        public boolean supportsSchema(String schema)
        {
            return SCHEMA.equals(schema);
        }

        public Reader translateFromInternal(String schema, Map<String, String> serviceProps,
            Map<String, List<ConfigurationProblem>> problems)
        {
            StringBuilder text = new StringBuilder();
            // The TreeMap sorts keys so the text is stable: ".options.username" sorts before
            // ".provider", as the round-trip test expects.
            for (Map.Entry<String, String> e : new TreeMap<String, String>(serviceProps).entrySet())
            {
                text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            // Problems follow as "# key: description" lines, which Properties.load skips as
            // comments when the text is read back.
            for (Map.Entry<String, List<ConfigurationProblem>> e : problems.entrySet())
            {
                for (ConfigurationProblem problem : e.getValue())
                {
                    text.append("# ").append(e.getKey()).append(": ").append(problem.getProblemDescription()).append('\n');
                }
            }
            return new StringReader(text.toString());
        }

        public Map<String, String> translateToInternal(String schema, Reader source) throws SecException
        {
            Properties props = new Properties();
            try
            {
                props.load(source);
            }
            catch (IOException e)
            {
                // The reader's IOException surfaces as a SecException.
                throw new SecException(e);
            }
            Map<String, String> map = new HashMap<String, String>();
            // Copies the properties into a plain String map for the factory.
            for (String name : props.stringPropertyNames())
            {
                map.put(name, props.getProperty(name));
            }
            return map;
        }
    }

    /** A writable configuration store; each write installs a new map. */
    static class MemoryStore implements SecConfiguration3
    {
        /**
         * Package-visible so the test can read the written configuration directly.
         */
        Map<String, String> _map;

        MemoryStore(Map<String, String> map)
        {
            _map = map;
        }

        public Map<String, String> getConfiguration()
        {
            return _map;
        }

        public Map<String, String> getConfiguration(Map<String, Object> selectors)
        {
            // Selectors are ignored; every lookup sees the same map.
            return _map;
        }

        public void writeNewConfiguration(Map<String, Object> selectors, Map<String, String> configuration)
        {
            // Copies the map, so later changes to the caller's map do not reach the store.
            _map = new HashMap<String, String>(configuration);
        }
    }

    /** Returns a new context of its factory for the environment "mine". */
    public static class FactoryContextRetriever implements ContextRetriever2
    {
        /**
         * retrieveContext dereferences this, so it must be set before any retrieval for "mine".
         */
        private SecContextFactory _factory;

        public void setFactory(SecContextFactory factory)
        {
            _factory = factory;
        }

        public SecContext retrieveContext(Object environmentObject) throws SecException
        {
            // For any other environment this returns null; with no retriever producing a context
            // the factory throws, as the test checks.
            return "mine".equals(environmentObject)
                ? _factory.newContext(new UsernamePasswordCallbackHandler("bob", "x".toCharArray(), true)) : null;
        }
    }

    /**
     * Adds nothing. The test expects it to return the context carried by a request's
     * ContextRetrieverPrincipal.
     */
    public static class PrincipalRetriever extends AbstractPrincipalContextRetriever
    {
    }

    public static class HeldFactoryRetriever implements FactoryRetriever
    {
        public SecContextFactory retrieveFactory(Object obj)
        {
            // Ignores the argument; the result is null until a test sets _heldFactory.
            return _heldFactory;
        }
    }

    private static String read(Reader reader) throws IOException
    {
        StringBuilder text = new StringBuilder();
        int c;
        // Reads one char at a time until -1 marks the end of the reader.
        while ((c = reader.read()) != -1)
        {
            text.append((char) c);
        }
        return text.toString();
    }

    private static HttpServletRequest request(Principal principal)
    {
        // Only getUserPrincipal answers; every other method returns null, so a call to one
        // returning a primitive would throw NullPointerException on unboxing.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> method.getName().equals("getUserPrincipal") ? principal : null);
    }

    @Test
    public void badOptionsAreReportedAndLogged() throws Exception
    {
        // Module 0 has an empty username and the ID admins, so its problems are keyed by that ID.
        // Module 1 is valid. The audit destination has a blank file, giving two problem keys in
        // all.
        Map<String, String> bad = config("CSI.loginModule.0.provider", PRECONF,
            "CSI.loginModule.0.ID", "admins",
            "CSI.loginModule.0.options.username", "",
            "CSI.loginModule.1.provider", PRECONF,
            "CSI.loginModule.1.options.username", "alice",
            "CSI.audit.0.destination.provider", "com.sybase.security.core.FileAuditDestination",
            "CSI.audit.0.destination.options.auditFile", " ");
        ConfigurationValidationService service =
            ServiceFactory.newInstance().getService(ConfigurationValidationService.class);
        Map<String, List<ConfigurationProblem>> problems = service.validateConfiguration(bad);
        assertEquals(2, problems.size(), problems.toString());
        assertEquals("The username must not be empty.", problems.get("admins").get(0).getProblemDescription());
        // Without an ID, the audit problem is keyed by its provider prefix.
        assertEquals(ConfigurationProblem.Severity.ERROR, problems.get("CSI.audit.0.destination").get(0).getSeverity());

        // the factory logs the problems when it builds the configuration, and only then
        List<String> logged = new ArrayList<String>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                logged.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        // The handler is attached only inside the try, so only these three factory builds are
        // captured.
        Logger log = Logger.getLogger(SecContextFactory.class.getName());
        log.addHandler(handler);
        try
        {
            Map<String, String> map = config("CSI.loginModule.0.provider", PRECONF,
                "CSI.loginModule.0.options.username", "");
            newContext(map, "bob", "x");
            // Two contexts from the same bad map and one from a valid map must yield exactly one
            // log entry.
            newContext(map, "bob", "x");
            newContext(config("CSI.loginModule.0.provider", PRECONF,
                "CSI.loginModule.0.options.username", "alice"), "bob", "x");
        }
        finally
        {
            log.removeHandler(handler);
        }
        assertEquals(List.of("Configuration problem (ERROR) in provider CSI.loginModule.0: The username must not be empty."),
            logged);
    }

    @Test
    public void externalConfigurationRoundTrip() throws Exception
    {
        MemoryStore store = new MemoryStore(config("CSI.loginModule.0.provider", PRECONF,
            "CSI.loginModule.0.options.username", "alice"));
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(store);
        // The admin context comes from a context with a null callback handler that never logged
        // in.
        SecAdminContext admin = factory.newContext(null).getAdminContext();

        String text = read(admin.loadExternalConfiguration(SCHEMA));
        // Sorted output from the translator: username before provider.
        assertEquals("CSI.loginModule.0.options.username=alice\nCSI.loginModule.0.provider=" + PRECONF + "\n", text);

        // validating reports the problem and leaves the store alone; storing writes it
        String badText = text.replace("=alice", "=");
        String reported = badText + "# CSI.loginModule.0: The username must not be empty.\n";
        assertEquals(reported, read(admin.validateExternalConfiguration(SCHEMA, new StringReader(badText))));
        // Validation left the stored value untouched.
        assertEquals("alice", store._map.get("CSI.loginModule.0.options.username"));
        assertEquals(reported, read(admin.storeExternalConfiguration(SCHEMA, new StringReader(badText))));
        // Storing writes the invalid value anyway and returns the same report.
        assertEquals("", store._map.get("CSI.loginModule.0.options.username"));

        // no translator registered for this schema
        for (Exception e : List.of(
            assertThrows(SecException.class, () -> admin.loadExternalConfiguration("xml")),
            assertThrows(SecException.class, () -> admin.storeExternalConfiguration("xml", new StringReader(text)))))
        {
            assertEquals("No configuration translator supports the schema xml.", e.getMessage());
        }
    }

    @Test
    public void retrieversNamedByPropertiesAreUsed() throws Exception
    {
        // Two retriever class names separated by a semicolon.
        System.setProperty(Const.CONTEXT_RETRIEVER_PROVIDER_PROPERTY,
            FactoryContextRetriever.class.getName() + ";" + PrincipalRetriever.class.getName());
        SecContextFactory factory = SecContextFactory.newInstance();
        factory.setConfiguration(() -> config("CSI.loginModule.0.provider", "com.sybase.security.core.NoSecLoginModule"));

        // "mine" makes FactoryContextRetriever build a fresh context for bob under the no-security
        // module.
        SecContext mine = factory.retrieveContext("mine");
        mine.login();
        assertEquals("bob", mine.getSubject().getName());

        // A context from another factory that never logs in; assertSame checks the very same
        // object comes back.
        SecContext held = newContext(config("CSI.loginModule.0.provider", PRECONF), "carol", "c");
        ContextRetrieverPrincipal principal = new ContextRetrieverPrincipal()
        {
            public String getName()
            {
                return "carol";
            }

            public SecContext getContext()
            {
                return held;
            }
        };
        assertSame(held, factory.retrieveContext(request(principal)));

        // nobody has a context: unknown environment, a principal carrying none, no retrievers at all
        Principal plain = () -> "carol";
        System.clearProperty(Const.CONTEXT_RETRIEVER_PROVIDER_PROPERTY);
        // Created after clearing the property, it has no retriever that answers "mine".
        SecContextFactory none = SecContextFactory.newInstance();
        for (Exception e : List.of(
            assertThrows(SecException.class, () -> factory.retrieveContext("other")),
            assertThrows(SecException.class, () -> factory.retrieveContext(request(plain))),
            assertThrows(SecException.class, () -> none.retrieveContext("mine"))))
        {
            assertEquals("No context retriever returned a security context.", e.getMessage());
        }

        // Set before the property and refresh, so the retriever hands out this factory.
        _heldFactory = factory;
        System.setProperty(Const.FACTORY_RETRIEVER_PROVIDER_PROPERTY, HeldFactoryRetriever.class.getName());
        SecContextFactory.refresh();
        assertSame(factory, SecContextFactory.retrieveFactory(null));
        System.clearProperty(Const.FACTORY_RETRIEVER_PROVIDER_PROPERTY);
        SecContextFactory.refresh();
        // With no factory retriever named, retrieveFactory throws instead of returning a factory.
        assertNotNull(assertThrows(SecException.class, () -> SecContextFactory.retrieveFactory(null)));
    }
}
