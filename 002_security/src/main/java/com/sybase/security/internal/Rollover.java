package com.sybase.security.internal;

import com.sybase.security.SecException;

import java.io.File;
import java.util.Map;

/** All disposition of audit log files which should
 *  occur will be determined by a Rollover interface.  This allows for timestamps, discretionary
 *  removal, etc.
 */

public interface Rollover
{
    /**
     * Use the properties to configure the roll over object
     *
     * @param properties the configuration for this roll over object
     * @throws SecException
     */
    void init(Map<String,?> properties) throws SecException;

    /** Determine whether the given log file should be rolled.
     *
     *  @param file the log file, which may or may not exist
     *  @param currentLength the current length of that log file
     *  @throws com.sybase.security.SecException implementation specific
     */
    boolean shouldRollover(File file, long currentLength) throws SecException;

    /** Roll the data (or cause rollover.)
     *
     *  @param file the log file, which may or may not exist
     *  @throws com.sybase.security.SecException implementation specific.
     */

    void rollover(File file) throws SecException;
}
