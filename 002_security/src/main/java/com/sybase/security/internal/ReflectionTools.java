package com.sybase.security.internal;

import com.sybase.security.SecException;
import com.sybase.security.provider.ProviderInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Miscellaneous static tools to assist in reflection. */

public class ReflectionTools
{
    private final static Logger LOG = Logger.getLogger(ReflectionTools.class.getName());
    private final static Messages MESSAGES = Messages
    .getInstance(ReflectionTools.class);
    private final static Message CLASS_NO_IMPLEMENT = MESSAGES.getMessage("CLASS_NO_IMPLEMENT");
    private final static Message CLASS_NOT_FOUND = MESSAGES.getMessage("CLASS_NOT_FOUND");
    private final static Message NO_CONSTRUCTOR = MESSAGES.getMessage("NO_CONSTRUCTOR");

    /** Safely find the given class assignable to the given cast.
     *
     *  @param name the fully qualified name of the class to find
     *  @param cast the cast that must be satisfied by the class just found
     *  @return the class found
     *  @throws com.sybase.security.SecException thrown if the class cannot be found or found class insufficient
     */

    public static <E> Class<E> safeForName(String name, Class<E> cast)
    throws SecException
    {
        // Loaders tried in order; duplicates are retried except null, which means the bootstrap
        // loader and is tried once.
        final ClassLoader[] loaders =
        {
            cast.getClassLoader(),                   // the loader of the requested cast first
            ReflectionTools.class.getClassLoader(),  // default and back up
            Thread.currentThread().getContextClassLoader(),  // whatever the thread carries
            null                                     // and back to the bootstrap loader if not tried yet
        };

        SecException failure = null;
        ClassNotFoundException firstClassNotFound = null;

        boolean triedNull = false;

        for (int i=0; i<loaders.length; i++)
        {
            if (loaders[i] == null)
            {
                if (triedNull)
                    continue;

                triedNull = true;
            }

            try
            {
                LOG.fine("trying to load class " + name + " from loader " + loaders[i]);
                Class<?> clz = Class.forName(name, true, loaders[i]);
                if (!cast.isAssignableFrom(clz))
                {
                    LOG.fine("  found and not assignable");

                    // A class found but of the wrong type is recorded; later loaders are still
                    // tried, and the last mismatch wins over any not-found error.
                    failure = new SecException(
                        CLASS_NO_IMPLEMENT.format(clz.getName(), cast.getName()));
                }
                else
                {
                    LOG.fine("  found and assignable");
                    return (Class<E>) clz;
                }
            }
            catch(ClassNotFoundException e)
            {
                LOG.fine("  not found");

                if (firstClassNotFound == null)
                    firstClassNotFound = e;
            }
        }

        // Either throw the mismatch as-is or create an exception for the
        // lack of existence.  Throw if we have a mismatch, or the class was not
        // found.  Create the exception dynamically if we need to set the cause -- which
        // will be the first (cached) ClassNotFoundException).

        if (failure == null)
        {
            // firstClassNotFound cannot be null here
            if (firstClassNotFound != null)
                failure = new SecException(CLASS_NOT_FOUND.format(name), firstClassNotFound);
            else
                failure = new SecException(CLASS_NOT_FOUND.format(name));
        }

        throw failure;
    }

    /** Safely instantiate an instance of the given class.
     *
     *   @param className the name of the class to instantiate
     *   @param cast the cast that must be satisfied by the class just created
     *   @return it's an error to return a null, return must be valid instance
     *   @throws com.sybase.security.SecException thrown if any error occurs.
     */

    public static <E> E safeInstantiate(String className, Class<E> cast)
    throws SecException
    {
        try
        {
            Class<E> clz = safeForName(className, cast);
            // Requires a public no-argument constructor.
            Constructor<E> cons = clz.getConstructor();

            return cons.newInstance();
        }
        catch(IllegalAccessException e)
        {
            throw new SecException(e);
        }
        catch(InstantiationException e)
        {
            throw new SecException(e);
        }
        catch(NoSuchMethodException e)
        {
            throw new SecException(NO_CONSTRUCTOR.format(className));
        }
        catch(InvocationTargetException e)
        {
            // A SecException thrown by the constructor is passed up unwrapped.
            if (e.getTargetException() instanceof SecException)
                throw (SecException)e.getTargetException();

            throw new SecException(e.getTargetException());
        }
    }

    /** Instantiate an implementation of a security provider.
     *
     *  See {@link #safeInstantiate(String className, Class cast)}
     *
     *   @param className the name of the provider class to instantiate
     *   @param cast     the cast that must be satisfied by the provider just instantiated
     *   @throws com.sybase.security.SecException thrown if any error occurs.
     */

    public static <E> E instantiateProvider(String className, Class<E> cast)
    throws SecException
    {
        LOG.fine("Instantiating provider class: " + className);
        E o = safeInstantiate(className, cast);

        if (LOG.isLoggable(Level.FINE))
        {
            if (o instanceof ProviderInfo)
            {
                ProviderInfo provider = (ProviderInfo)o;
                LOG.fine("  Description=" + provider.getProviderDescription());
                LOG.fine("  Version=" + provider.getProviderVersion());
            }
            else
            {
                LOG.fine("  no provider info available");
            }
        }

        return o;
    }

