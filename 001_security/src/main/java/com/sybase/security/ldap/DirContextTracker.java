package com.sybase.security.ldap;

import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.SystemPropsTools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.naming.ldap.LdapContext;

/**
 * This tracker checks for LdapContext objects that dont get closed when
 * we call close.  To use this, begin using the getContext methods instead of
 * directly creating the LdapContext objects.  The resulting object will have
 * a proxy generated for it to trap so we can determine when it is closed.
 * It can also install a shutdown hook so the finishing of the virtual machine
 * will lead to a diagnostic message.
 * 
 * 
 *  To enable this do this in the main program:
 *  ```System.setProperty("com.sybase.security.DirContextTracking","true");```
 *  
 *  To enable shutdown hook set property:
 *  ```System.setProperty("com.sybase.security.DirContextTrackingShutdownHook","true");```
 */
public class DirContextTracker
{
	private static final Logger LOG = Logger.getLogger(DirContextTracker.class.getName());

	private static final Messages MESSAGES = Messages.getInstance(DirContextTracker.class);

    private static final Message TRACKING_CLOSE = DirContextTracker.MESSAGES.getMessage("TRACKING_CLOSE");

    private static final Message TRACKING_OPEN = DirContextTracker.MESSAGES.getMessage("TRACKING_OPEN");

    private static final Message TRACKING_SHUTDOWN = DirContextTracker.MESSAGES.getMessage("TRACKING_SHUTDOWN");

	/**
	 * This is read once at class load, so setting the property afterwards does not enable tracking
	 * for the one-argument getContext.
	 */
	private static boolean _tracking = SystemPropsTools.safeGetProperty("com.sybase.security.DirContextTracking") != null;

    private static AtomicInteger _active = new AtomicInteger(0);

    private static AtomicBoolean _shutdownRegistered = new AtomicBoolean(false);

    public static LdapContext getContext(LdapContext delegate)
    {
        return(getContext(delegate, _tracking));
    }

    public static LdapContext getContext(LdapContext delegate, boolean tracking)
    {
        if (tracking)
        {
            ProxyHandler handler = new ProxyHandler(delegate);
            // callers cast to the class ExtendedLdapContext, which no proxy can be: it reports its
            // own close to the handler
            if (delegate instanceof ExtendedLdapContext)
            {
                ((ExtendedLdapContext)delegate)._tracker = handler;
                return(delegate);
            }
            return((LdapContext)Proxy.newProxyInstance(DirContextTracker.class.getClassLoader(), new Class[]{LdapContext.class}, handler));
        }
        else
        {
            return(delegate);
        }
    }

    public static int getActiveCount()
    {
        return(_active.get());
    }

	static class ProxyHandler implements InvocationHandler
	{
		private final LdapContext _delegate;

		private final AtomicBoolean _closed = new AtomicBoolean(false);

        public ProxyHandler(LdapContext delegate)
		{
			_delegate = delegate;
            // Only the first handler ever created checks the shutdown-hook property. Because the
            // flag is already set afterwards, setting the property later has no effect.
            if (!_shutdownRegistered.get() && _shutdownRegistered.compareAndSet(false, true))
            {
                if (SystemPropsTools.safeGetProperty("com.sybase.security.DirContextTrackingShutdownHook") != null)
                {
                    Thread t = new Thread(new ShutdownRunner());
                    Runtime.getRuntime().addShutdownHook(t);
                }
            }
            // The count goes up when the proxy is made and down on the first close call only.
            LOG.info(TRACKING_OPEN.format(new Integer(_active.incrementAndGet())));
		}

		void closed()
		{
			if (_closed.compareAndSet(false, true))
			{
				LOG.info(TRACKING_CLOSE.format(new Integer(_active.decrementAndGet())));
			}
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// Only the method name is compared; the first call of any method named close
			// decrements the count, even if the delegate call then fails.
			if (method.getName().equals("close"))
			{
				closed();
			}
			try
			{
				return(method.invoke(_delegate, args));
			}
			catch (InvocationTargetException e)
			{
				// The delegate's own exception is rethrown so callers see it instead of the
				// reflection wrapper.
				throw(e.getTargetException());
			}
		}
	}

    static class ShutdownRunner implements Runnable
    {
        @Override
        public void run()
        {
            LOG.info(TRACKING_SHUTDOWN.format(new Integer(_active.get())));
        }
    }

}
