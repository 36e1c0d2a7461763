package com.sybase.security.internal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This class is an implementation of the Message localization facility.
 *
 * It uses an interface so the implementation can change.
 * 
 */
public class Messages
{
    private Class<?> _clazz;

    private boolean _init;

    private ResourceBundle[] _bundles;

    /**
     * Every call builds a new instance, so bundles are loaded again for each caller rather than
     * shared.
     */
    public static Messages getInstance(Class<?> clz)
    {
        return ( new Messages(clz) );
    }

    private Messages(Class<?> clz)
    {
        _clazz = clz;
    }

    /**
     * This returns an individual message object.
     *
     * @param id the identifier for the message.
     * @return the message object created for that message.
     */
    public Message getMessage(String id)
    {
        // Each call returns a fresh MessageImpl, so the parsed format is cached only for as long
        // as the caller keeps that Message.
        return ( new MessageImpl(id) );
    }

    /**
     * This is a utility method that will get the indicated message and format the string
     * to have the values specified.
     *
     * @param id the id of the message.
     * @param o The array of values to place into the format string.
     * @return the string to be returned
     */
    public String format(String id, Object o)
    {
        return ( getMessage(id).format(o) );
    }

    /**
     * This is a utility method that just returns the message statement when there are no
     * parameters.
     *
     * @param id the id of the message.
     * @return the string to be returned
     */
    public String format(String id)
    {
        return ( getMessage(id).format() );
    }

    /**
     * This does a lookup of the message string for the indicated identifier.
     * It will return null if not found.
     *
     * @param id the identifer for the message.
     * @return the String for the message.
     */
    private String lookupMessage(String id)
    {
        init();
        String msg = null;
        // The first bundle that holds the id wins. Bundles are ordered from the class itself
        // upward, so a subclass overrides its superclass and the package files.
        for (int i = 0; i < _bundles.length && msg == null; i++)
        {
            try
            {
                msg = _bundles[i].getString(id);
            }
            catch (MissingResourceException mre)
            {}
        }
        return ( msg );
    }

    /**
     * Bundles load lazily on the first lookup. Setting _init before loading means a failure
     * partway through is never retried.
     */
    private synchronized void init()
    {
        if (_init)
        {
            return;
        }
        _init = true;
        Set<String> packages = new HashSet<String>();
        ArrayList<ResourceBundle> bundleList = new ArrayList<ResourceBundle>();
        Class<?> currentClass = _clazz;
        // The walk goes up the superclass chain and stops before Object. At each level it tries
        // the class's own bundle first, then that package's bundle.
        while (currentClass != null && !currentClass.equals(Object.class))
        {
            try
            {
                ResourceBundle bundle;
                // A null loader means the bootstrap loader, so the one-argument lookup, which uses
                // the caller's loader, is used instead.
                if (currentClass.getClassLoader() == null)
                {
                    bundle = ResourceBundle.getBundle(currentClass.getName() + "Messages");
                }
                else
                {
                    bundle = ResourceBundle.getBundle(currentClass.getName() + "Messages",
                            Locale.getDefault(), currentClass.getClassLoader());
                }
                bundleList.add(bundle);
            }
            catch (MissingResourceException mre)
            {}
            try
            {
                String className = currentClass.getName().replace('.', '/');
                // A class in the default package has no '/', so substring(0, -1) throws
                // StringIndexOutOfBoundsException, which this catch does not handle.
                String packageName = className.substring(0, className.lastIndexOf("/"));
                // The set makes each package's PackageMessages load at most once, even when
                // several classes in the chain share a package.
                if (packages.add(packageName))
                {
                    ResourceBundle bundle;
                    if (currentClass.getClassLoader() == null)
                    {
                        bundle = ResourceBundle.getBundle(packageName + "/PackageMessages");
                    }
                    else
                    {
                        bundle = ResourceBundle.getBundle(packageName + "/PackageMessages",
                                Locale.getDefault(), currentClass.getClassLoader());
                    }
                    bundleList.add(bundle);
                }
            }
            catch (MissingResourceException mre)
            {}
            currentClass = currentClass.getSuperclass();
        }
        _bundles = bundleList.toArray(new ResourceBundle[0]);
    }

    private class MessageImpl implements Message
    {
        private final String _id;

        private boolean _impl_init;

        private MessageFormat _format;

        private MessageImpl(String id)
        {
            _id = id;
        }

        public synchronized String format(Object o)
        {
            // The message is looked up and parsed once per MessageImpl. A missing id stays missing
            // for the life of this object.
            if (!_impl_init)
            {
                _impl_init = true;
                String message = lookupMessage(_id);
                if (message != null)
                {
                    _format = new MessageFormat(message);
                }
            }
            String retval;
            if (_format == null)
            {
                String parms;
                // An Object[] is used as the argument list itself; any other value becomes a
                // single argument. A null argument makes toString throw when no format was found.
                if (o instanceof Object[])
                {
                    parms = Arrays.asList((Object[]) o).toString();
                }
                else
                {
                    parms = o.toString();
                }
                // An unknown id yields a marker string rather than an exception, for example
                // "!KEY![a, b]".
                retval = "!" + _id + "!" + parms;
            }
            else
            {
                if (o instanceof Object[])
                {
                    retval = _format.format(o);
                }
                else
                {
                    retval = _format.format(new Object[] { o });
                }
            }
            return ( retval );
        }

        public String format()
        {
            return ( format(new Object[0]) );
        }

        public String format(Object o1, Object o2)
        {
            return ( format(new Object[] { o1, o2 }) );
        }

    }
}
