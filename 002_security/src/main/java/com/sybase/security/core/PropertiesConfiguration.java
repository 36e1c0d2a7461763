package com.sybase.security.core;

import com.sybase.security.SecException;
import com.sybase.security.internal.SystemPropsTools;
import com.sybase.security.provider.AbstractFileConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Properties configuration, the default configuration provider.
 * <p>
 * The configuration is read from a properties file of flat <code>CSI.*</code>
 * keys. The file name can be specified by two system properties:
 * {@link #RESOURCE_NAME_SYSTEM_PROPERTY} and {@link #FILE_NAME_SYSTEM_PROPERTY}.
 * References of the form <code>${name}</code> in the values are replaced by
 * the system property of that name.
 */
public class PropertiesConfiguration extends AbstractFileConfiguration {

	/**
	 * System property identifying the resource name to search for Java resources. See
	 * {@linkplain java.lang.Class#getResource}.
	 */
	public static final String RESOURCE_NAME_SYSTEM_PROPERTY = "com.sybase.security.core.PropertiesConfiguration.resourceName";

	/**
	 * Default configuration resource name.
	 */
	public static final String RESOURCE_NAME_SYSTEM_PROPERTY_DEFAULT = "com/sybase/security/csi.properties";

	/**
	 * System property identifying the file to search for configuration.
	 */
	public static final String FILE_NAME_SYSTEM_PROPERTY = "com.sybase.security.core.PropertiesConfiguration.file";

	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger
			.getLogger(PropertiesConfiguration.class.getName());

	/**
	 * The resource name always has a value, the default when its property is unset; the file is
	 * null unless its property is set.
	 */
	public PropertiesConfiguration() {
		super (
			SystemPropsTools.safeGetProperty(RESOURCE_NAME_SYSTEM_PROPERTY,
					RESOURCE_NAME_SYSTEM_PROPERTY_DEFAULT),
			SystemPropsTools.safeGetProperty(FILE_NAME_SYSTEM_PROPERTY) == null ? null
					: new File(SystemPropsTools.safeGetProperty(FILE_NAME_SYSTEM_PROPERTY)));
		automaticBootstrap();
	}

	@Override
	protected Map<String, String> buildConfiguration() throws SecException {
		Properties props = new Properties();
		try {
			// The stream is closed whether or not loading succeeds. A read failure is logged as a
			// warning and rethrown wrapped in SecException.
			InputStream is = getConfigurationStream();
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			LOG.log(Level.WARNING, e.getMessage(), e);
			throw new SecException(e);
		}
		Map<String, String> config = new HashMap<String, String>();
		// Only string keys and values are taken; ${name} references are expanded in values, never
		// in keys.
		for (String name : props.stringPropertyNames()) {
			config.put(name, SystemPropsTools.expandSystemProperties(props.getProperty(name)));
		}
		return config;
	}
}
