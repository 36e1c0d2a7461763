package com.sybase.security.provider;

import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Turns the flat <code>CSI.*</code> configuration map into parsed provider
 * lists. Keys of the form <code>CSI.&lt;kind&gt;.&lt;n&gt;.provider|controlFlag|ID</code>,
 * <code>.options.&lt;name&gt;</code>, <code>.encryptedOptions.&lt;name&gt;</code> and
 * <code>.preservedOptions.&lt;name&gt;</code> describe one provider; audit entries
 * hang one level deeper (<code>CSI.audit.&lt;n&gt;.destination|filter|formatter.</code>).
 * Within a kind the entries are ordered by the numeric value of <code>&lt;n&gt;</code>.
 */
public class ConfigurationParser implements ProviderConst {

    private static final Logger LOG = Logger.getLogger(ConfigurationParser.class.getName());
    private static final Messages MESSAGES = Messages.getInstance(ConfigurationParser.class);

    private static final String OPTIONS_PREFIX = CONFIG_OPTIONS + ".";
    private static final String ENCRYPTED_PREFIX = ENCRYPTED_OPTIONS + ".";
    private static final String PRESERVED_PREFIX = PRESERVED_OPTIONS + ".";
    private static final String CSI_CONFIG_BASE = CONFIG_CSI_CONFIG_OPTION + ".";
    private static final String GLOBAL_ENCRYPTED_BASE = CONFIG_CSI + "." + ENCRYPTED_OPTIONS + ".";

    /**
     * Provider kinds; the audit base is handled separately because its entries hold three parts.
     */
    private static final String[] PROVIDER_BASES = { CONFIG_LOGINMODULE_BASE, CONFIG_AUTHORIZER_BASE,
            CONFIG_ATTRIBUTER_BASE, CONFIG_ROLEMAPPER_BASE, CONFIG_SECURE_DATASERVICE_PROVIDER_BASE,
            CONFIG_PROFILER_BASE, CONFIG_AUDIT_BASE };

    /**
     * Orders entry indexes by numeric value (so "10" follows "9") without a size limit; indexes
     * that differ only in leading zeros stay distinct entries.
     */
    private static final Comparator<String> INDEX_ORDER = new Comparator<String>() {
        // Compares stripped lengths first, so "9" sorts before "10". "007" and "7" strip to the
        // same digits, and the raw compare then puts "007" first while keeping both as separate
        // entries.
        public int compare(String a, String b) {
            String x = stripZeros(a);
            String y = stripZeros(b);
            if (x.length() != y.length()) {
                // Lengths are never negative, so the subtraction cannot overflow.
                return x.length() - y.length();
            }
            int result = x.compareTo(y);
            return (result != 0) ? result : a.compareTo(b);
        }
    };

    private boolean _usePreservedValues = false;

    /**
     * Parsed configuration: one list per provider kind, in index order.
     */
    public static class ConfigurationProperties {
        public List<ProviderConfiguration> _loginModuleEntries = new ArrayList<ProviderConfiguration>();
        public List<ProviderConfiguration> _authorizers = new ArrayList<ProviderConfiguration>();
        public List<ProviderConfiguration> _attributers = new ArrayList<ProviderConfiguration>();
        public List<ProviderConfiguration> _roleMappers = new ArrayList<ProviderConfiguration>();
        public List<ProviderConfiguration> _dataServiceProviders = new ArrayList<ProviderConfiguration>();
        public List<ProviderConfiguration> _profilers = new ArrayList<ProviderConfiguration>();
        public List<AuditProviderConfiguration> _auditConfigurations = new ArrayList<AuditProviderConfiguration>();
        /** CSI.config.* values, keyed without the "CSI.config." prefix. */
        public Map<String, String> _csiConfigOptions = new HashMap<String, String>();
    }

    /**
     * One audit entry; filter and formatter are never null (the ProviderConst defaults fill in).
     */
    public static class AuditProviderConfiguration {
        public ProviderConfiguration _destination;
        public ProviderConfiguration _filter;
        public ProviderConfiguration _formatter;
    }

