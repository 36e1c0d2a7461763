/*
 * Resolves a configuration name and one or two repository URLs into an underlying
 * CompatibleConfiguration provider, created reflectively from the class named in _configProvider,
 * and passes reads and writes through to it. getConfigurationKeys turns the selectors into
 * candidate keys, with the alternate repository before the primary one. getConfiguration walks
 * those keys and, for each key, builds, bootstraps and caches a provider once its resource exists.
 * Every setter that changes the provider class, repository or provider properties clears the cache
 * so later lookups rebuild. writeNewConfiguration uses only the first key and needs that key's
 * provider already cached, so getConfiguration must have succeeded for the same selectors first.
 */
package com.sybase.security.core;

import com.sybase.security.SecConfiguration2;
import com.sybase.security.SecConfiguration3;
import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.ReflectionTools;
import com.sybase.security.internal.SafeURL;
import com.sybase.security.internal.SystemPropsTools;
import com.sybase.security.provider.AbstractBootstrapConfiguration;
import com.sybase.security.provider.ProviderInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This configuration provider doesn't actually implement any low level
 * functionality. Its purpose is to resolve a configuration name and an XML
 * repository into another configuration provider, typically
 * {@link XmlConfiguration}, which in turn presents this family of providers
 * with a dynamic set of local XML files.
 * 
 */
