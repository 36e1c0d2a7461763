package com.sybase.security;

import com.sybase.security.internal.ConfigurationManager;
import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.OverrideHashMap;
import com.sybase.security.internal.ReflectionTools;
import com.sybase.security.internal.SecConfigurationAdapter;
import com.sybase.security.internal.SecContextImpl;
import com.sybase.security.internal.SelfRegistrationSubjectImpl;
import com.sybase.security.internal.SystemPropsTools;
import com.sybase.security.internal.TinyMap;
import com.sybase.security.internal.WeakIdentityHashMap;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.ConfigurationValidationService;
import com.sybase.security.provider.ContextRetriever;
import com.sybase.security.provider.ContextRetriever2;
import com.sybase.security.provider.FactoryRetriever;
import com.sybase.security.provider.SynchronizedSecContextImpl;
import com.sybase.security.service.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;

/** The SecContextFactory provides a method to create and retrieve any number of {@link SecContext}s.&nbsp; 
 * Each SecContextFactory must be configured appropriately for the client application. 
 * <p />
 * The SecContextFactory in turn uses zero or more {@link ContextRetriever}s to retrieve the appropriate
 * SecContext given the runtime environment of a JVM and a particular SecContextFactory.
 * <p/>
 * The way a SecContextFactory obtains a <code>CallbackHandler</code> is as follows:
 * <ol>
 * <li>If a CallbackHandler instance exists,  then that CallbackHandler must be used for this context.</li> 
 * <li>Else, if the <code>null</code> object is set for a callback handler, use <code>null</code> as the callback handler.</li>
 * <li>Else, if the system property <code>auth.login.defaultCallbackHandler</code> is non-null, then instantiate
 * a CallbackHandler instance with this class and add to the SecContext.</li>
 * <li>Else, the CallbackHandler on the context is set to <code>null</code></li>.
 * </ol>
 * Contexts produced by this factory will use the SecContextFactory's <code>CallbackHandler</code> unless a
 * specific one is requested during context creation.
 */