    /**
     * Class name, control flag and options of one configured provider.
     */
    public static class ProviderConfiguration {
        private final String _providerClass;
        private final String _controlFlag;
        private final Map<String, String> _providerOptions = new HashMap<String, String>();
        private final Set<String> _optionsToEncrypt = new HashSet<String>();
        private String _id;
        private boolean _idConfigured;

        ProviderConfiguration(String providerClass, String controlFlag) {
            _providerClass = providerClass;
            _controlFlag = controlFlag;
        }

        public String getProviderClass() {
            return _providerClass;
        }

        /**
         * @return the control flag as configured, or null when none was given.
         */
        public String getControlFlag() {
            return _controlFlag;
        }

        /**
         * @return the provider options (never null), keyed without the "options." prefix.
         */
        public Map<String, String> getProviderOptions() {
            return _providerOptions;
        }

        /**
         * @return the ID key, or the entry name (e.g. "CSI.loginModule.0") when there is none;
         *         null for a default audit filter or formatter.
         */
        public String getID() {
            return _id;
        }

        /**
         * @return whether the ID was given by an ID key rather than taken from the entry name.
         */
        public boolean isIDConfigured() {
            return _idConfigured;
        }

        /**
         * @return the names of the options marked <code>encryptedOptions.&lt;name&gt;=true</code>.
         */
        public Set<String> getOptionsToEncrypt() {
            return _optionsToEncrypt;
        }
    }

    public ConfigurationParser() {
    }

    /**
     * When set, the raw text of <code>preservedOptions.&lt;name&gt;</code> replaces the
     * (expanded) value of option <code>&lt;name&gt;</code>, so a rewritten configuration keeps
     * its unexpanded form.
     */
    public void setUsePreservedValues(boolean usePreservedValues) {
        _usePreservedValues = usePreservedValues;
    }

    /**
     * Parse the flat configuration map.
     * 
     * @param configuration
     *            The raw CSI.* configuration map; it is not changed.
     * @return the parsed configuration.
     * @throws SecException
     *             Thrown when an entry does not name its provider class.
     */
    public ConfigurationProperties parseConfiguration(Map<String, String> configuration)
            throws SecException {
        ConfigurationProperties props = new ConfigurationProperties();
        // base -> index -> (key below "<base><index>." -> value)
        Map<String, SortedMap<String, Map<String, String>>> entries = new HashMap<String, SortedMap<String, Map<String, String>>>();
        // Every kind gets a map up front, so the later lookups by base never return null.
        for (String base : PROVIDER_BASES) {
            entries.put(base, new TreeMap<String, Map<String, String>>(INDEX_ORDER));
        }
        Map<String, String> globalOptions = new HashMap<String, String>();
        Map<String, String> globalPreserved = new HashMap<String, String>();
        Set<String> globalEncrypted = new HashSet<String>();

        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The first matching prefix wins, and a key is tested against nothing after it. Keys
            // matching no prefix and no provider base are dropped without a log line.
            if (key.startsWith(CSI_CONFIG_BASE)) {
                props._csiConfigOptions.put(key.substring(CSI_CONFIG_BASE.length()), value);
            } else if (key.startsWith(CONFIG_GLOBAL_OPTIONS_BASE)) {
                globalOptions.put(key.substring(CONFIG_GLOBAL_OPTIONS_BASE.length()), value);
            } else if (key.startsWith(CONFIG_GLOBAL_PRESERVED_OPTIONS_BASE)) {
                globalPreserved.put(key.substring(CONFIG_GLOBAL_PRESERVED_OPTIONS_BASE.length()), value);
            } else if (key.startsWith(GLOBAL_ENCRYPTED_BASE)) {
                // Only a value of "true" marks the option; any other value, including "false", is
                // ignored.
                if (isTrue(value)) {
                    globalEncrypted.add(key.substring(GLOBAL_ENCRYPTED_BASE.length()));
                }
            } else {
                for (String base : PROVIDER_BASES) {
                    // The first base in PROVIDER_BASES that prefixes the key takes it.
                    if (key.startsWith(base)) {
                        addEntryKey(entries.get(base), key, key.substring(base.length()), value, true);
                        break;
                    }
                }
            }
        }

