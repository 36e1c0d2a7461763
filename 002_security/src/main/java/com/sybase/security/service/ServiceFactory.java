package com.sybase.security.service;

import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.ReflectionTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service Factory implementation.
 */
public class ServiceFactory
{
	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger.getLogger(ServiceFactory.class.getName());

	/**
	 * Localized messages.
	 */
	private static final Messages MESSAGES = Messages.getInstance(ServiceFactory.class);
	
	/**
	 * Generic service location
	 */
	private static final String SERVICE_PREFIX = "META-INF/services/";

	/**
	 * Creates new Factory instance.
	 * 
	 * @return new Factory instance
	 * @throws SecException security Error
	 */
	public static ServiceFactory newInstance() throws SecException
	{
		return new ServiceFactory();
	}

	/**
	 * Dummy constructor.
	 */
	protected ServiceFactory()
	{
	}
	
	/**
	 * Tries to locate particular service instance.
	 *  
	 * @param <E> class type
	 * @param serviceClass service class
	 * @param warnIfMultiple whether a warning should be logged if multiple classes were
	 * found in the system.
	 * @return found service instance (null if not found)
	 * @throws SecException when security exception Error
	 */
	public <E> E getService(Class<E> serviceClass, boolean warnIfMultiple) throws SecException
	{
		// Every listed provider is instantiated, even though only the first one is returned.
		List<E> list = genericInitServices(serviceClass);
		if (warnIfMultiple && list.size() > 1)
			LOG.warning(MESSAGES.format("FOUND_MULTIPLE_SERVICES", serviceClass.getName()));
		E retval = null;
		// An empty list gives null. Otherwise the first entry wins, in classloader resource order,
		// then by line order in each file.
		if (list.size()==0)
			retval = null;
		else
			retval = list.get(0);
		return retval; 
	}
	
	/**
	 * Tries to locate particular service instance.
	 *  
	 * @param <E> class type
	 * @param serviceClass service class
	 * @return found service instance (null if not found)
	 * @throws SecException when security exception Error
	 */
	public <E> E getService(Class<E> serviceClass) throws SecException
	{
		return getService(serviceClass, true);
	}
	
	/**
	 * Tries to locate all instances of a particular service.
	 * 
	 * @param <E> class type
	 * @param serviceClass service class
	 * @return list of service instances
	 * @throws SecException when security exception Error
	 */
	public <E> List<E> getServiceList(Class<E> serviceClass) throws SecException
	{
		return genericInitServices(serviceClass);
	}
	
	//
	// Service discovery logic.
	//
	
	private static void parseServices(InputStream is, List<String> list)
	{
		// Reads one class name per line. Text after '#' is dropped and whitespace trimmed, so
		// blank and comment-only lines are skipped. A name already in the list is ignored, so
		// repeated entries across files give a single instance.
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null)
			{
				int ndx = line.indexOf('#');
				if (ndx != -1)
					line = line.substring(0, ndx);
				line = line.trim();
				if (line.length() != 0)
				{
					if (!list.contains(line))
					{
						list.add(line);
						LOG.fine("found provider " + line);
					}
					else
						LOG.fine("not adding duplicate provider " + line);
				}
			}
		}
		catch (IOException e)
		{
			// A read error keeps the names collected so far and only logs the failure.
			LOG.log(Level.WARNING, e.getMessage(), e);
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
	}
	
	/**
	 * Convenience method to get the current classloader.  If the classloader
	 * for this class is not null, that is used, but if that is null, this 
	 * method attempts the current thread's and finally the system classloader.
	 * @return ClassLoader
	 */
	private static ClassLoader getClassLoader()
	{
		// Falls back to the context loader and then the system loader, because classes loaded by
		// the bootstrap loader report a null class loader.
		ClassLoader loader = ServiceFactory.class.getClassLoader();
		if (loader == null)
			loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = ClassLoader.getSystemClassLoader();
		return loader;
	}

	private static List<String> discoverServices(String resourceName)
	{
		List<String> providers = new ArrayList<String>();

		LOG.fine("searching for service" + resourceName);
		ClassLoader loader = getClassLoader();
		try
		{
			// Gathers the same resource path from every jar and directory on the loader, so
			// providers from all of them are combined.
			Enumeration<URL> urls = loader.getResources(resourceName);
			while (urls.hasMoreElements())
			{
				URL url = urls.nextElement();
				try
				{
					LOG.fine("opening " + resourceName + " service url " + url);
					parseServices(url.openStream(), providers);
				}
				catch (IOException e)
				{
					LOG.log(Level.WARNING, e.getMessage(), e);
				}
			}
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, e.getMessage(), e);
		}

		// A second lookup runs only when the enumeration produced no names, for example when
		// getResources failed.
		if (providers.size() == 0)
		{
			InputStream is = loader.getResourceAsStream(resourceName);
			if (is != null)
				parseServices(is, providers);
		}

		return providers;
	}

	private static <E> List<E> genericInitServices(Class<E> clz) throws SecException
	{
		String service = SERVICE_PREFIX + clz.getName();
		List<String> providerList = discoverServices(service);

		ArrayList<E> list = new ArrayList<E>();
		LinkedList<SecException> caughtException = new LinkedList<SecException>();
		// Keeps going after a failure so every bad provider is logged and collected before any
		// exception is thrown.
		for (String providerName : providerList)
		{
			try
			{
				LOG.fine("instantiating " + providerName);
				list.add(ReflectionTools.safeInstantiate(providerName, clz));
			}
			catch (SecException e)
			{
				LOG.log(Level.SEVERE,e.getMessage(), e);
				caughtException.add(e);
			}
		}
		// A single failed provider throws away all instances that did succeed; callers get either
		// the full list or an exception.
		if (!caughtException.isEmpty()) // At least one of the service instantiations failed
		{
			throw new SecException(MESSAGES.format("ERROR_INSTANTIATING_SERVICE"),
					caughtException);
		}
		return list;
	}
	
}
