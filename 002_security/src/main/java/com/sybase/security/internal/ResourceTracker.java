/*
 * Counts the live resources of one named kind in an atomic counter and logs the new count at INFO
 * on each createResource or destroyResource. When construction asks for it, the first
 * createResource also registers a JVM shutdown hook that logs how many are still open at exit.
 */
package com.sybase.security.internal;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceTracker
{
    private final static Logger LOG = Logger.getLogger(ResourceTracker.class.getName());
    private final static Messages MESSAGES = Messages.getInstance(ResourceTracker.class);

    final private AtomicInteger _activeResources = new AtomicInteger(0);
    final private boolean _shouldRegisterShutdown;
    final private AtomicBoolean _shutdownRegistered = new AtomicBoolean(false);
    final private String _resourceName;

    public ResourceTracker(String resourceName, boolean shouldRegisterShutdown)
    {
        _resourceName = resourceName;
        _shouldRegisterShutdown = shouldRegisterShutdown;
    }

    public void createResource()
    {
        // Once the hook is registered, the plain get skips the compare-and-set. The
        // compare-and-set lets only one of several racing threads register the hook.
        if ( _shouldRegisterShutdown  &&
                !_shutdownRegistered.get() &&
                _shutdownRegistered.compareAndSet(false, true))
        {
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    // Reads the counter when the JVM shuts down, not when the hook was created.
                    LOG.log(Level.INFO,
                        MESSAGES.format("TRACKING_SHUTDOWN", new Object[] {_resourceName, new Integer(_activeResources.get())}));
                }
            };

            Runtime.getRuntime().addShutdownHook(t);
        }

        LOG.log(Level.INFO,
            MESSAGES.format("TRACKING_OPEN", new Object[] {_resourceName, new Integer(_activeResources.incrementAndGet())}));
    }

    public void destroyResource()
    {
        LOG.log(Level.INFO,
            MESSAGES.format("TRACKING_DESTROY", new Object[] {_resourceName, new Integer(_activeResources.decrementAndGet())}));
    }
}
