/*
 * Wraps java.util.Base64 for strings and streams. The stream forms read the whole input into
 * memory before converting it.
 */
package com.sybase.security.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Base64;

/**
 * Base64 helpers on java.util.Base64. Decoding skips line breaks and other white space.
 */
public class Base64Tools
{
    private Base64Tools()
    {
    }

    public static String encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decode(String data)
    {
        // White space is dropped first because the basic decoder rejects any character outside the
        // Base64 alphabet. This lets MIME text wrapped with CRLF decode the same as unwrapped
        // text.
        StringBuilder sb = new StringBuilder(data.length());
        for (int i = 0; i < data.length(); i++)
        {
            char c = data.charAt(i);
            if (!Character.isWhitespace(c))
            {
                sb.append(c);
            }
        }
        return Base64.getDecoder().decode(sb.toString());
    }

    public static void decode(Reader in, OutputStream out) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = in.read(buf)) > 0;)
        {
            sb.append(buf, 0, n);
        }
        try
        {
            out.write(decode(sb.toString()));
        }
        catch (IllegalArgumentException e)
        {
            // Malformed Base64 becomes an IOException, so callers handle it like a read failure.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @param lineBreaks whether to break the output into MIME lines of 76 characters
     */
    public static void encode(InputStream in, Writer out, boolean lineBreaks) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        // The MIME encoder puts CRLF after every 76 output characters, which is every 57 input
        // bytes, and none after the last line. The basic encoder emits one unbroken line.
        Base64.Encoder encoder = lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder();
        out.write(encoder.encodeToString(bytes.toByteArray()));
    }

    public static void encode(InputStream in, Writer out) throws IOException
    {
        encode(in, out, true);
    }
}
