package com.sybase.security.provider;

import com.sybase.security.SecException;
import com.sybase.security.internal.ReflectionTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Reads bootstrap properties and hands each one to the matching setter of a
 * target object: a property <code>name=value</code> calls
 * <code>setName(value)</code>.
 */
public class Bootstrap {

    /**
     * The file of the last {@link #bootstrap(File)}, or <code>null</code>.
     */
    protected File _bootstrapBaseFile;

    /**
     * The URL of the last {@link #bootstrap(URL)}, or <code>null</code>.
     */
    protected URL _bootstrapBaseURL;

    /**
     * Every bootstrap property becomes a setter call on this object.
     */
    private final Object _target;

    /**
     * @param target the object whose setters the bootstrap properties call;
     *               <code>null</code> means this instance itself
     */
    public Bootstrap(Object target) {
        // With no target, a subclass of Bootstrap receives the properties through its own setters.
        _target = (target == null) ? this : target;
    }

    public void bootstrap(InputStream is) throws IOException, SecException {
        Properties props = new Properties();
        // Properties.load on a byte stream reads ISO 8859-1, so other characters need escapes in
        // the file.
        props.load(is);
        bootstrap(props);
    }

    public void bootstrap(File f) throws IOException, SecException {
        // Stored before the properties are applied, so setters called during the load can already
        // read it.
        _bootstrapBaseFile = f;
        InputStream is = new BufferedInputStream(new FileInputStream(f));
        try {
            bootstrap(is);
        } finally {
            // The stream is closed even when a setter fails.
            is.close();
        }
    }

    public void bootstrap(URL url) throws IOException, SecException {
        // Stored before the properties are applied, so setters called during the load can already
        // read it.
        _bootstrapBaseURL = url;
        InputStream is = new BufferedInputStream(url.openStream());
        try {
            bootstrap(is);
        } finally {
            is.close();
        }
    }

    /**
     * Applies every property; the first that fails is thrown after the others are set.
     */
    public void bootstrap(Properties props) throws SecException {
        // One bad property does not stop the rest; later failures after the first are dropped.
        SecException failure = null;
        // Properties gives no fixed name order, so setters must not depend on being called in any
        // sequence.
        for (String name : props.stringPropertyNames()) {
            try {
                setBootstrapProperty(name, props.getProperty(name));
            } catch (SecException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Calls the target's setter for the property.
     *
     * @throws SecException if the target has no usable setter for the name
     */
    protected void setBootstrapProperty(String name, String value) throws SecException {
        ReflectionTools.setProperty(_target, name, value);
    }
}
