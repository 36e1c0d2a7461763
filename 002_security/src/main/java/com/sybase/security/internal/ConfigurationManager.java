package com.sybase.security.internal;

import com.sybase.security.SecException;
import com.sybase.security.provider.Attributer;
import com.sybase.security.provider.AuditDestination;
import com.sybase.security.provider.AuditFilter;
import com.sybase.security.provider.AuditFormatter;
import com.sybase.security.provider.AuditToken;
import com.sybase.security.provider.Authorizer;
import com.sybase.security.provider.ConfigurationParser;
import com.sybase.security.provider.PrefixMap;
import com.sybase.security.provider.Profiler;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.RoleMapper;
import com.sybase.security.provider.SecContextProvider;
import com.sybase.security.provider.SecProvider;
import com.sybase.security.provider.SecureDataServices;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.spi.LoginModule;

/**
 * Class used to create the configuration object. Stores the configuration
 * and centralizes the redundant configuration operations.
 */
public class ConfigurationManager implements ProviderConst {

    /**
     * Base public configuration contract.
     * <p>
     * The methods in this class can be used by implementations without 
     * referencing the {@link Configuration} class directly.
     */
    public interface PublicConfiguration {

        // ----------------------------------------------------------------------
        /**
         * Get the configuration hash for this configuration instance.
         * The configuration hash is a string representation
         * of a specific security configuration that is represented by
         * this PublicConfiguration instance.
         * 
         * @return Returns the configuration hash.
         */
        String getConfigurationHash();

    }

    /**
     * Initial configuration creation.
     * 
     * @param configurationMap
     *            The raw configuration mapping.
     * @return Returns the PublicConfiguration instance
     * @throws SecException
     */
    public static PublicConfiguration getConfiguration(
            Map<String, String> configurationMap) throws SecException {
        // Parse the configuration values
        ConfigurationParser parser = new ConfigurationParser();
        ConfigurationParser.ConfigurationProperties parsedConfig = parser
                .parseConfiguration(configurationMap);
        // Create the main prefix map for provider configuration
        PrefixMap<String> configMap = new PrefixMap<String>(configurationMap);

        // Create the audit helper and audit config
        AuditHelper auditHelper = new AuditHelper(buildAuditProviderArray(
                configMap, parsedConfig._auditConfigurations));
        // Audit events raised while providers are built fall inside this request; the finally
        // block closes it even when construction throws.
        auditHelper.beginRequest();
        try {
            // Login module entries are built and checked before any provider is created, so a bad
            // login module class name fails the whole configuration without activating providers.
            AppConfigurationEntry[] loginModuleConfigurations = getLoginModuleConfiguration(parsedConfig._loginModuleEntries);
            // On initial creation we validate the login module configuration
            validateLoginModuleConfiguration(loginModuleConfigurations);            
            // Providers are built in a fixed order (authorizers, attributers, role mappers, data
            // services, profilers); each one is registered with the audit helper as it is built,
            // so a failure part way leaves earlier providers already initialized.
            List<Authorizer> authorizers = buildProviderArray(auditHelper,
                    parsedConfig._authorizers, Authorizer.class);
            List<Attributer> attributers = buildProviderArray(auditHelper,
                    parsedConfig._attributers, Attributer.class);
            List<RoleMapper> roleMappers = buildProviderArray(auditHelper,
                    parsedConfig._roleMappers, RoleMapper.class);
            List<SecureDataServices> dataServiceProviders = buildProviderArray(
                    auditHelper, parsedConfig._dataServiceProviders,
                    SecureDataServices.class);
            List<Profiler> profilers = buildProviderArray(auditHelper,
                    parsedConfig._profilers, Profiler.class);
            // The hash covers the raw map rather than the parsed form, so two maps with the same
            // non-audit keys and values give the same hash.
            String hash = buildConfigurationHash(configurationMap);
            // Audit configuration is locked only after every provider has registered; registering
            // after this point belongs to the audit helper's own rules.
            auditHelper.lockAuditConfiguration();
            return new Configuration(configMap, auditHelper, loginModuleConfigurations,
                    attributers, authorizers, roleMappers, dataServiceProviders, profilers, hash, parsedConfig._csiConfigOptions);
        } finally {
            auditHelper.endRequest();
        }
    }

