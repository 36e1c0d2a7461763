/*
 * Builds string IDs from three parts: an optional caller prefix, a host part computed once when
 * the class loads, and a fresh java.rmi.server.UID with its ':' and '-' characters removed. A UID
 * is unique only on the host that made it, which is why the host part is added. Each thread reuses
 * its own buffers, so calls need no locking.
 */
package com.sybase.security.internal;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.rmi.server.UID;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Static methods to generate unique IDs.
 */

public class GUIDTools
{
    private final static Logger LOG = Logger.getLogger(GUIDTools.class.getName());

    // Identifies this host: the letters and digits of the Base64 form of
    // the local IP address.

    private final static String UNIQUE_HOST_GUID;

    /**
     * Keeps only the letters and digits of the encoded address, so any punctuation in the encoded
     * text is left out of the host part.
     */
    static
    {
        String temp;
        try
        {
            StringWriter sw = new StringWriter();
            StringBuffer buffer = new StringBuffer();
            Base64Tools.encode(new ByteArrayInputStream(InetAddress.getLocalHost().getAddress()), sw);
            char[] chars = sw.toString().toCharArray();
            for (int i=0; i<chars.length; i++)
            {
                if (Character.isLetterOrDigit(chars[i]))
                    buffer.append(chars[i]);
            }
            temp = buffer.toString();
        }
        catch(Exception e)
        {
            LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
            // On any failure, such as the local host not resolving, the error is logged and this
            // fixed marker becomes the host part of every ID made in this JVM.
            temp = "guid:error:";
        }

        UNIQUE_HOST_GUID = temp;
    }

    private final static ThreadLocal<Holder> _buffers = new ThreadLocalHolder();

    /** Generate a GUID-like string.
     *
     *  Note that depending on various factors, this string may
     *  or may not qualify as a true GUID.
     */

    public static String generateGUID(String prefix)
    {
        Holder h = _buffers.get();

        // Clears the text left by this thread's previous call. The buffer is reused, so the result
        // must be taken by toString before the next call.
        h.buffer.setLength(0);

        if (prefix != null)
            h.buffer.append(prefix);

        h.buffer.append(UNIQUE_HOST_GUID);

        char[] cb = h.cbuffer;
        String temp = new UID().toString();
        final int length = temp.length();
        // The UID text must fit in the 200-char per-thread array, or getChars throws.
        temp.getChars(0, length, cb, 0);
        for (int i=0; i<length; i++)
        {
            if (cb[i] != ':' &&  cb[i] != '-')
                h.buffer.append(cb[i]);
        }

        return h.buffer.toString();
    }

    private static class ThreadLocalHolder extends ThreadLocal<Holder>
    {
        @Override
        protected Holder initialValue()
        {
            return new Holder();
        }
    }

    private static class Holder
    {
        final StringBuffer buffer = new StringBuffer();
        final char[] cbuffer = new char[200];
    }
}