public class NamedConfiguration
    extends AbstractBootstrapConfiguration
    implements SecConfiguration3, ProviderInfo
{

    private static final Logger LOG =
	Logger.getLogger(NamedConfiguration.class.getName());
    private static final Messages MESSAGES =
	Messages.getInstance(NamedConfiguration.class);

    /**
     * Name of the system property the constructor reads to get the primary repository URL.
     */
    public static final String REPOSITORY_URL_SYSTEM_PROPERTY =
	NamedConfiguration.class.getName() + ".repository";
    
    /**
     * System property which determines the compatible
     * configuration provider which the named configuration uses.
     */
    public static final String CONFIGURATION_PROVIDER = 
	NamedConfiguration.class.getName() + ".configProvider";

    /**
     * Used as the provider class name when the CONFIGURATION_PROVIDER system property is unset.
     */
    public static final String CONFIGURATION_PROVIDER_DEFAULT = 
	XmlConfiguration.class.getName();

    public NamedConfiguration() {
	this(true);
    }

    /**
     * A malformed repository URL or a SecException from setRepositoryURL is only logged, which
     * leaves _repository null; passing false skips automaticBootstrap.
     */
    protected NamedConfiguration(boolean doBootstrap) {
	super();

	_configProvider = System.getProperty(CONFIGURATION_PROVIDER, 
			    CONFIGURATION_PROVIDER_DEFAULT);
	String repositoryName =  
	    SystemPropsTools.safeGetProperty(REPOSITORY_URL_SYSTEM_PROPERTY);
	if (repositoryName != null) {
	    try {
		setRepositoryURL(new URL(repositoryName));
	    }
	    catch (MalformedURLException e) {
		String msg =
		    MESSAGES.format("NAMEDCFG_REPOSITORY_URL_SYSPROP_INVALID",
				    new String [] { repositoryName, REPOSITORY_URL_SYSTEM_PROPERTY});
		LOG.log(Level.WARNING, msg, e);
	    }
	    catch (SecException e) {
		LOG.log(Level.WARNING, e.getMessage(), e);
	    }
	}

	if (doBootstrap) {
	    automaticBootstrap();
	}
    } // constructor

    public void setConfigurationProviderName(String configProviderName)
	throws SecException {
	if (configProviderName == null)
	    throw new IllegalArgumentException();

	// The name is checked against CompatibleConfiguration before it is stored, so if this call
	// throws, the previous provider name stays in effect.
	ReflectionTools.safeForName(configProviderName,
				    CompatibleConfiguration.class);
	_configProvider = configProviderName;

	// Cached providers were built from the old class; clearing the cache makes the next
	// getConfiguration build instances of the new one.
	invalidateCache();
    } // setConfigurationProviderName

    public void setRepositoryURL(URL repository) throws SecException {
	if (repository == null)
	    throw new IllegalArgumentException();

	LOG.fine("setRepositoryURL: " + repository);
	// Stored with a trailing slash, for example file:/cfg becomes file:/cfg/, so the same
	// directory given with or without the slash yields equal ConfigKeys and shares one cache
	// entry.
	_repository = normalizeURL(repository);

	invalidateCache();
    } // setRepositoryURL

    public void setRepository(File repository) throws SecException {
	if (repository == null)
	    throw new IllegalArgumentException(MESSAGES.format(
		"NAMEDCFG_REPOSITORY_CANNOT_BE_NULL"));
	if (!repository.exists())
	    throw new SecException(MESSAGES.format(
		"NAMEDCFG_REPOSITORY_MUST_EXIST", repository.getPath()));
	if (!repository.isDirectory())
	    throw new SecException(MESSAGES.format(
		"NAMEDCFG_REPOSITORY_MUST_BE_DIR", repository.getPath()));

	try {
	    // getAbsoluteFile resolves a relative path against the working directory before it is
	    // turned into a URL.
	    setRepositoryURL(repository.getAbsoluteFile().toURL());
	}
	catch (MalformedURLException e) {
	    throw new SecException(e);
	}
    } // setRepository

    public URL getRepository() {
	return _repository;
    } // getRepository

    /**
     * Arbitrary name/value property to pass to underlying
     * configuration provider.
     * 
     * @param name
     * @param value
     */
    public void setProperty(final String name, final Object value) {
	if (name == null)
	    throw new IllegalArgumentException();
	// Null values are allowed; every entry is pushed onto each newly built provider in
	// initializeNewProvider, so the cache is cleared so the new value reaches those providers.
	_initProviderMap.put(name, value);
	invalidateCache();
    } // setProperty

    /**
     * Returns the value of a property.
     * @param name
     * @return null if property was never set or was set to null;
     * else returns property's value
     */
    public Object getProperty(String name) {
	if (name == null)
	    throw new IllegalArgumentException();

	return _initProviderMap.get(name);
    } // getProperty
    
    public void setOverrideProperties(Properties props) {
	// Stored under the key overrideProperties and forwarded to new providers like any other
	// property.
	setProperty("overrideProperties", props);
    } // setOverrideProperties

    /**
     * setURL receives the resolved resource URL, and getSuggestedExtension supplies the extension
     * appended to the configuration name when that URL is built.
     */
    public interface CompatibleConfiguration
	extends SecConfiguration2 {
	public void setURL(URL url);

	public String getSuggestedExtension();
    }
    
    @Override
    public String getProviderDescription() {
	return MESSAGES.format("NAMEDCFG_PROVIDER_DESCRIPTION");
    } // getProviderDescription

    @Override
    public String getProviderVersion() {
	return "Sybase Common Security Client API version 4.4.2";
    }
    
    public Map<String, String> getConfiguration() {
	throw new IllegalStateException("not implemented");
    } // getConfiguration (without map)

    public Map<String, String> getConfiguration(Map<String, Object> selectors)
	throws SecException {
	// Keys come in precedence order: the alternate repository first, if any, then the primary
	// repository.
	List<ConfigKey> keys = getConfigurationKeys(selectors);
	LOG.fine("Configuration repositories: " + keys);

	if (keys.isEmpty()) {
	    throw new SecException(MESSAGES.format("NAMEDCFG_NO_REPOSITORIES"));
	}

	LinkedList<Exception> caughtExceptions = null;

	// The first key whose provider returns a configuration wins. For example, if the alternate
	// repository has no <name>.<ext> resource, that key is skipped and the primary repository is
	// tried.
	for (ConfigKey key : keys) {
	    try {
		CompatibleConfiguration config = _configCache.get(key);

		if (config == null) {
		    // A fresh instance is needed even before the existence check because the extension
		    // comes from it; if the resource is missing, the instance is dropped and nothing is
		    // cached, so a later call checks again.
		    config = buildConfigurationInstance();

		    URL url =
			SafeURL.resolve(key.getBaseURL(), key.getConfigName()
			    + "." + config.getSuggestedExtension());

		    // A missing resource counts as a skip, while any other IOException reaches the catch
		    // below and is collected.
		    if (!urlExists(url)) {
			LOG.fine("Configuration resource at URL " + url
			    + " does not exist.");
			continue;
		    }
		    // Bootstrap data and provider properties are applied before setURL, so the provider
		    // already holds them when it receives its resource.
		    initializeNewProvider(config);
		    config.setURL(url);

		    _configCache.put(key, config);
		}

		Map<String, Object> filtered = filterSelectors(selectors);

		return config.getConfiguration(filtered);
	    }
	    catch (Exception e) {
		if (caughtExceptions == null) {
		    caughtExceptions = new LinkedList<Exception>();
		}
		caughtExceptions.add(e);
		LOG.log(Level.WARNING, e.getMessage(), e);
	    }
	}
	// Reached when every key was skipped or failed; caughtExceptions is still null if every key
	// was only skipped.
	throw new SecException(MESSAGES.format("NAMEDCFG_NO_CONFIGURATION"),
	    caughtExceptions);
    } // getConfiguration

    public void writeNewConfiguration(Map<String, Object> selectors,
	Map<String, String> configuration) throws SecException {

	List<ConfigKey> keys = getConfigurationKeys(selectors);

	LOG.fine("Configuration repositories: " + keys);

	if (keys.isEmpty()) {
	    throw new SecException(MESSAGES.format("NAMEDCFG_NO_REPOSITORIES"));
	}

	boolean found = false;
	Iterator<ConfigKey> keyIterator = keys.iterator();

	if (keyIterator.hasNext()) {
	    ConfigKey key = keyIterator.next();
	    // The cache is only read here and no provider is built, so an empty cache after
	    // invalidateCache leads to the IllegalStateException below.
	    CompatibleConfiguration config = _configCache.get(key);

	    if (config == null) {
		throw new IllegalStateException(
		    "Configuration not found in cache");
	    }
	    else if (config instanceof SecConfiguration3) {
		Map<String, Object> filtered = filterSelectors(selectors);

		((SecConfiguration3) config).writeNewConfiguration(filtered,
		    configuration);
		found = true;
	    }
	    else {
		throw new SecException(MESSAGES
		    .format("NAMEDCFG_CFGWRITE_UNSUPPORTED"));
	    }
	}
	if (!found) {
	    throw new SecException(MESSAGES.format("NAMEDCFG_NO_CONFIGURATION"));
	}
    } // writeNewConfiguration

    /**
     * Example: with configurationName primary:foo and primaryRepositoryPrefix primary:, the name
     * becomes foo and the alternate hint is ignored, so only a primary key is returned. With no
     * name selector the name is default. The list holds at most two keys and is empty when neither
     * repository is known.
     */
    protected List<ConfigKey>
    getConfigurationKeys(Map<String, Object> selectors) throws SecException {
	List<ConfigKey> retval = new ArrayList<ConfigKey>(2);
	String configName = (String) selectors
	    .get("com.sybase.security.selectors.configurationName");
	if (configName == null)
	    configName = "default";

	String prefix = (String) selectors
	    .get("com.sybase.security.selectors.primaryRepositoryPrefix");
	if (prefix != null && configName.startsWith(prefix)) {
	    configName = configName.substring(prefix.length());
	}
	else {
	    // only consider the alternate repository hint if we're not
	    // matching a primary repository prefix
	    Object alternate = selectors
		.get("com.sybase.security.selectors.alternateRepository");

	    if (alternate != null) {
		URL alternateRepository = null;

		if (alternate instanceof File) {
		    try {
			alternateRepository = ((File) alternate).toURL();
		    }
		    catch (MalformedURLException e) {
			LOG.log(Level.WARNING, e.getMessage(), e);
		    }
		}
		else if (alternate instanceof URL) {
		    alternateRepository = (URL) alternate;
		}
		else {
		    LOG.warning(MESSAGES.format("NAMEDCFG_BAD_ALTERNATE_SELECTOR",
			alternate.getClass()));
		}

		if (alternateRepository != null) {
		    // Normalized like the primary repository so both kinds of key compare consistently in
		    // the cache.
		    retval.add(new ConfigKey(configName, normalizeURL(alternateRepository)));
		}
	    }
	}

	// Added last, so an alternate repository takes precedence over the primary one in
	// getConfiguration.
	if (_repository != null) {
	    retval.add(new ConfigKey(configName, _repository));
	}

	return retval;
    } // getConfigurationKeys

    protected CompatibleConfiguration buildConfigurationInstance()
	throws SecException {
	return ReflectionTools.safeInstantiate(
	    _configProvider, CompatibleConfiguration.class);
    } // buildConfigurationInstance

    /**
     * Chooses a bootstrap overload by precedence: the inherited base file first, then the
     * inherited base URL, then the saved Properties, looked up by their runtime class. A provider
     * without a matching method is left as it is, and a failure inside bootstrap is only logged.
     * Other reflection failures, such as access errors, become a SecException, and in that case no
     * provider properties are applied.
     */
    protected void initializeNewProvider(CompatibleConfiguration config)
	throws SecException {

	Method foundMethod = null;
	Object[] params = null;

	try {
	    // first, try to use the new boostrapping mechanism

	    if (_bootstrapBaseFile != null) {
		foundMethod = config.getClass().getMethod("bootstrap",
		    new Class[] { File.class });
		params = new Object[] { _bootstrapBaseFile };
	    }
	    else if (_bootstrapBaseURL != null) {
		foundMethod = config.getClass().getMethod("bootstrap",
		    new Class[] { URL.class });
		params = new Object[] { _bootstrapBaseURL };
	    }
	    else if (_bootstrapProps != null) {
		foundMethod = config.getClass().getMethod("bootstrap",
		    new Class[] { _bootstrapProps.getClass() });
		params = new Object[] { _bootstrapProps };
	    }

	    if (foundMethod != null) {
		LOG
		    .log(
			Level.FINE,
			"Bootstrapping the underlying configuration provider with "
			    + params);
		foundMethod.invoke(config, params);
	    }
	}
	catch (NoSuchMethodException e) {
	    // providers without a matching bootstrap method are left as is
	}
	catch (InvocationTargetException e) {
	    // a failing bootstrap of the underlying provider is logged, not fatal
	    LOG.log(Level.WARNING, e.getMessage(), e);
	}
	catch (Exception e) {
	    LOG.log(Level.WARNING, e.getMessage(), e);
	    throw new SecException(e);
	}

	// Applied after any bootstrap call; HashMap iteration gives no fixed order among the entries.
	Set<Map.Entry<String, Object>> entrySet = _initProviderMap.entrySet();

	for (Map.Entry<String, Object> entry : entrySet) {
	    ReflectionTools.setProperty(config, entry.getKey(), entry.getValue());
	}
    } // initializeNewProvider

    /**
     * SecException from the superclass is discarded, so this override never throws it.
     */
    @Override
    protected void setBootstrapProperty(String name, String value) {
	try {
	    super.setBootstrapProperty(name, value);
	}
	catch (SecException ignore) {
	    // ignored
	}
    }

    /**
     * We need to keep a hold of the bootstrap properties so that they can
     * be applied to the underlying configuration provider.
     */
    @Override
    public void bootstrap(Properties props)
	throws SecException {
	super.bootstrap(props);

	// Saved only after the superclass call succeeds, so a failing super.bootstrap leaves the
	// previously saved properties in place.
	_bootstrapProps = props;
    } // bootstrap

    /**
     * After this call, getConfiguration rebuilds providers on demand, and writeNewConfiguration
     * fails until getConfiguration has run again.
     */
    protected void invalidateCache() {
	_configCache.clear();
    } // invalidateCache

    /**
     * Immutable cache key pairing a configuration name with a normalized repository URL; equality
     * and hashing cover both fields and tolerate nulls.
     */
    protected static class ConfigKey {
	private final String _configName;
	private final URL _baseURL;

	ConfigKey(String configName, URL baseURL) {
	    _configName = configName;
	    _baseURL = baseURL;
	}

	public String getConfigName() {
	    return _configName;
	}

	public URL getBaseURL() {
	    return _baseURL;
	}

	@Override
	public String toString() {
	    return "ConfigName: " + _configName + ", BaseURL=" + _baseURL;
	}
	
	@Override
	public int hashCode() {
	    // Null fields contribute 0 to the hash.
	    final int PRIME = 31;
	    int result = 1;
	    result = PRIME * result + ((_configName == null) ? 0 : _configName.hashCode());
	    result = PRIME * result + ((_baseURL == null) ? 0 : _baseURL.hashCode());
	    return result;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    // Exact class comparison, so a subclass instance never equals a ConfigKey.
	    if (getClass() != obj.getClass())
		return false;
	    final ConfigKey other = (ConfigKey) obj;
	    if (_configName == null) {
		if (other._configName != null)
		    return false;
	    }
	    else if (!_configName.equals(other._configName))
		return false;
	    if (_baseURL == null) {
		if (other._baseURL != null)
		    return false;
	    }
	    else if (!_baseURL.equals(other._baseURL))
		return false;
	    return true;
	}

    } // ConfigKey

    /**
     * The primary repository, always stored with a trailing slash; null until set through a setter
     * or the system property.
     */
    protected URL _repository;

    /**
     * Name/value pairs pushed onto every newly built provider through ReflectionTools.setProperty.
     */
    protected Map<String, Object> _initProviderMap =
	new HashMap<String, Object>();
    // cache of initialized configurations
    protected Map<ConfigKey, CompatibleConfiguration> _configCache =
	new HashMap<ConfigKey, CompatibleConfiguration>();

    /**
     * This internal parameter represents a string class name of the
     * underlying configuration provider which the named configuration
     * instantiates and controls.
     */
    protected String _configProvider;

    /**
     * This is the bootstrap properties originally packaged with
     * {@link #bootstrap(Properties)} and later transferred to the underlying
     * configuration provider once instantiated.
     */
    protected Properties _bootstrapProps = null;

    /*
     * Internal utility methods
     */

    private boolean urlExists(URL url) throws SecException {
	// Checks existence by opening and closing a stream: FileNotFoundException means the resource
	// is absent, and any other I/O failure is raised as a SecException.
	try {
	    InputStream is = url.openStream();
	    is.close();
	    return true;
	}
	catch (FileNotFoundException e) {
	    return false;
	}
	catch (IOException e) {
	    throw new SecException(e);
	}
    } // urlExists

    /**
     * Leaves the URL unchanged when it already ends in a slash; otherwise rebuilds it with one
     * added and reports failure as a SecException naming the URL.
     */
    private URL normalizeURL(URL url) throws SecException {
	String urlString = url.toString();
	if (!urlString.endsWith("/")) {
	    try {
		url = new URL(urlString + "/");
	    }
	    catch (MalformedURLException e) {
		throw new SecException(MESSAGES.format(
		    "NAMEDCFG_REPOSITORY_URL_INVALID", urlString), e);
	    }
	}
	return url;
    } // normalizeURL

    /**
     * Don't pass NamedConfiguration-specific selectors to the underlying
     * configuration provider that's resolving a particular configuration
     * name and an XML repository into a concrete configuration.
     * 
     * @param selectors
     * @return a copy of the selectors without the NamedConfiguration-specific ones
     */
    private Map<String, Object> filterSelectors(Map<String, Object> selectors) {
	// Works on a copy, so the caller's selectors keep the three NamedConfiguration-specific
	// entries that are removed here.
	Map<String, Object> retval = new HashMap<String, Object>(selectors);

	retval.remove("com.sybase.security.selectors.configurationName");
	retval.remove("com.sybase.security.selectors.alternateRepository");
	retval.remove("com.sybase.security.selectors.primaryRepositoryPrefix");
	return retval;
    }
}
