/*
 * Subclass of SizeRollover whose rollover check answers yes on every call, whatever the file or
 * size; setup is left to the parent.
 */
package com.sybase.security.internal;

import com.sybase.security.SecException;

import java.io.File;
import java.util.Map;

public class AlwaysRollover extends SizeRollover {

    @Override
	public void init(Map<String, ?> configuration) throws SecException {
        super.init(configuration);
    }

    @Override
	public boolean shouldRollover(File log, long size) throws SecException {
        return true; // always force rollover
    }
}
