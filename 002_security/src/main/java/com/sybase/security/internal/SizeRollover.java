package com.sybase.security.internal;

import com.sybase.security.SecException;
import com.sybase.security.provider.OptionMapHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * A simple roll over policy that works purely on file size. When a log file
 * reaches a given maximum size, it will be rolled over by using a naming
 * scheme of (.0, .1, .2 and so on). Files may optionally be compressed using
 * gzip once they reach a particular number. Files that have more than a
 * given number may be deleted. If more than a certain number of rolled
 * files would be needed, the rollover fails with an exception; this is to
 * prevent flooding the file system with log rotation activity.
 * 
 */
public class SizeRollover implements Rollover {
    private static final Messages MESSAGES = Messages.getInstance(SizeRollover.class);

    public static final String OPTION_MAXIMUM_LOG_SIZE = "logSize";

    public static final String OPTION_COMPRESSION_THRESHOLD = "compressionThreshold";

    public static final String OPTION_DELETION_THRESHOLD = "deleteThreshold";

    public static final String OPTION_ERROR_THRESHOLD = "errorThreshold";

    private long _maximumLogSize;

    private int _compressionThreshold;

    private int _deletionThreshold;

    private int _errorThreshold;

    /**
     * {@inheritDoc}
     */
    public void init(Map<String, ?> configuration) throws SecException {
        _maximumLogSize = OptionMapHelper.getLongOption(configuration, OPTION_MAXIMUM_LOG_SIZE, Long.MAX_VALUE);
        _compressionThreshold = OptionMapHelper.getIntOption(configuration, OPTION_COMPRESSION_THRESHOLD, Integer.MAX_VALUE);
        _deletionThreshold = OptionMapHelper.getIntOption(configuration, OPTION_DELETION_THRESHOLD, Integer.MAX_VALUE);
        _errorThreshold = OptionMapHelper.getIntOption(configuration, OPTION_ERROR_THRESHOLD, Integer.MAX_VALUE);
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldRollover(File log, long size) throws SecException {
        // Strictly greater than the limit; the default of Long.MAX_VALUE means rollover never
        // happens.
        return size > _maximumLogSize;
    }

    /**
     * {@inheritDoc}
     */
    public void rollover(File log) throws SecException {
        try {
            boolean success = false;
            ArrayList<File> working = new ArrayList<File>();
            for (int i = 1; i < _errorThreshold; i++) {
                File rolled = getFile(log, working, i);
                if (!rolled.exists()) {
                    for (int j = i - 1; j >= 0; j--) {
                        transitionFile(log, working, j);
                    }
                    success = true;
                    break;
                }
            }
            // Every slot from 1 up to errorThreshold-1 is already taken.
            if (!success) {
                throw new SecException(MESSAGES.format("ROLLOVER_EXCEED_ERROR_THRESHOLD", new Integer(_errorThreshold)));
            }

        } catch (IOException e) {
            throw new SecException(e);
        }

    }

    /**
     * Moves one file number to the next one, do to the rollover.
     * 
     * @param log
     *            log file we are rolling over
     * @param working
     *            existing set of numbered files
     * @param srcIndex
     *            number of file to roll over
     * @exception SecException
     *                if something goes wrong
     * @exception IOException
     *                if something goes wrong
     */
    private void transitionFile(final File log, final ArrayList<File> working, final int srcIndex)
            throws SecException, IOException {
        File src = getFile(log, working, srcIndex);
        File dest = getFile(log, working, srcIndex + 1);
        if (dest.exists()) {
            throw new IllegalStateException("during rollover, destination exists");
        }
        // Only this one step compresses; later moves rename files that already have the .gz name.
        if (srcIndex == _compressionThreshold - 1) {
            copyFile(src, dest, true);
            Files.delete(src.toPath());
        } else if (srcIndex >= _deletionThreshold - 1) {
            Files.delete(src.toPath());
        } else {
            Files.move(src.toPath(), dest.toPath());
        }
    }

    /**
     * Returns the numbered file, creating it if necessary
     * 
     * @param file
     *            log file
     * @param working
     *            array list of created files
     * @param index
     *            number of file to create
     * @throws SecException
     *             if something goes wrong
     */
    private File getFile(final File file, final ArrayList<File> working, final int index) throws SecException {
        // Also protects the transition into the last slot.
        if (index >= _errorThreshold) {
            throw new SecException(MESSAGES.format("ROLLOVER_EXCEED_ERROR_THRESHOLD", new Integer(_errorThreshold)));
        }
        // Lazily fills the cache up to index, so paths are computed once for each rollover.
        for (int i = working.size(); i < index + 1; i++) {
            if (i == 0) {
                working.add(file);
            } else if (i >= _compressionThreshold) {
                // The suffix is built from index rather than i, so it is right only when a single
                // entry is added per call. The rollover loop requests indices in increasing order,
                // so this holds there.
                working.add(new File(file.getPath() + "." + (index - 1) + ".gz"));
            } else {
                working.add(new File(file.getPath() + "." + (index - 1)));
            }
        }
        return working.get(index);
    }

    /**
     * Copies a file to another file. Note that this occurs with 4K buffered
     * I/O, preserves the modification time of the original file, and may
     * optionally compress the output stream.
     * 
     * @param src
     *            source file to copy
     * @param dest
     *            destination file to copy
     * @param compression
     *            if output is compressed using gzip
     * @throws IOException
     *             if something goes wrong
     */
    private static void copyFile(final File src, final File dest, final boolean compression) throws IOException {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(src));
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(dest));
            if (compression) {
                os = new GZIPOutputStream(os);
            }
            try {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
        // Set after both streams are closed, so the final write does not change the timestamp.
        dest.setLastModified(src.lastModified());
    }
}
