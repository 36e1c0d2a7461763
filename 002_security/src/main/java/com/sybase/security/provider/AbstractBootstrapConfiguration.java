package com.sybase.security.provider;

import com.sybase.security.SecConfiguration;
import com.sybase.security.SecException;
import com.sybase.security.internal.SystemPropsTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is an abstract base class for configuration mechanisms that can be
 * bootstrapped from a URL or a file named by a system property.
 * <p>
 * Subclasses should call the automaticBootstrap method once per instance. If the
 * bootstrap process fails for any reason, the failure is logged and recorded in
 * <code>_failedBootstrap</code> and <code>_failedBootstrapException</code>.
 */
public abstract class AbstractBootstrapConfiguration extends Bootstrap
    implements SecConfiguration {

	/**
	 * This system property is read first; if it is set, the file property below is ignored.
	 */
	public final static String BOOTSTRAP_CONFIGURATION_PROPERTY_URL = "com.sybase.security.BootstrapConfigurationURL"; //$NON-NLS-1$

	public final static String BOOTSTRAP_CONFIGURATION_PROPERTY_FILE = "com.sybase.security.BootstrapConfigurationFile"; //$NON-NLS-1$
	
	private static final Logger LOG = Logger.getLogger(AbstractBootstrapConfiguration.class.getName());
	
    /**
     * Set to <code>true</code> if the bootstrap process (performed automatically
     * via a property) has failed for any reason.
     */
    protected boolean _failedBootstrap = false;

    /**
     * The exception that caused the bootstrap to fail (doesn't have meaning when
     * <code>_failedBootstrap</code> is <code>false</code>).
     */
    protected Throwable _failedBootstrapException;

    /**
     * Set to <code>true</code> if the automatic bootstrap process performed via
     * a call to <code>automaticBootstrap</code> has already been performed.
     */
    protected boolean _automaticBootstrapComplete = false;

    /**
     * Create an instance of this class.
     */
    protected AbstractBootstrapConfiguration() {
        // A null argument is passed to Bootstrap here; the configuration source is supplied later
        // through the bootstrap methods.
        super(null);
    }

    /**
     * Automatic bootstrap process - bootstraps from the URL or file named by the
     * bootstrap system properties, if either is set. It may only be called once
     * per instance.
     */
    protected void automaticBootstrap() {
        // A second call throws, so subclasses must call this only once per instance.
        if (_automaticBootstrapComplete) {
            throw new IllegalStateException("assertion failed, " +
            		"automatic bootstrap should only be attempted once " +
            		"per class instance."); //$NON-NLS-1$
        }

        // The flag is set before trying, so a failed attempt also counts as done and cannot be
        // retried.
        _automaticBootstrapComplete = true;
        try {
            String url = 
                SystemPropsTools.safeGetProperty(BOOTSTRAP_CONFIGURATION_PROPERTY_URL);
            // If neither property is set, nothing is loaded and nothing is recorded as failed.
            if (url != null) {
                bootstrap(new URL(url));
            } else {
                String file = 
                    SystemPropsTools.safeGetProperty(BOOTSTRAP_CONFIGURATION_PROPERTY_FILE);
                if (file != null) {
                    bootstrap(new File(file));
                }
            }
        } catch (SecException e) {
        	_failedBootstrap = true;
        	_failedBootstrapException = e;
        	// When the cause carries the same message, only the cause is logged, so the text is
        	// not written twice.
        	if (e.getCause() != null) {
        		if (!Objects.equals(e.getCause().getMessage(), e.getMessage())) {
        			LOG.warning(e.getMessage());
        		}
        		LOG.log(Level.WARNING, e.getCause().getMessage(), e.getCause());
        	} else {
        		LOG.log(Level.WARNING, e.getMessage(), e);
        	}
        } catch (Exception e) {
            // Any other failure is recorded and logged as well
        	_failedBootstrap = true;
        	// Failures are recorded and logged, not rethrown, so the caller must check
        	// _failedBootstrap afterwards.
        	_failedBootstrapException = e;
        	LOG.log(Level.WARNING, e.getMessage(), e);
        }
    }


    /**
     * Bootstrap the configuration mechanism using the given input stream as the
     * input source.
     * 
     * @param is Stream containing the bootstrap configuration.
     * @throws IOException Thrown when reading fails.
     * @throws SecException Any problem that causes the bootstrap process to fail.
     */
    @Override
    public void bootstrap(InputStream is) throws IOException, SecException {
        super.bootstrap(is);
    }

    /**
     * Bootstrap the configuration mechanism using the given file as the input
     * source.
     * 
     * @param f File containing the bootstrap configuration.
     * @throws IOException Thrown when reading fails.
     * @throws SecException Any problem that causes the bootstrap process to fail.
     */
    @Override
    public void bootstrap(File f) throws IOException, SecException {
        super.bootstrap(f);
    }

    /**
     * Bootstrap the configuration mechanism using the given <code>URL</code> as the input
     * source.
     * 
     * @param url URL from which the configuration will be read.
     * @throws SecException Any problem that causes the bootstrap process to fail.
     * @throws IOException Thrown when reading fails.
     */
    @Override
    public void bootstrap(URL url) throws IOException, SecException {
        super.bootstrap(url);
    }

    /**
     * Bootstrap the configuration mechanism using the given <code>Properties</code> as
     * the input source.
     * 
     * @param props Properties from which configuration will be read.
     * @throws SecException Any problem that causes the bootstrap process to fail.
     */
    @Override
    public void bootstrap(Properties props) throws SecException {
        super.bootstrap(props);
    }

    @Override
    protected void setBootstrapProperty(String property, String value) throws SecException {
        super.setBootstrapProperty(property, value);
    }

}