    /** Set an unknown type property.
     *
     *   @param configuration the object on which to set the property
     *   @param property the name of the property to set
     *   @param value the String value to use to set the property
     *   @throws com.sybase.security.SecException thrown if any error occurs.
     */

    public static void setProperty(Object configuration, String property, String value)
    throws SecException
    {
        setProperty(configuration, property, (Object)value);
    }

    public static Method findSetPropertyMethod(Object configuration,
        String property, Object value) throws SecException
    {
        final Class<?> thisClass = configuration.getClass();

        // Find the unique method with an expected name and a matching argument type

        String methodName = "set" + Character.toUpperCase(property.charAt(0)) +
            property.substring(1);

        LOG.fine("searching for unique method '" + methodName + "'");

        Method foundMethod = null;

        try
        {
            // Exact match on the value's runtime class only; supertypes or primitives fall through
            // to the name scan.
            foundMethod = thisClass.getMethod(methodName, value.getClass());
        }
        catch(NoSuchMethodException e)
        {
            // method not found, but there might be another method that matches
        }

        if (foundMethod == null)
        {
            Method[] methods = thisClass.getMethods();

            nextMethod:
            for (int i=0; i<methods.length; i++)
            {
                int modifiers = methods[i].getModifiers();
                if (!Modifier.isPublic(modifiers))
                {
                    LOG.fine("skipping non-public method " + methods[i].getName());
                    continue nextMethod;
                }

                // Any public method with this name counts regardless of parameters; more than one
                // is an error.
                if (methods[i].getName().equals(methodName))
                {
                    if (foundMethod != null)
                    {
                        Object args[] = { thisClass.getName(), methodName, property };
                        throw new SecException(MESSAGES.format("MULTIPLE_MATCHING_METHODS", args));
                    }

                    foundMethod = methods[i];
                }
            }

            if (foundMethod == null)
            {
                Object args[] = { thisClass.getName(), methodName, property };
                throw new SecException(MESSAGES.format("NO_MATCHING_METHODS", args));
            }

            // The name-scan match must take exactly one argument.
            if (foundMethod.getParameterTypes().length != 1)
            {
                Object args[] = { thisClass.getName(), methodName, property };
                throw new SecException(MESSAGES.format("INVALID_MATCHED_METHOD", args));
            }
        }

        return foundMethod;
    }

    /** Set an unknown type property.
     *
     *   @param configuration the object on which to set the property
     *   @param property the name of the property to set
     *   @param value the value to use to set the property
     *   @throws com.sybase.security.SecException thrown if any error occurs.
     */

    public static void setProperty(Object configuration, String property, Object value)
    throws SecException
    {
        Method foundMethod = findSetPropertyMethod(configuration, property, value);

        final Class<?> thisClass = configuration.getClass();

        // Capture the argument value type and the method parameter types.

        Class<?> valueClass = value.getClass();
        Class<?> paramType  = foundMethod.getParameterTypes()[0];

        // Handle a simple case of a primitive argument

        if (paramType.isPrimitive())
        {
            // Primitive parameters are mapped to wrappers so the value can be matched or
            // constructed; char and byte are rejected.
            if (paramType == Boolean.TYPE)
                paramType = Boolean.class;
            else if (paramType == Short.TYPE)
                paramType = Short.class;
            else if (paramType == Integer.TYPE)
                paramType = Integer.class;
            else if (paramType == Long.TYPE)
                paramType = Long.class;
            else if (paramType == Float.TYPE)
                paramType = Float.class;
            else if (paramType == Double.TYPE)
                paramType = Double.class;
            else
            {
                // Not char or byte yet

                Object[] args = {thisClass.getName(), foundMethod.getName(), paramType.getName(), property};
                throw new SecException(MESSAGES.format("INVALID_PRIMITIVE", args));
            }
        }

        // At this point the param type must be a class.  We set it to
        // the appropriate cast type if the value is compatible, otherwise
        // we 'convert' the value by looking for a constructor taking the value's type.

        try
        {
            Object param;

            // Otherwise the value is converted via a constructor on the parameter type taking the
            // value's class, e.g. Integer(String) for "42".
            if (paramType.isAssignableFrom(valueClass))
                param = value;
            else
            {
                try
                {
                    // new up the appropriate cast object using a constructor taking the value

                    Constructor<?> constructor = paramType.getConstructor(valueClass);
                    param = constructor.newInstance(value);
                }
                catch(NoSuchMethodException e)
                {
                    Object[] args = {
                        thisClass.getName(),
                        foundMethod.getName(),
                        paramType.getName(),
                        property };

                    throw new SecException(MESSAGES.format("INVALID_METHOD_ARGUMENT_TYPE", args));
                }
                catch(InvocationTargetException e)
                {
                    // The value was refused by the conversion; the setter was never called.
                    throw new SecException(e.getCause());
                }
            }

            // Invoke the method with the arguments

            LOG.fine("invoking setter " + foundMethod + " with argument " + param);

            foundMethod.invoke(configuration, param);
        }
        catch(InvocationTargetException e)
        {
            // The setter's own exception is kept as the cause.
            throw new SecException(MESSAGES.format("SETTER_GENERATED_EXCEPTION"), e);
        }
        catch(SecException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new SecException(e);
        }
    }
}