        // Every provider that names its class explicitly, for the global options below.
        List<ProviderConfiguration> explicit = new ArrayList<ProviderConfiguration>();
        // Parsing stops at the first entry without a provider class, so nothing is returned for a
        // partly valid map.
        props._loginModuleEntries = parseProviders(CONFIG_LOGINMODULE_BASE, entries, explicit);
        props._authorizers = parseProviders(CONFIG_AUTHORIZER_BASE, entries, explicit);
        props._attributers = parseProviders(CONFIG_ATTRIBUTER_BASE, entries, explicit);
        props._roleMappers = parseProviders(CONFIG_ROLEMAPPER_BASE, entries, explicit);
        props._dataServiceProviders = parseProviders(CONFIG_SECURE_DATASERVICE_PROVIDER_BASE, entries, explicit);
        props._profilers = parseProviders(CONFIG_PROFILER_BASE, entries, explicit);

        for (Map.Entry<String, Map<String, String>> audit : entries.get(CONFIG_AUDIT_BASE).entrySet()) {
            String name = CONFIG_AUDIT_BASE + audit.getKey() + ".";
            // part ("destination", "filter" or "formatter") -> keys below "<part>."
            SortedMap<String, Map<String, String>> byPart = new TreeMap<String, Map<String, String>>();
            for (Map.Entry<String, String> e : audit.getValue().entrySet()) {
                // Audit parts are names, not numbers, so the index is not required to be numeric.
                addEntryKey(byPart, name + e.getKey(), e.getKey(), e.getValue(), false);
            }
            AuditProviderConfiguration config = new AuditProviderConfiguration();
            // Destination has no default, so an audit entry without a destination provider fails
            // the whole parse.
            config._destination = parseAuditPart(name, CONFIG_AUDIT_DESTINATION, byPart, null, explicit);
            // A default filter or formatter is not added to the explicit list, so global options
            // never reach it.
            config._filter = parseAuditPart(name, CONFIG_AUDIT_FILTER, byPart,
                    CONFIG_AUDIT_FILTER_PROVIDER_DEFAULT, explicit);
            config._formatter = parseAuditPart(name, CONFIG_AUDIT_FORMATTER, byPart,
                    CONFIG_AUDIT_FORMATTER_PROVIDER_DEFAULT, explicit);
            props._auditConfigurations.add(config);
        }

