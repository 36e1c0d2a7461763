package com.sybase.security.provider;

import com.sybase.security.SecContextFactory;
import com.sybase.security.SecException;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * This is a helper class for factory retrievers. It clones the retrieved
 * factory if necessary and, for servlet contexts, adjusts the configuration
 * selectors of the factory.
 */
public abstract class AbstractFactoryRetriever implements FactoryRetriever {

	/**
	 * Standard logger 
	 */
	private static final Logger LOG = Logger.getLogger(AbstractFactoryRetriever.class.getName());

	/**
	 * This is the major work method that must be implemented. Subclasses
	 * should return a valid SecContextFactory instance.
	 * 
	 * @param environmentObject The argument passed in to retrieveFactory.
	 * @return a valid SecurityContextFactory.
	 * @throws SecException Thrown when the factory cannot be retrieved
	 */
	protected abstract SecContextFactory retrieveContainerFactory(Object environmentObject) throws SecException;

	/**
	 * Resolution order: the container factory is fetched, cloned if required, and then its
	 * selectors are adjusted for servlet contexts.
	 */
	public SecContextFactory retrieveFactory(final Object environmentObject) throws SecException {
		SecContextFactory factory = retrieveContainerFactory(environmentObject);

		// The clone comes before the selector change so that a shared container factory is not
		// modified.
		if (returnedFactoryShouldBeCloned()) {
			try {
				factory = (SecContextFactory) factory.clone();
			} catch (CloneNotSupportedException e) {
				throw new SecException(e);
			}
		}

		// In a servlet container, prefix the configuration name and use the
		// web application's CSI configuration directory as alternate repository
		if (environmentObject instanceof ServletContext) {
			ServletContext ctx = (ServletContext) environmentObject;
			try {
				Map<String, Object> selectors = factory.getConfigurationSelectors();

				// The configuration name gets the prefix. For example, "app" becomes
				// "container.app", and no name becomes "container.default".
				String prefix="container.";
				String name=(String) selectors.get("com.sybase.security.selectors.configurationName");
				if (name==null) {
					name=prefix+"default";
				}
				else {
					name=prefix+name;
				}
				selectors.put("com.sybase.security.selectors.configurationName", name);

				selectors.put("com.sybase.security.selectors.primaryRepositoryPrefix", prefix);
				// getResource may return null when the directory is missing, and that null is
				// stored as the alternate repository.
				selectors.put("com.sybase.security.selectors.alternateRepository", ctx.getResource("/WEB-INF/CSI/conf/"));
			} catch (MalformedURLException e) {
				// A malformed resource URL is only logged; the factory is still returned, with the
				// name and prefix selectors already changed.
				LOG.log(Level.WARNING, e.getMessage(), e);
			}
		}

		return factory; 
	}

	/**
	 * Determines if the object returned by the
	 * retrieveContainerFactory method has to be cloned.
	 * <p>
	 * This base class ensures this to be true. Subclasses can
	 * override this method to return <code>false</code> if their
	 * implementation of retrieveContainerFactory already does a
	 * clone.
	 * @return true if the returned object from retrieveContainerFactory
	 * should be cloned.
	 */
	protected boolean returnedFactoryShouldBeCloned() {
		return true;
	}

}