    /**
     * Configuration implementation, an immutable instance that holds all the 
     * configuration information for the provider. 
     */
    static final class Configuration implements PublicConfiguration {

        // Login module entries
        public final ReadonlyFilteringList<AppConfigurationEntry> _loginModuleEntries;

        // Private provider lists - note the audit functionality is fully
        // handled by the AuditHelper instance.
        public final ReadonlyFilteringList<Attributer> _attributers;
        public final ReadonlyFilteringList<Authorizer> _authorizers;
        public final ReadonlyFilteringList<RoleMapper> _roleMappers;
        public final ReadonlyFilteringList<SecureDataServices> _dataServiceProviders;
        public final ReadonlyFilteringList<Profiler> _profilers;
        public final ReadonlyFilteringList<SecContextProvider> _allProviders;

        public final String _hash;
        public final AuditHelper _auditHelper;
        public final Map<String,String> _csiCfgOptions;

        /**
         * Construct a Configuration instance.
         * 
         * @param map
         *            The configuration prefix map.
         * @param auditHelper
         *            The audit helper for this configuration
         * @param login
         *            The login module configuration.
         * @param attr
         *            The attributers
         * @param auth
         *            The authorizers
         * @param roleMappers
         *            The role mappers
         * @param dataServiceProviders
         *            The data service providers
         * @param profilers
         *            The Profilers
         * @param hash
         *            The hash value representing this configuration.
         * @param csiCfgOptions
         *            The CSI configuration options.
         */
        Configuration(PrefixMap<String> map, AuditHelper auditHelper,
                AppConfigurationEntry[] login, List<Attributer> attr,
                List<Authorizer> auth, List<RoleMapper> roleMappers,
                List<SecureDataServices> dataServiceProviders,
                List<Profiler> profilers, String hash, Map<String,String> csiCfgOptions) {
            _csiCfgOptions = csiCfgOptions;
            _auditHelper = auditHelper;
            _loginModuleEntries = new ReadonlyFilteringList<AppConfigurationEntry>(
                    login);
            _attributers = new ReadonlyFilteringList<Attributer>(attr);
            _authorizers = new ReadonlyFilteringList<Authorizer>(auth);
            _roleMappers = new ReadonlyFilteringList<RoleMapper>(roleMappers);
            _dataServiceProviders = new ReadonlyFilteringList<SecureDataServices>(
                    dataServiceProviders);
            _profilers = new ReadonlyFilteringList<Profiler>(profilers);
            // Combine attributers, authorizers, profilers and data service
            // providers into a single list.
            ArrayList<SecContextProvider> temp = new ArrayList<SecContextProvider>();
            // The combined list holds attributers, authorizers, profilers and data service
            // providers in that order; role mappers and login modules are not part of it.
            temp.addAll(_attributers);
            temp.addAll(_authorizers);
            temp.addAll(_profilers);
            temp.addAll(_dataServiceProviders);
            _allProviders = new ReadonlyFilteringList<SecContextProvider>(temp);

            _hash = hash;
        }

        /**
         * Retrieve the configuration hash from the configuration.
         */
        public String getConfigurationHash() {
            return _hash;
        }
    }

    // **********************************************************************
    // Helper methods for instantiating provider instances.
    // **********************************************************************