public class SecContextFactory
    implements Cloneable
{
    /**
     * Fine-level trace for context and factory lookups; retriever failures are logged through
     * SecContextImpl instead.
     */
    private static final Logger LOG =
        Logger.getLogger(SecContextFactory.class.getName());
    
    private static final Messages MESSAGES =
        Messages.getInstance(SecContextFactory.class);

    private static final Message CONFIGURATION_PROBLEM =
        MESSAGES.getMessage("CONFIGURATION_PROBLEM");

    /**
     * Guards every static cache below and the default provider name, so that refresh() cannot
     * clear them while a lookup is half done.
     */
    private static final Object _staticLock = new Object();

    // Should only be changed within the scope of _staticLock.
    private static String _defaultSystemProvider =
        SystemPropsTools.safeGetProperty(
            "com.sybase.security.ConfigurationProvider",
            "com.sybase.security.core.PropertiesConfiguration");

    // Should only be changed within the scope of _staticLock.
    private static final Map<Map<String, String>, ConfigurationManager.PublicConfiguration> _configCache =
        new WeakIdentityHashMap<Map<String, String>, ConfigurationManager.PublicConfiguration>();
    
    // Should only be changed within the scope of _staticLock.
    /** Map with the key being the configuration provider class name, the value being the initialized instance.&nbsp;  */
    private static final Map<String, SecConfiguration3> _providerCache = new HashMap<String, SecConfiguration3>();
    
    // Should only be changed within the scope of _staticLock.
    private static String _factoryRetrieverList = null;

    // Read from the system property com.sybase.security.MaxWarnings, defaulting to 0.
    private static final int DEFAULT_MAX_WARNINGS;
    
    // Should only be changed within the scope of _staticLock.
    private static List<FactoryRetriever> _factoryRetrievers = null;
    
    /**
     * An unparsable MaxWarnings value logs a warning and falls back to 0. A negative number parses
     * and is kept as it is.
     */
    static
    {
        String maxWarnings = SystemPropsTools.safeGetProperty(
                "com.sybase.security.MaxWarnings", "0");
        int value;
        try
        {
            value = Integer.parseInt(maxWarnings);
        }
        catch (NumberFormatException e)
        {
            String[] params = { "com.sybase.security.MaxWarnings", "0" };
            LOG.log(Level.WARNING, MESSAGES.format("INVALID_MAXWARNINGS_VALUE",
                params));
            value = Integer.parseInt("0");
        }
        DEFAULT_MAX_WARNINGS = value;
    }

    private CallbackHandler _callbackHandler;
    /**
     * Set only by setCallbackHandler(null). It tells "explicitly no handler" apart from "never
     * set", which still falls back to the system property.
     */
    private boolean _wantNullCallback;
    private boolean _checkConfigurationCompatibility = true;
    private SecConfiguration3 _configuration;
    private String _configurationProvider;
    private List<ContextRetriever> _contextRetrievers;
    /**
     * Read once per factory at construction. Null or empty means the retrievers come from
     * ServiceFactory instead of a class list.
     */
    private String _contextRetrieverList =
        SystemPropsTools.safeGetProperty("com.sybase.security.ContextRetriever");
    private int _defaultMaxWarningCount = DEFAULT_MAX_WARNINGS;
    
    /**
     * The same map object is handed out by getConfigurationSelectors(), so changes made by callers
     * affect later contexts and subjects.
     */
    private TinyMap<String, Object> _defaultConfigurationSelectors =
        new TinyMap<String, Object>();
    
    /**
     * One map passed to every context this factory creates or loads. clone() gives the copy its
     * own map.
     */
    private ConcurrentHashMap<String, Object> _factoryLevelSharedState =
        new ConcurrentHashMap<String, Object>();
    
    /** Private constructor; use {@link #newInstance()}.
     * 
     */
    private SecContextFactory()
    {
        ;//nothing here.
    }
    
    public void setCallbackHandler(CallbackHandler ch) {
        _callbackHandler = ch;
        _wantNullCallback = (ch == null);
    }

    /**
     * Only one of _configuration and _configurationProvider is ever in effect: each setter clears
     * the other, so the last call wins.
     */
    public void setConfiguration(SecConfiguration config) {
        if (config instanceof SecConfiguration3) {
            _configuration = (SecConfiguration3) config;
        } else {
            _configuration = new SecConfigurationAdapter(config);
        }
        _configurationProvider = null;
    }

    /**
     * Unwraps the adapter so the caller gets back the object passed to setConfiguration. Returns
     * null when a provider name is in use instead.
     */
    public SecConfiguration getConfiguration() {
        if (_configuration instanceof SecConfigurationAdapter) {
            SecConfigurationAdapter adapter =
                    (SecConfigurationAdapter)_configuration;
            return adapter.getAdaptedConfiguration();
        } else {
            return _configuration;
        }
    }
    
    /** Sets a configuration provider. 
     * <p>If this is set to <code>null</code>, then the default, system-provided provider is
     * used.  
     * @param provider A class name which extends SecConfiguration.&nbsp; 
     * @see SecConfiguration
     */    
    public void setConfigurationProvider(String provider) {
        _configurationProvider = provider;
        _configuration = null;
    }
    
    /** Returns the class name of the configuration provider this given SecContextFactory is configured to use.
     * <p>If null, the default system-provided configuration class is used.
     */
    public String getConfigurationProvider()
    {
        return _configurationProvider;
    }
    
    /** This method informs the SecContextFactory to use the specified configuration name for retrieving
     * the configuration from the provider.  This is merely a convenience method that puts a single selector
     * to the map.
     * 
     * @param configName
     * @see #getConfigurationSelectors()
     */
    public void setConfigurationName(String configName) {
        
        _defaultConfigurationSelectors.put("com.sybase.security.selectors.configurationName", configName);
        
    }
    
    /** Returns the current configuration name, if it exists.
     * @return The configuration name.&nbsp; If not present, returns <code>null</code>.
     */
    public String getConfigurationName() {
        return (String)_defaultConfigurationSelectors.get("com.sybase.security.selectors.configurationName");
    }
    
    /** Returns an update-able map that is used for future configuration selections.
     * @return a map of the default selectors used by this configuration.
     */
    public Map<String, Object> getConfigurationSelectors() {
        
        return _defaultConfigurationSelectors;
        
    }
    
    public void setCheckConfigurationCompatibility(boolean configurationCompatibility) {
        _checkConfigurationCompatibility = configurationCompatibility;
    }
    
    public boolean getCheckConfigurationCompatibility() {
        return _checkConfigurationCompatibility;
    }

    public void setDefaultMaxWarningCount(int count) {
        _defaultMaxWarningCount = count;
    }

    public int getDefaultMaxWarningCount() {
        return _defaultMaxWarningCount;
    }

    /**
     * Takes class names separated by ';'. Dropping the built list makes the next retrieveContext()
     * rebuild it from the new names.
     */
    public void setContextRetrieverProviders(String providers)
    {
        _contextRetrieverList = providers;
        _contextRetrievers = null;
    }

    public CallbackHandler getCallbackHandler() {
        return _callbackHandler;
    }

    /** 
     * Inflates a previously-stored {@link SecContext} and initializes it with the configuration
     * of the current SecContextFactory.
     * 
     * @param is An input stream representing the context.&nbsp;  Must not be <code>null</code>.&nbsp; 
     * @return the re-inflated SecContext.
     * @throws IllegalArgumentException if <code>is</code> is null.
     * @throws SecException if an IOException occurs when trying to parse the inputstream.
     * @see #storeContext(SecContext, OutputStream)
     */
    public synchronized SecContext loadContext(InputStream is) throws SecException
    {
        if (is == null)
        {
            throw new IllegalArgumentException(MESSAGES
                .format("NULL_INPUTSTREAM"));
        }
        try
        {
            SecConfiguration3 store;
            synchronized (_staticLock)
            {
                // This is needed to ensure consistency if another thread calls refresh at just the right time.
                store = getActiveConfigurationStore();
            }
            // The configuration is resolved before deserializing, so lateInit binds the loaded
            // context to the factory's current configuration and selectors.
            ConfigurationManager.PublicConfiguration config =
                    getActiveConfiguration(
                        _defaultConfigurationSelectors,
                        store);

            ObjectInputStream ois = new ObjectInputStream(is);
            Object o = ois.readObject();
            String configHash;
            SecContext ctx;
            // Exact class match: subclasses of either implementation are rejected as unsupported.
            if (o.getClass().equals(SecContextImpl.class))
            {
                SecContextImpl sci = (SecContextImpl)o; 
                configHash = sci.getConfigHash();
                sci.lateInit(
                    config,
                    configHash,
                    false,
                    store,
                    _defaultConfigurationSelectors,
                    _factoryLevelSharedState);
                
                ctx = sci;
            }
            else if (o.getClass().equals(
                SynchronizedSecContextImpl.class))
            {
                SynchronizedSecContextImpl ssci =
                    (SynchronizedSecContextImpl)o;
                configHash = ssci.getConfigHash();
                ssci.lateInit(config, store,
                    _defaultConfigurationSelectors, _factoryLevelSharedState);

                ctx = ssci;
            }
            else
            {
                throw new SecException(MESSAGES.format(
                    "UNSUPPORTED_CONTEXT_TYPE", o.getClass().getName()));
            }

            // configHash is the hash recorded in the stream. With checking off, a context saved
            // under a different configuration is still returned.
            if (_checkConfigurationCompatibility
                && !configHash.equals(config.getConfigurationHash()))
            {
                throw new SecException(MESSAGES
                    .format("LOAD_CONFIGHASH_MISMATCH"));
            }
            
            return ctx;
        }
        catch (IOException e)
        {
            throw new SecException(e);
        }
        catch (ClassNotFoundException e)
        {
            throw new SecException(e);
        }
    }

    public void storeContext(SecContext ctx, OutputStream os)
        throws SecException
    {
        if (ctx == null)
        {
            throw new IllegalArgumentException(MESSAGES.format("NULL_CONTEXT"));
        }
        if (os == null)
        {
            throw new IllegalArgumentException(MESSAGES
                .format("NULL_OUTPUTSTREAM"));
        }
        // The context class and the hash are checked before anything is written, so a rejected
        // context leaves os untouched.
        String configHash = null;
        if (ctx.getClass().equals(SecContextImpl.class))
        {
            SecContextImpl sci = (SecContextImpl)ctx;
            configHash = sci.getConfigHash();
        }
        else if (ctx.getClass().equals(SynchronizedSecContextImpl.class))
        {
            SynchronizedSecContextImpl ssci =
                (SynchronizedSecContextImpl)ctx;
            configHash = ssci.getConfigHash();
        }
        else
        {
            throw new SecException(MESSAGES.format(
                "UNSUPPORTED_CONTEXT_TYPE", ctx.getClass().getName()));
        }

        if (_checkConfigurationCompatibility)
        {
            // Compared against the configuration for the factory's default selectors, not against
            // the selectors the context was created with.
            ConfigurationManager.PublicConfiguration config =
                getActiveConfiguration();
            if (!configHash.equals(config.getConfigurationHash()))
            {
                throw new SecException(MESSAGES
                    .format("STORE_CONFIGHASH_MISMATCH"));
            }
        }
        try
        {
            // The stream is flushed even if writeObject fails, but never closed; closing os is
            // left to the caller.
            ObjectOutputStream oos = new ObjectOutputStream(os);
            try
            {
                oos.writeObject(ctx);
            }
            finally
            {
                oos.flush();
            }
        }
        catch (IOException e)
        {
            throw new SecException(e);
        }

    }
    
    public synchronized SecContext newContext() throws SecException
    {
        // Resolves the handler as described on the class: explicit handler, then explicit null,
        // then auth.login.defaultCallbackHandler.
        CallbackHandler ch = getDefaultCallbackHandler();
        return newContext(ch, _defaultConfigurationSelectors);
    }

    public synchronized SecContext newContext(CallbackHandler ch)
        throws SecException
    {
        return newContext(ch, _defaultConfigurationSelectors);
    }

    public synchronized SecContext newContext(CallbackHandler ch,
        String configurationName) throws SecException
    {
        // Selectors for this call only: the factory defaults, with the configuration name key set
        // to configurationName.
        Map<String, Object> selectors = OverrideHashMap.newInstance(
            _defaultConfigurationSelectors,
            "com.sybase.security.selectors.configurationName",
            configurationName);
        
        return newContext(ch, selectors);
    }

    /**
     * Not synchronized as a whole. The store is read under _staticLock and the warning count under
     * this, and lateInit runs outside both locks.
     */
    public SecContext newContext(CallbackHandler ch,
        Map<String, Object> selectors)
        throws SecException
    {
        SecConfiguration3 store;
        synchronized (_staticLock)
        {
            store = getActiveConfigurationStore();
        }
        ConfigurationManager.PublicConfiguration config =
            getActiveConfiguration(selectors, store);

        SecContextImpl retval;
        synchronized (this)
        { 
            retval =
                new SecContextImpl(ch, _defaultMaxWarningCount,
                    _factoryLevelSharedState);
        }
        
        retval.lateInit(config, config.getConfigurationHash(), true, store,
            selectors, _factoryLevelSharedState);

        return retval;
    }

    /** 
     * Retrieves a {@link SecContext} based on the current <code>environment</code> information.&nbsp; Note that even
     * though the context is retrieved, it does not imply that said context is also <code>authenticated</code>.
     * <p>
     * This method uses the {@link ContextRetriever} extensions.&nbsp; If any member of the retriever chain fails
     * or returns no context, then the next is tried.
     * @param <code>environmentObject</code> The environment to retrieve the <code>context</code> from.&nbsp;
     *        This parameter is usually <code>null</code>.&nbsp;
     * @return the {@link SecContext}
     * @throws SecException if no context could be found.&nbsp; 
     */
    public SecContext retrieveContext(Object environmentObject)
        throws SecException
    {
        SecContext retval = null;
               
        LOG.fine("request received to retrieve context");
        
        // Built lazily on first use and reused until setContextRetrieverProviders() clears it.
        // ContextRetriever2 instances are bound to this factory.
        if (_contextRetrievers == null)
        {
            _contextRetrievers = initContextRetrievers();
        }
        
        LinkedList<SecException> caughtExceptions = null;
        
        // Retrievers are tried in list order and the first non-null context wins. SecExceptions
        // are logged and collected; other exceptions propagate.
        for (ContextRetriever retriever : _contextRetrievers)
        {
            try
            {
                LOG.fine("Calling " + retriever.getClass().getName());
                retval = retriever.retrieveContext(environmentObject);
                if (retval != null)
                {
                    break;
                }
            }
            catch (SecException e)
            {
                SecContextImpl.logWarnSecException(e, retriever);
                if (caughtExceptions == null)
                {
                    caughtExceptions = new LinkedList<SecException>();
                }
                
                caughtExceptions.add(e);
                
            }
            
        }
        
        if (retval == null)
        {
            // Carries every collected failure as the cause list. If no retriever threw, or the
            // list is empty, getCauseList() is empty.
            throw new SecException(MESSAGES.format("NO_CONTEXT_FOUND"),
                caughtExceptions);
        }
        return retval;
    }

    /** Retrieves a SecContextFactory. 
     * <p>This method uses the {@link FactoryRetriever} extensions. 
     * @param <code>environmentObject</code> The environment to retrieve the <code>SecContextFactory</code> from.&nbsp; This is usually <code>null</code>.
     * @return the SecContextFactory.
     * @throws SecException if no <code>SecContextFactory</code> could be found.&nbsp; 
     */
    public static SecContextFactory retrieveFactory(Object environmentObject) throws SecException
    {
        SecContextFactory retval = null;
        
        LOG.fine("Request received to retrieve factory");
        List<FactoryRetriever> factoryRetrievers;
        synchronized (_staticLock)
        {
            if (_factoryRetrievers == null)
            {
                _factoryRetrievers = initFactoryRetrievers();
            }
            // A local reference is taken under the lock and iterated outside it. refresh()
            // replaces the field rather than changing the list, so this copy stays valid.
            factoryRetrievers = _factoryRetrievers;
        }
        LinkedList<SecException> caughtExceptions = null;
        
        for (FactoryRetriever retriever : factoryRetrievers)
        {
            try
            {
                LOG.fine("Calling " + retriever.getClass().getName());
                retval = retriever.retrieveFactory(environmentObject);
                if (retval != null)
                {
                    break;
                }
            }
            catch (SecException e)
            {
                SecContextImpl.logWarnSecException(e, retriever);
                if (caughtExceptions == null)
                {
                    caughtExceptions = new LinkedList<SecException>();
                }
                
                caughtExceptions.add(e);
            }
            
        }
        
        if (retval == null)
        {
            throw new SecException(MESSAGES.format("NO_FACTORY_FOUND"),
                caughtExceptions);
        }
        
        return retval;
    }
    
    @Deprecated
    public SecContext getContext() throws SecException {
        return newContext();
    }

    public static SecContextFactory newInstance() {
        return new SecContextFactory();
    }
    
    /** Resets the static configuration information, including the configuration provider cache, the
     * configuration cache, the factory retrievers and the default configuration provider.&nbsp;
     * Currently created contexts will retain the settings they were created with.&nbsp;  
     * New contexts will automatically use the new configuration.
     */
    public static void refresh() throws SecException 
    {
        // Contexts already created keep their configuration. Per-factory state, such as an
        // explicit configuration or a built context retriever list, is not reset.
        synchronized (_staticLock)
        {
            LOG.info(MESSAGES.format("CLEAR_CACHE"));
            _providerCache.clear();
            _configCache.clear();
            // Forces com.sybase.security.FactoryRetriever to be read again on the next
            // retrieveFactory().
            _factoryRetrieverList = null;
            _factoryRetrievers = null;
            _defaultSystemProvider = SystemPropsTools.safeGetProperty(
                "com.sybase.security.ConfigurationProvider",
                "com.sybase.security.core.PropertiesConfiguration");
        }
    }
    
    /**
     * Returns a new instance of a SecSubject.
     * 
     * @return a new instance of SecSubject
     * @throws SecException
     */
    public SecSubject newSubject()
        throws SecException
    {
        return new SelfRegistrationSubjectImpl(this, getActiveConfiguration());
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The selector map and shared state are copied so the clone can change them on its own.
        // All other fields, including any built retriever list, are shared with the original.
        SecContextFactory object = (SecContextFactory)super.clone();
        
        object._defaultConfigurationSelectors = new TinyMap<String, Object>(_defaultConfigurationSelectors);
        
        object._factoryLevelSharedState = new ConcurrentHashMap<String, Object>(_factoryLevelSharedState);
        
        return object;
    }
    
    private ConfigurationManager.PublicConfiguration getActiveConfiguration()
        throws SecException
    {
        return getActiveConfiguration(_defaultConfigurationSelectors);
    }

    /**
     * Callers must hold _staticLock, because the fallback reads and fills the static provider
     * cache. An explicit configuration always takes precedence.
     */
    private SecConfiguration3 getActiveConfigurationStore()
        throws SecException
    {
        SecConfiguration3 configuration = _configuration;
        
        if (configuration == null) {
            configuration = getStaticConfiguration(_configurationProvider);
        }
        
        return configuration;
    }

    private ConfigurationManager.PublicConfiguration getActiveConfiguration(
        Map<String, Object> selectors) throws SecException
    {
        SecConfiguration3 store;
        synchronized (_staticLock)
        {
            store = getActiveConfigurationStore();
        }
        return getActiveConfiguration(selectors, store);
    }

    private ConfigurationManager.PublicConfiguration getActiveConfiguration(
        Map<String, Object> selectors, SecConfiguration3 configuration)
        throws SecException
    {
        ConfigurationManager.PublicConfiguration config = null;
        synchronized (_staticLock)
        {
            LOG.fine("retrieving configuration from cache");
            
            Map<String, String> configurationMap = null;
            
            // Null selectors are treated the same as no selectors.
            if (selectors == null)
            {
                selectors = Collections.emptyMap();
            }
            else if (selectors.size() > 0)
            {
                // Only an adapter whose adapted object is a SecConfiguration2 can honour
                // selectors; empty selectors are allowed for any configuration.
                if (configuration instanceof SecConfigurationAdapter)
                {
                    SecConfigurationAdapter adapter =
                        (SecConfigurationAdapter)configuration;
                    // Selectors require an adapted SecConfiguration2.
                    if (!(adapter.getAdaptedConfiguration() instanceof SecConfiguration2))
                    {
                        throw new SecException(MESSAGES.format(
                            "CONFIG_SELECTORS_NOT_SUPPORTED"));
                    }
                }
            }
            
            configurationMap = configuration.getConfiguration(selectors);
                    
            // _configCache is an identity map: it hits only when the store returns the very same
            // map instance it returned before. For example, two equal but distinct maps parse and
            // validate twice.
            config = _configCache.get(configurationMap);
            
            if (config == null)
            {
                LOG.fine("cache miss");
                config = ConfigurationManager.getConfiguration(configurationMap);
                // Runs only on a cache miss, so problems are logged once per map instance. If
                // parsing or validation throws, nothing is cached and the next call tries again.
                validateConfiguration(configurationMap);
                _configCache.put(configurationMap, config);
            }
        }
        
        return config;
    }
    
    /**
     * Validation problems are only logged as warnings and never reject the configuration. A
     * missing validation service is logged at info level.
     */
    private void validateConfiguration(Map<String, String> configurationMap)
        throws SecException
    {
        ServiceFactory svcFactory = ServiceFactory.newInstance();
        @SuppressWarnings("unchecked")
        ConfigurationValidationService validator = svcFactory.getService(
            ConfigurationValidationService.class);

        Map<String, List<ConfigurationProblem>> configProblems;
        
        if (validator == null)
        {

            LOG.info(MESSAGES.format("NO_VALIDATIONSVC"));
            configProblems = Collections.emptyMap();
        }
        else
        {
            configProblems =
                validator.validateConfiguration(configurationMap);
        }
        Set<String> keySet = configProblems.keySet();
        for (String providerId : keySet)
        {
            for (ConfigurationProblem p : configProblems
                .get(providerId))
            {
                LOG.warning(CONFIGURATION_PROBLEM.format(new Object[]
                {
                    p.getProblemDescription(), p.getSeverity(),
                    providerId }));
            }

        }
    }
    
    /**
     * The handler named by the property is instantiated anew on every call, so contexts do not
     * share it.
     */
    private CallbackHandler getDefaultCallbackHandler() throws SecException
    {
        CallbackHandler callbackHandler = _callbackHandler;
        if ((callbackHandler == null) && !_wantNullCallback)
        {
            String defaultCallbackHandler =
                SystemPropsTools.safeGetProperty("auth.login.defaultCallbackHandler");
            if (defaultCallbackHandler != null)
            {
                callbackHandler = ReflectionTools.safeInstantiate(defaultCallbackHandler, CallbackHandler.class);
            }
            
        }
        return callbackHandler;
    }
    
    private List<ContextRetriever> initContextRetrievers()
    {
        
        List<ContextRetriever> contextRetrievers =
            genericInitRetrievers(_contextRetrieverList, ContextRetriever.class);
        
        for (ContextRetriever c : contextRetrievers)
        {
            if (c instanceof ContextRetriever2)
            {
                ((ContextRetriever2)c).setFactory(this);
            }
        }
        
        return contextRetrievers;
        
    }
    
    /**
     * Callers hold _staticLock. The property is read once and kept until refresh() resets the
     * list.
     */
    private static List<FactoryRetriever> initFactoryRetrievers()
    {
        
        if (_factoryRetrieverList == null)
        {
            _factoryRetrieverList =
                SystemPropsTools
                    .safeGetProperty("com.sybase.security.FactoryRetriever");
        }
        
        return genericInitRetrievers(_factoryRetrieverList,
            FactoryRetriever.class);
    }

    /**
     * Callers hold _staticLock. Instances are cached per class name; a failed instantiation is
     * logged, wrapped and not cached, so the next call retries it.
     */
    private static SecConfiguration3 getStaticConfiguration(String provider) throws SecException {
        if (provider == null) {
            provider = _defaultSystemProvider;
        }
        
        SecConfiguration3 config = _providerCache.get(provider);
        if (config == null) {
            LOG.fine("Initializing static providers with configuration provider " + provider);
            
            try
            {
                SecConfiguration c1 = ReflectionTools.instantiateProvider(provider, SecConfiguration.class);
                // Providers that implement only SecConfiguration are wrapped so the rest of the
                // factory can work with SecConfiguration3 alone.
                if (c1 instanceof SecConfiguration3) {
                    config = (SecConfiguration3) c1;
                } else {
                    config = new SecConfigurationAdapter(c1);
                }
                _providerCache.put(provider, config);
                
            }
            catch (Exception e)
            {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                throw new SecException(MESSAGES.format("STATIC_INIT_FAILED",
                    provider), e);
            }
        }
        
        return config;
    }

    private static <E> List<E> genericInitRetrievers(String specificProviderList, Class<E> clz)
    {
        List<E>  providerList = new ArrayList<E>();
        
        // An empty string counts as unset and falls through to ServiceFactory discovery.
        if (specificProviderList != null
            && specificProviderList.length() > 0)
        {
            // "A;B" gives two retrievers in that order. Trailing empty names are dropped by split.
            String[] providers = specificProviderList.split(";");
            List<String> providerNames =
                Arrays.asList(providers);
            
            for (String name : providerNames)
            {
                try
                {
                    LOG.fine("instantiating  retriever " + name);
                    // Instantiate a retriever for every name
                    providerList.add(ReflectionTools.safeInstantiate(name, clz));
                }
                catch (SecException e)
                {
                    // A name that cannot be instantiated is skipped, so the list may be shorter
                    // than the names given.
                    LOG.log(Level.WARNING, e.getMessage(), e);
                }
                
            }
        }
        else
        {
            try
            {
                ServiceFactory svcFactory = ServiceFactory.newInstance();
                @SuppressWarnings("unchecked")
                List<E> retrievers = svcFactory.getServiceList(clz);
                
                providerList = retrievers; 
            }
            catch (SecException e)
            {
                // If service lookup fails, the result is an empty list, so lookups then fail with
                // "not found".
                LOG.warning(e.getLocalizedMessage());
            }
            
        }
        
        return providerList;
    }
}
