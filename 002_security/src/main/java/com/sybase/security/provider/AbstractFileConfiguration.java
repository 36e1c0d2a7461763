package com.sybase.security.provider;

import com.sybase.security.SecConfiguration3;
import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.SafeURL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an abstract configuration for file based configuration. In other
 * words, the configuration is saved in a file somewhere. Subclasses should
 * implement this to perform the actual loading of the configuration. They
 * should try to only load the configuration once.
 */
public abstract class AbstractFileConfiguration extends
		AbstractBootstrapConfiguration implements SecConfiguration3 {

	private final static Logger LOG=Logger.getLogger(AbstractFileConfiguration.class.getName());

	private final static Messages MESSAGES = Messages.getInstance(AbstractFileConfiguration.class);

	private String _resourceName;

	private Map<String, String> _overrideProperties;

	/**
	 * Valid only while _init is true; setters clear _init so the next read rebuilds the cache.
	 */
	private Map<String, String> _cachedConfig;

	private boolean _init;

	private File _file;

	private URL _url;

	/**
	 * Constructor
	 * <p>
	 * The configuration can be held in a:
	 * <ul>
	 * <li>URL
	 * <li>file
	 * <li>resource
	 * </ul>
	 * <p>
	 * See setURL, setFile and setResource for details on how each behaves and
	 * their order.
	 * 
	 * @param defaultResourceName
	 *            Name of configuration resource.
	 * @param defaultFile
	 *            File containing configuration data. If this parameter is
	 *            supplied, then <code>defaultResourceName</code> is ignored.
	 */
	protected AbstractFileConfiguration(String defaultResourceName,
			File defaultFile) {
		_resourceName = defaultResourceName;
		_file = defaultFile;
		_url = null;
	}

	/**
	 * Invalidate the cache of this class.
	 */
	protected void invalidateCache() {
		_init = false;
	}

	/**
	 * Only the freshConfiguration selector is supported; any other selector key makes this method
	 * throw.
	 */
	public Map<String, String> getConfiguration(Map<String, Object> selectors)
			throws SecException {
		// We want to be able to modify the map without affecting the
		// caller
		Map<String, Object> localSelectors = new HashMap<String, Object>(
				selectors);
		Boolean reloadConfig = (Boolean) localSelectors
				.remove("com.sybase.security.selectors.freshConfiguration");

		if (!localSelectors.isEmpty()) {
			throw new SecException(MESSAGES.format("CFG_UNSUPPORTED_SELECTORS",
					localSelectors.keySet().iterator().next()));
		}

		// A fresh build is returned directly and is not stored, so the cached configuration stays
		// as it was.
		if (reloadConfig != null && reloadConfig) {
			return buildCompleteConfiguration();
		}
		return getConfiguration();
	}

	/**
	 * The cached map itself is returned, so changes made by a caller are seen by later callers
	 * until the cache is cleared.
	 */
	public Map<String, String> getConfiguration() throws SecException {
		if (!_init) {
			_cachedConfig = buildCompleteConfiguration();
			_init = true;
		}
		return _cachedConfig;
	}

	/**
	 * The PrefixMaps are also populated by the properties which start with
	 * CSI.options or CSI.preservedOptions. The mentioned portions in their key
	 * represent the global options which are applicable across all the
	 * providers, and hence their values are the default values of the global
	 * options of all the providers.
	 */
	protected Map<String, String> addGlobalProperties(
			Map<String, String> configMap) {
		// Add global options into each provider's properties, as long as
		// the key does not already exist.
		PrefixMap<String> map = new PrefixMap<String>(configMap);
		// Keys here are the parts after "CSI.options.". When there are none, the map is returned
		// unchanged.
		PrefixMap<String> globalProps = map.clonePrefix("CSI.options.");
		if (globalProps.size() == 0) {
			return map;
		}

		ArrayList<String> prefixList = new ArrayList<String>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			// Each key ending in "provider" gives a provider prefix. For example, "p1.provider"
			// gives "p1.", which leads to "p1.options.x".
			if (key.endsWith("provider")) {
				int index = key.lastIndexOf("provider");
				String prefix = key.substring(0, index);
				prefixList.add(prefix);
			}
		}

		int numproviders = prefixList.size();
		Set<Map.Entry<String, String>> entrySet = globalProps.entrySet();

		for (Map.Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String value = entry.getValue();

			// Remove the global keys (ones with the CSI prefix)
			map.remove("CSI.options." + key);
			// The global keys are taken out of the result, so only the per-provider copies remain.
			String preserved = map.remove("CSI.preservedOptions." + key);

			for (int i = 0; i < numproviders; i++) { // providers
				String providerPrefix = prefixList.get(i) + "options" + ".";
				// An option a provider already sets is kept, and the global value is not used for
				// it; the preserved copy is then also skipped.
				if (!map.containsKey(providerPrefix + key)) {
					map.setPrefix(providerPrefix);
					map.setPrefixProperty(key, value);
					if (preserved != null) {
						map.setPrefix(prefixList.get(i)
								+ "preservedOptions" + ".");
						map.setPrefixProperty(key, preserved);
					}
				}
			}
		}
		return map;
	}

	/**
	 * Load the configuration into the appropriate data structures and return
	 * the built configuration.
	 * 
	 * @return Name/value pairs of provider and bundle properties.
	 * @throws SecException
	 *             Thrown when parsing fails.
	 */
	protected abstract Map<String, String> buildConfiguration()
			throws SecException;

	/**
	 * Return the appropriate configuration data stream for subclasses to
	 * load/parse
	 * 
	 * @return InputStream for the configuration data.
	 * @throws SecException
	 *             Thrown when the configuration cannot be opened.
	 */
	protected InputStream getConfigurationStream() throws SecException {
		return getConfigurationStreamWithArg(_file, _resourceName);
	}

	/**
	 * Get the configuration file - may be <code>null</code> if the
	 * configuration is not in a local file.
	 *
	 * @return the configuration file
	 */
	protected File getConfigurationFile() {
		// Only a file can be returned; resource and non-file URL sources give null.
		File retval=null;
		if (_file!=null) {
			retval=_file;
		}
		else if (_resourceName!=null) {
			LOG.fine("configuration file is a resource, cannot write to it"); 
		}
		else if (_url!=null) {
			try {
				retval=new File(_url.toURI());
			}
			catch (Exception ignore) {
				LOG.fine("Configuration source URL is not a local file, cannot write to it"); 
			}
		}
		return retval;
	}

	/**
	 * Return the appropriate configuration data stream for subclasses to
	 * load/parse
	 * 
	 * @param file
	 *            File to load, may be <code>null</code>
	 * @param resourceName
	 *            Name of resource.
	 * @return InputStream for the configuration data.
	 * @throws SecException
	 *             Thrown when the configuration cannot be opened.
	 */
	protected InputStream getConfigurationStreamWithArg(File file,
			String resourceName) throws SecException {
		// Order of checks: file, then resource, then URL. Only one is normally set because each
		// setter clears the other two.
		if (file != null) {
			LOG.log(Level.INFO, MESSAGES.format("CFG_LOADING_FILE",
					file.getPath()));
			try {
				return new BufferedInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				throw new SecException(MESSAGES.format("CFG_ERROR_FILE", file
						.getPath()));
			}
		}
		if (resourceName != null) {
			// Look for a resource rather than the file
			LOG.log(Level.INFO, MESSAGES.format("CFG_LOADING_RESOURCE",
					resourceName));
			// The context class loader is tried first and this class's loader second. Only the
			// class lookup takes the leading "/".
			InputStream is = Thread.currentThread()
					.getContextClassLoader().getResourceAsStream(
							resourceName);
			if (is == null) {
				is = AbstractFileConfiguration.class.getResourceAsStream(
						"/" + resourceName);
				if (is == null) {
					throw new SecException(MESSAGES.format("CFG_ERROR_RESOURCE",
							resourceName));
				}
			}
			return is;
		}
		// Reads the field _url, not an argument, so callers passing their own file and resource
		// still fall back to this URL.
		if (_url != null) {
			// Load from a URL
			LOG.log(Level.INFO, MESSAGES.format("CFG_LOADING_URL", _url));
			try {
				return _url.openStream();
			} catch (IOException e) {
				throw new SecException(MESSAGES.format("CFG_ERROR_URL", _url));
			}
		}
		// Thrown when no file, resource or URL is configured.
		throw new SecException(MESSAGES.format("CFG_ERROR_NOCONFIG"));
	}

	/**
	 * Calling this method will override a prior call to setResource or
	 * setURL.
	 * 
	 * @param file
	 *            the configuration file to use, this may be <code>null</code>
	 */
	public void setFile(File file) {
		_file = file;
		_resourceName = null;
		_url = null;
		invalidateCache();
	}

	/**
	 * Get the config file - may be <code>null</code> if the configuration
	 * is not a local file.
	 * 
	 * @return the configuration file
	 */
	public File getFile() {
		return _file;
	}

	/**
	 * Calling this method will override the default set on the constructor,
	 * and will undo the file set via setFile or setURL
	 * 
	 * @param resource
	 *            the name of the config resource to use, this will be a
	 *            relative path
	 */
	public void setResource(String resource) {
		_resourceName = resource;
		_file = null;
		_url = null;
		invalidateCache();
	}

	/**
	 * Get the name of the config resource we're loading. This
	 * may be null, if the config is in a file
	 *
	 * @return the config resource
	 */
	public String getResource() {
		return _resourceName;
	}

	/**
	 * Specifies that the configuration is to be read from a URL.
	 * Calling this method will override the default set on the constructor, also
	 * undoing the file and resource (setFile, setResource) values.
	 * 
	 * @param url
	 *            the url to load from
	 */
	public void setURL(URL url) {
		_resourceName = null;
		_file = null;
		_url = url;
		invalidateCache();
	}

	/**
	 * Get the configuration URL, this will be <code>null</code> if
	 * the config is from a file or a resource
	 * 
	 * @return the configuration URL
	 */
	public URL getURL() {
		return _url;
	}

	/**
	 * Override the loaded configuration with the given properties. They are
	 * applied on top of the configuration each time it is built.
	 * 
	 * @param props
	 *            the properties to set in the configuration
	 */
	public void setOverrideProperties(Map<String, String> props) {
		// The map is stored without copying, so later changes by the caller apply on the next
		// rebuild.
		_overrideProperties = props;
		invalidateCache();
	}

	public void setOverrideProperties(Properties props) {
		if (props != null) {
			_overrideProperties = new HashMap<String, String>();
			for (String prop : props.stringPropertyNames()) {
				String val = props.getProperty(prop);
				_overrideProperties.put(prop, val);
			}
		} else {
			_overrideProperties = null;
		}
		invalidateCache();
	}

	/**
	 * Get the override properties
	 * 
	 * @return the override properties. This will be null if there are no
	 *         override properties.
	 */
	public Map<String, String> getOverrideProperties() {
		return _overrideProperties;
	}

	/**
	 * This is a utility method which will convert a relative path (e.g.
	 * "certs/key.pem") and resolve it relative to the absolute path or URL
	 * specified in the CSI configuration. An absolute path is kept as it is.
	 * 
	 * @param relative
	 *            the relative path of the file
	 * @return the resolved URL
	 * @throws SecException
	 *             if the relative "file" is invalid
	 */
	protected URL getResolvedURL(String relative) throws SecException {
		URL retval;
		if (new File(relative).isAbsolute()) {
			retval = SafeURL.resolve(new File(relative).toURI().toString());
		} else if (_file != null) {
			// A relative path is resolved against the file's directory, not against the file
			// itself.
			retval = SafeURL.resolve(_file.getParentFile(), relative);
		} else if (_url != null) {
			retval = SafeURL.resolve(_url, relative);
		} else {
			assert (_resourceName != null);
			URL base = Thread.currentThread()
			.getContextClassLoader().getResource(
					_resourceName);
			if (base == null) {
				base = AbstractFileConfiguration.class
						.getResource("/" + _resourceName);
				if (base == null) {
					throw new SecException(MESSAGES.format(
							"CFG_ERROR_RESOURCE", _resourceName));
				}
			}
			retval = SafeURL.resolve(base, relative);
		}
		return retval;
	}

	/**
	 * Storing a new configuration is not supported by this class; this
	 * method always throws.
	 * 
	 * @param selectors
	 *            the configuration selectors
	 * @param configuration
	 *            the configuration set
	 * @throws SecException
	 *             Always thrown.
	 */
	public void writeNewConfiguration(Map<String, Object> selectors,
			Map<String, String> configuration) throws SecException {
		throw new SecException(MESSAGES.format("STORE_CONFIG_UNIMPLEMENTED")); //$NON-NLS-1$
	}

	private Map<String, String> buildCompleteConfiguration()
			throws SecException {
		Map<String, String> map = buildConfiguration();
		if (_overrideProperties != null) {
			// Apply any override values if present
			LOG.fine("using override properties");
			// Overrides are applied before the global options, so an override of a "CSI.options."
			// key is also copied to each provider.
			map.putAll(_overrideProperties);
		}
		return addGlobalProperties(map);
	}
}