    /**
     * Build the audit filter/destination combinations.
     * 
     * @param configMap
     *            The configuration prefix map.
     * @param auditProviders
     *            The parsed audit provider configurations.
     * @return Returns the audit combinations that the helpers will use to
     *         audit security events.
     * @throws SecException
     *             Thrown if an audit provider cannot be instantiated.
     */
    private static AuditCombination[] buildAuditProviderArray(
            PrefixMap<String> configMap,
            List<ConfigurationParser.AuditProviderConfiguration> auditProviders)
            throws SecException {
        List<AuditCombination> list = new ArrayList<AuditCombination>(
                auditProviders.size());
        for (ConfigurationParser.AuditProviderConfiguration config : auditProviders) {
            // Unknown or null audit control flags fall back to REQUIRED rather than failing.
            String controlFlag = AuditCombination.mapControlFlag(config._destination
                    .getControlFlag());
            AuditFilter filter = ReflectionTools.instantiateProvider(
                    config._filter.getProviderClass(), AuditFilter.class);
            filter.init(config._filter.getProviderOptions());
            AuditFormatter formatter = ReflectionTools.instantiateProvider(
                    config._formatter.getProviderClass(), AuditFormatter.class);
            formatter.init(config._formatter.getProviderOptions());
            AuditDestination destination = ReflectionTools.instantiateProvider(
                    config._destination.getProviderClass(),
                    AuditDestination.class);
            // The formatter is attached before the destination's init, so init can already rely on
            // it.
            destination.setFormatter(formatter);
            destination.init(config._destination.getProviderOptions());
            list.add(new AuditCombination(filter, destination, controlFlag));
        }
        // The array keeps the order of the parsed audit configurations, one combination per entry.
        return list.toArray(new AuditCombination[0]);
    }

    /**
     * Utility method that instantiates the providers and initializes them
     * with their configuration options.
     * 
     * @param <E>
     *            The desired type of provider
     */
    private static <E> List<E> buildProviderArray(AuditHelper auditHelper,
            List<ConfigurationParser.ProviderConfiguration> providerConfigList,
            Class<E> clz) throws SecException {
        ArrayList<E> retval = new ArrayList<E>();
        for (ConfigurationParser.ProviderConfiguration config : providerConfigList) {
            E provider = ReflectionTools.instantiateProvider(config.getProviderClass(),
                    clz);
            // Options are copied into a new prefix map so the token added below does not change
            // the parsed configuration.
            Map<String, Object> options = new PrefixMap<Object>(config.getProviderOptions());
            // Only SecProvider instances are audited and initialized; other instances are added to
            // the list without init.
            if (provider instanceof SecProvider) {
                SecProvider p = (SecProvider) provider;
                AuditToken providerToken = auditHelper.registerProvider(p);
                // Activation is audited before init, with the options as they stand before the
                // token is added.
                auditHelper.auditProviderActivate(providerToken, provider,
                        options, false); /* construction audit */
                // The provider receives its own audit token through the options under this key.
                options.put("com.sybase.security.AuditToken", providerToken);
                p.init(options);
            }
            retval.add(provider);
        }
        return retval;
    }

    /**
     * Utility method that generates the internal JAAS configuration array from
     * the parsed login module configurations. The internal format for
     * each login module consists of the module name, the login module flag, and
     * a map which contains the configuration options.
     * 
     * @param loginModuleConfigList
     *            The parsed login module configurations.
     * @return The array of login module configuration entries.
     */
    private static AppConfigurationEntry[] getLoginModuleConfiguration(
            List<ConfigurationParser.ProviderConfiguration> loginModuleConfigList) {
        ArrayList<AppConfigurationEntry> retval = new ArrayList<AppConfigurationEntry>();
        for (ConfigurationParser.ProviderConfiguration config : loginModuleConfigList) {
            // Extract the control flag, convert to constant.
            AppConfigurationEntry.LoginModuleControlFlag controlFlag = extractControlFlag(config
                    .getControlFlag());
            // Order is kept because JAAS evaluates login modules in sequence and the control flags
            // depend on it.
            retval.add(new AppConfigurationEntry(config.getProviderClass(),
                    controlFlag, config.getProviderOptions()));
        }
        return retval.toArray(new AppConfigurationEntry[0]);
    }

