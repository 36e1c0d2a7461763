/*
 * Turns strings, files and base URLs into URL or File objects, replacing each space with %20
 * before any string is parsed. Every input string passes through getFixedUpURL. Parse and encoding
 * failures are wrapped in ResolveException, so callers catch one checked type.
 */
package com.sybase.security.internal;

import com.sybase.security.SecException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

public class SafeURL
{
    public static class ResolveException extends SecException
    {
        public ResolveException(Exception e)
        {
            super(e);
        }
    }

    /*
     *  "Valid" URLs may still use the space character which is illegal in URLs.
     *  Every space is replaced by %20 before the string is parsed into a URL.
     */

    private static URL getFixedUpURL(String url)
    throws MalformedURLException
    {
        // Only spaces are changed; other characters, including existing % escapes, pass through
        // unchanged.
        url = url.replace(" ", "%20");
        return new URL(url);
    }

    private static String getSafeRelative(String relative)
    throws UnsupportedEncodingException
    {
        String retval = null;

        try
        {
            // A relative string that already parses as a URL, once its spaces are fixed, is used
            // as it is.
            retval = getFixedUpURL(relative).toString();
        }
        catch(MalformedURLException e)
        {
            // ignore, we'll encode it below
        }

        if (retval == null)
        {
            // Otherwise the whole string is form-encoded, which also escapes '/': "a b/c" becomes
            // "a+b%2Fc" and then "a%20b%2Fc". A literal '+' in the input is already escaped as
            // %2B, so the replace touches only spaces.
            retval = URLEncoder.encode(relative, "UTF-8");

            // URLEncoder encodes spaces as '+'; use %20 instead

            retval = retval.replace("+", "%20");
        }

        return retval;
    }

    // -----------------
    // Public Static API
    // -----------------

    public static URL resolve(File base, String relative)
    throws ResolveException
    {
        try
        {
            return resolve(base.getAbsoluteFile().toURL(), relative);
        }
        catch(MalformedURLException e)
        {
            throw new ResolveException(e);
        }
    }

    public static URL resolve(String url)
    throws ResolveException
    {
        try
        {
            return getFixedUpURL(url);
        }
        catch(MalformedURLException e)
        {
            throw new ResolveException(e);
        }
    }

    public static URL resolve(URL url, String relative)
    throws ResolveException
    {
        try
        {
            // Standard URL resolution applies. An absolute relative part replaces the base, and
            // against a base not ending in '/', the base's last path segment is replaced.
            return new URL(getFixedUpURL(url.toString()), getSafeRelative(relative));
        }
        catch(MalformedURLException e)
        {
            throw new ResolveException(e);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new ResolveException(e);
        }
    }

    public static File resolveAsFile(String url)
    throws ResolveException
    {
        try
        {
            // toURI fails on characters a URI forbids. File(URI) needs an absolute file: URI and
            // throws IllegalArgumentException otherwise.
            return new File(getFixedUpURL(url).toURI());
        }
        catch(MalformedURLException e)
        {
            throw new ResolveException(e);
        }
        catch(URISyntaxException e)
        {
            throw new ResolveException(e);
        }
    }

}