        // CSI.options.<name> goes into every explicitly named provider that lacks <name>.
        for (ProviderConfiguration config : explicit) {
            for (Map.Entry<String, String> global : globalOptions.entrySet()) {
                String option = global.getKey();
                if (!config._providerOptions.containsKey(option)) {
                    String preserved = globalPreserved.get(option);
                    config._providerOptions.put(option,
                            (_usePreservedValues && preserved != null) ? preserved : global.getValue());
                    if (globalEncrypted.contains(option)) {
                        config._optionsToEncrypt.add(option);
                    }
                }
            }
        }
        return props;
    }

    /**
     * File <code>rest</code> (of the form "&lt;index&gt;.&lt;key&gt;") under its index; keys
     * whose index is missing (or not a number when one is required) are ignored.
     */
    private static void addEntryKey(SortedMap<String, Map<String, String>> target, String fullKey,
            String rest, String value, boolean numericIndex) {
        // "0.provider" gives index "0" and key "provider". A leading dot, a missing dot or a
        // trailing dot (empty key) skips the key.
        int dot = rest.indexOf('.');
        String index = (dot > 0) ? rest.substring(0, dot) : null;
        if (index == null || dot == rest.length() - 1 || (numericIndex && !isDigits(index))) {
            LOG.fine("Ignoring configuration key " + fullKey);
            return;
        }
        Map<String, String> keys = target.get(index);
        if (keys == null) {
            keys = new HashMap<String, String>();
            target.put(index, keys);
        }
        keys.put(rest.substring(dot + 1), value);
    }

    private List<ProviderConfiguration> parseProviders(String base,
            Map<String, SortedMap<String, Map<String, String>>> entries,
            List<ProviderConfiguration> explicit) throws SecException {
        List<ProviderConfiguration> list = new ArrayList<ProviderConfiguration>();
        for (Map.Entry<String, Map<String, String>> entry : entries.get(base).entrySet()) {
            ProviderConfiguration config = parseProvider(base + entry.getKey(), entry.getValue());
            // Every parsed provider counts as explicit, since parseProvider has already required
            // its class.
            explicit.add(config);
            list.add(config);
        }
        return list;
    }

    private ProviderConfiguration parseAuditPart(String name, String part,
            SortedMap<String, Map<String, String>> byPart, String defaultProvider,
            List<ProviderConfiguration> explicit) throws SecException {
        Map<String, String> keys = byPart.get(part);
        if (keys == null && defaultProvider != null) {
            return new ProviderConfiguration(defaultProvider, null);
        }
        // With no keys and no default, the empty map makes parseProvider throw for the missing
        // class.
        ProviderConfiguration config = parseProvider(name + part,
                (keys != null) ? keys : new HashMap<String, String>());
        explicit.add(config);
        return config;
    }

    /**
     * Build one provider from the keys below its entry name.
     */
    private ProviderConfiguration parseProvider(String entryName, Map<String, String> keys)
            throws SecException {
        String providerClass = keys.get(CONFIG_PROVIDER);
        // A blank class name counts as missing. A non-blank one is trimmed, while the control flag
        // is kept untrimmed and may be null.
        if (providerClass == null || providerClass.trim().length() == 0) {
            String msg = MESSAGES.format("CONFIG_PROVIDER_MISSING", entryName);
            LOG.warning(msg);
            throw new SecException(msg);
        }
        ProviderConfiguration config = new ProviderConfiguration(providerClass.trim(),
                keys.get(CONFIG_CONTROLFLAG));
        // Presence of the key decides, so even an empty ID value counts as configured.
        config._idConfigured = keys.containsKey(CONFIG_ID);
        config._id = config._idConfigured ? keys.get(CONFIG_ID) : entryName;
        Map<String, String> preserved = new HashMap<String, String>();
        for (Map.Entry<String, String> e : keys.entrySet()) {
            String key = e.getKey();
            if (key.startsWith(OPTIONS_PREFIX)) {
                config._providerOptions.put(key.substring(OPTIONS_PREFIX.length()), e.getValue());
            } else if (key.startsWith(ENCRYPTED_PREFIX)) {
                if (isTrue(e.getValue())) {
                    config._optionsToEncrypt.add(key.substring(ENCRYPTED_PREFIX.length()));
                }
            } else if (key.startsWith(PRESERVED_PREFIX)) {
                preserved.put(key.substring(PRESERVED_PREFIX.length()), e.getValue());
            } else if (!key.equals(CONFIG_PROVIDER) && !key.equals(CONFIG_CONTROLFLAG)
                    && !key.equals(CONFIG_ID)) {
                LOG.fine("Ignoring configuration key " + entryName + "." + key);
            }
        }
        // Applied after the loop because map order is unspecified and every option must be known
        // first. A preserved value with no matching option is dropped.
        if (_usePreservedValues) {
            for (Map.Entry<String, String> e : preserved.entrySet()) {
                if (config._providerOptions.containsKey(e.getKey())) {
                    config._providerOptions.put(e.getKey(), e.getValue());
                }
            }
        }
        return config;
    }

    private static boolean isTrue(String value) {
        // Surrounding spaces and case are ignored; null is false.
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        // An empty index is not a number; only ASCII digits pass.
        return s.length() > 0;
    }

    private static String stripZeros(String s) {
        int i = 0;
        // The last character is always kept, so "000" becomes "0" and never an empty string.
        while (i < s.length() - 1 && s.charAt(i) == '0') {
            i++;
        }
        return s.substring(i);
    }
}