    /**
     * Utility method to map the control flag tokens to the enumerated
     * constants.
     * 
     * @param value
     *            The token to map.
     * @return AppConfiguration.LoginModuleControlFlag
     */
    private static AppConfigurationEntry.LoginModuleControlFlag extractControlFlag(
            String value) {
        // A null or unrecognized flag yields REQUIRED; matching ignores case and surrounding
        // whitespace, so " Sufficient " maps to SUFFICIENT.
        AppConfigurationEntry.LoginModuleControlFlag retval = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
        if (value != null) {
            String flag = value.trim().toLowerCase();
            if (flag.equals("required")) {
                retval = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
            } else if (flag.equals("requisite")) {
                retval = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
            } else if (flag.equals("sufficient")) {
                retval = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
            } else if (flag.equals("optional")) {
                retval = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
            }
        }
        return retval;
    }

    /**
     * Resolves each login module class against LoginModule so that a missing or wrong class is
     * reported when the configuration is created rather than at login time.
     */
    private static void validateLoginModuleConfiguration(AppConfigurationEntry[] moduleConfigurations) throws SecException{
        for (int i = 0; i < moduleConfigurations.length; i++) {
            ReflectionTools.safeForName(moduleConfigurations[i].getLoginModuleName(), LoginModule.class);
        }
    }
    
    /**
     * Create the hash for the provided configuration map.
     */
    private static String buildConfigurationHash(
            Map<String, String> configuration) throws SecException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA");
            // Keys are sorted so the digest does not depend on the map's iteration order.
            Iterator<String> keys = new TreeSet<String>(configuration.keySet())
                    .iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // Audit settings are left out, so changing only audit options keeps the same hash.
                if (key.startsWith("CSI.audit.")) {
                    continue;
                }
                String value = configuration.get(key);
                // Key and value bytes are fed back to back with no separator, so key "ab" with
                // value "c" hashes like key "a" with value "bc". A null value would throw here.
                digest.update(key.getBytes("UTF-8"));
                digest.update(value.getBytes("UTF-8"));
            }
            StringWriter output = new StringWriter();
            Base64Tools.encode(new ByteArrayInputStream(digest.digest()), output);
            return output.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new SecException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SecException(e);
        } catch (IOException e) {
            throw new SecException(e);
        }
    }

    // ******************************************************************
    // Inner classes
    // ******************************************************************

    static class AuditCombination {
        final AuditFilter _filter;
        final AuditDestination _destination;
        final String _controlFlag;

        // Control flags the provider can sit in
        static final String AUDIT_CONTROLFLAG_REQUIRED = "REQUIRED";
        static final String AUDIT_CONTROLFLAG_REQUISITE = "REQUISITE";
        static final String AUDIT_CONTROLFLAG_SUFFICIENT = "SUFFICIENT";
        static final String AUDIT_CONTROLFLAG_OPTIONAL = "OPTIONAL";

        AuditCombination(AuditFilter filter, AuditDestination destination,
                String controlFlag) {
            _filter = filter;
            _destination = destination;
            _controlFlag = controlFlag;
        }

        /**
         * Utility method that ensures that the control flag is a valid token.
         * 
         * @param value
         *            The value to map.
         * @return The valid control flag
         */
        static String mapControlFlag(String value) {
            String retval = AUDIT_CONTROLFLAG_REQUIRED;
            if (value != null) {
                // Matching ignores case and the stored flag is upper case; whitespace is not
                // trimmed, unlike the login module flags, so " required" becomes REQUIRED by
                // default, not by match.
                value = value.toUpperCase();
                if (value.equals(AUDIT_CONTROLFLAG_REQUIRED)
                        || value.equals(AUDIT_CONTROLFLAG_REQUISITE)
                        || value.equals(AUDIT_CONTROLFLAG_SUFFICIENT)
                        || value.equals(AUDIT_CONTROLFLAG_OPTIONAL)) {
                    retval = value;
                }
            }
            return retval;
        }

    }
}
