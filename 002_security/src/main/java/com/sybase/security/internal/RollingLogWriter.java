package com.sybase.security.internal;

import com.sybase.security.SecException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Handle writing data to an output stream in such a way
 *  that the log can be rolled when desired.
 *
 *  Instances of this class are looked up by canonical output
 *  path, so it is safe for protocols to have multiple
 *  instances of auditing and not worry about multiple
 *  files getting open.
 *
 *  The rollover strategy is a replaceable component but
 *  must return true or false as to whether rollover should
 *  occur before writing a record.  When rolling over it
 *  must cause the log file not to exist.
 */

public class RollingLogWriter
{
    private final static Logger LOG = Logger.getLogger(RollingLogWriter.class.getName());
    private final static Messages MESSAGES = Messages.getInstance(RollingLogWriter.class);

    private final static Object _staticLock = new Object();

    /**
     * Keys held weakly, values as WeakReference to the same object, so an entry does not keep its
     * writer alive; a collected writer is recreated on the next lookup.
     */
    private final static Map<RollingLogWriter, WeakReference<RollingLogWriter>> _logHolders =
            new WeakHashMap<RollingLogWriter, WeakReference<RollingLogWriter>>();

    public static RollingLogWriter getInstance(
        File file, String encoding, String header, String footer)
    throws IOException
    {
        synchronized(_staticLock)
        {
            // Canonical path makes different spellings of one file share a writer.
            File canonicalFile = file.getCanonicalFile();

            // Key-only probe; equality and hash use just the file.
            RollingLogWriter finder = new RollingLogWriter(canonicalFile);
            WeakReference<RollingLogWriter> ref = _logHolders.get(finder);

            RollingLogWriter retval = null;

            if (ref != null)
            {
                retval = ref.get();

                if (retval == null)
                    LOG.log(Level.FINE, "Existing log holder ref was null,  considering as if record was not found");
            }
            else
            {
                LOG.fine("No existing log holders");
            }

            if (retval == null)
            {
                LOG.fine("Creating new log holder");
                retval = new RollingLogWriter(canonicalFile, encoding, header, footer);
                _logHolders.put(retval, new WeakReference<RollingLogWriter>(retval));
            }

            return retval;
        }
    }

    /** Create a new instance to handle writing entries
     *  to the given file, using the given character encoding,
     *  header and footer.
     *
     *  The output file must be an absolute path.
     *
     *  @throws java.io.IOException if initialization fails
     */

    private RollingLogWriter(File outputFile, String encoding, String header, String footer)
    throws IOException
    {
        _outputFile = outputFile;
        _encoding = encoding;
        _header = header;
        _footer = footer;
        // Footer bytes reserved in the rollover check, counted as chars plus line separator, not
        // encoded bytes.
        _footerLength = footer != null ? (footer.length() + EOL_LENGTH) : 0;

        LOG.fine("Creating audit holder for " + outputFile);

        if (outputFile.length() > 0)
        {
            // Appends to an existing non-empty file, with the length seeded from the file size and
            // no new header; an empty or missing file is started with the header.
            _tracker = new TrackingOutputStream(
                new BufferedOutputStream(
                    new FileOutputStream(outputFile, true)), outputFile.length());

            _writer = new OutputStreamWriter(_tracker, encoding);
        }
        else
        {
            openNewWriter();
        }
    }

    private RollingLogWriter(File file)
    {
        _writer = null;
        _tracker = null;
        _outputFile = file;
        _encoding = null;
        _footer = null;
        _header = null;
        _footerLength = 0;
    }

    /** Write a record to the log file.
     */

    synchronized public void writeRecord(String record, Rollover rollover)
    throws IOException, SecException
    {
        // Rollover is tested with the footer included, so the footer is written before the file
        // passes the limit.
        if ((_writer == null) || (rollover.shouldRollover(_outputFile, (_tracker.getLength() + _footerLength))))
        {
            if (_writer != null)
            {
                if (_footer != null)
                {
                    _writer.write(_footer);
                    _writer.write(EOL);
                }

                _writer.close();
                _writer = null;
                _tracker = null;
            }

            // The Rollover must leave no file at this path, or writing stops with an error.
            rollover.rollover(_outputFile);

            if (_outputFile.exists())
            {
                throw new SecException(MESSAGES.format("ROLLOVER_OUTPUT_EXISTS", _outputFile));
            }

            openNewWriter();
        }


        _writer.write(record);
        _writer.write(EOL);
        // Flushed per record so the tracked length and file contents stay in step.
        _writer.flush();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof RollingLogWriter)
        {
            RollingLogWriter holder = (RollingLogWriter)o;

            return holder._outputFile.equals(_outputFile);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return _outputFile.hashCode();
    }

    // ========================================================================
    // Private Methods
    // ========================================================================

    private void openNewWriter()
    throws IOException
    {
        // this state should never happen

        if (_writer != null)
            throw new IllegalStateException("writer should be null");

        // Truncates any file at this path; callers ensure it does not exist or is meant to be
        // replaced.
        _tracker = new TrackingOutputStream(
                new BufferedOutputStream(
                    new FileOutputStream(_outputFile)));

        _writer = new OutputStreamWriter(_tracker, _encoding);

        // Write the header if it exists
        if (_header != null)
        {
            _writer.write(_header);
            _writer.write(EOL);
        }
    }

    // ========================================================================
    // Instance Variables
    // ========================================================================

    final private File _outputFile;
    final private String _encoding;
    final private String _header;
    final private String _footer;
    final private int _footerLength;

    private Writer _writer;
    private TrackingOutputStream _tracker;

    final private static String EOL = SystemPropsTools.getLineSeparator();
    final private static int EOL_LENGTH = EOL.length();

    // ========================================================================
    // Inner classes
    // ========================================================================

    static class TrackingOutputStream extends FilterOutputStream
    {
        private long _length;

        public TrackingOutputStream(OutputStream os, long initialLength)
        {
            super(os);
            _length = initialLength;
        }

        public TrackingOutputStream(OutputStream os)
        {
            this(os, 0);
        }

        public long getLength()
        {
            return _length;
        }

        @Override
        public void write(byte[]b, int off, int len)
        throws IOException
        {
            // Counts bytes written after encoding, not characters.
            _length += len;
            out.write(b, off, len);
        }

        @Override
        public void write(byte[]b)
        throws IOException
        {
            _length += b.length;
            out.write(b);
        }

        @Override
        public void write(int b)
        throws IOException
        {
            _length ++;
            out.write(b);
        }
    }
}
