/*
 * Writes each audit event to a file as one formatted record through a rolling log writer that
 * rolls the file over by size. `init` reads the file name and encoding and builds a size rollover
 * from the same configuration. `setFormatter` must be called before `audit`, because the formatter
 * supplies the record text and the file header and footer. The writer is opened lazily on the
 * first `audit` call. It is handed this object as its `Rollover`, and this object delegates each
 * rollover decision to the size rollover. `validateConfiguration` checks the file setting and, as
 * a side effect, may create the file and its directories.
 */
package com.sybase.security.core;

import com.sybase.security.Decision;
import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.RollingLogWriter;
import com.sybase.security.internal.Rollover;
import com.sybase.security.internal.SizeRollover;
import com.sybase.security.provider.AuditDestination;
import com.sybase.security.provider.AuditFormatter;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.SecConfigurationValidatingProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A default implementation of the {@link AuditDestination} that writes
 * formatted audit records to a file, rolling the file over by size.
 * 
 * 	This can be configured by the following configuration properties:
 *  Name		Description		Type		Default Value
 *  • auditFile	The name of the audit log file
 *  			String		No Default
 *  • encoding	The encoding for logging
 *  			String		“UTF-8”
 *  Rollover options are read by the size based rollover.
 *
 */
public class FileAuditDestination implements AuditDestination, Rollover,
SecConfigurationValidatingProvider
{
	/**
	 * The Logger for this class
	 */
    private static final Logger LOG = Logger.getLogger(FileAuditDestination.class.getName());
    
	/**
	 * Localized messages.
	 */
    private static final Messages MESSAGES = Messages.getInstance(FileAuditDestination.class);

    public static final String OPTION_AUDIT_FILE = "auditFile";
    public static final String OPTION_ENCODING = "encoding";
    /**
     * These rollover option keys are not read in this class; the size rollover receives the full
     * configuration and handles them.
     */
    public static final String OPTION_MAXIMUM_LOG_SIZE = "logSize";
    public static final String OPTION_COMPRESSION_THRESHOLD = "compressionThreshold";
    public static final String OPTION_DELETION_THRESHOLD = "deleteThreshold";
    public static final String OPTION_ERROR_THRESHOLD = "errorThreshold";

	private AuditFormatter _formatter;
	
	private RollingLogWriter _logWriter;
	
	private Rollover _sizeRollover;
	
	private String _encoding;

	private String _auditFilename;

	public void setFormatter(AuditFormatter formatter)
	{
		_formatter = formatter;
	}

	public void init(Map<String, ?> configuration) throws SecException
	{
		_auditFilename = OptionMapHelper.getStringOption(configuration, OPTION_AUDIT_FILE, null);
		_encoding = OptionMapHelper.getStringOption(configuration, OPTION_ENCODING, "UTF-8");
		// The whole configuration map is passed on, so the rollover options stay in the same
		// option set as `auditFile`.
		_sizeRollover = new SizeRollover();
		_sizeRollover.init(configuration);
		
	}

	/* (non-Javadoc)
	 * @see com.sybase.security.provider.SecConfigurationValidatingProvider#validateConfiguration(java.util.Map)
	 */
	public List<ConfigurationProblem> validateConfiguration(
			Map<String, String> configuration)
			throws SecException
	{
		List <ConfigurationProblem> problemSet = new ArrayList<ConfigurationProblem>();
		String file = OptionMapHelper.getStringOption(configuration, OPTION_AUDIT_FILE, null);
		// A missing `auditFile` is not reported here. It surfaces later, when the first `audit`
		// call throws.
		if (file == null) {
			return problemSet;
		}
		// A value made only of whitespace is rejected. For example, `"  "` trims to empty and
		// gives an error.
		if (file.trim().isEmpty())
		{
			ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, OPTION_AUDIT_FILE,
					MESSAGES.format("FILEAUDIT_AUDITFILE_VALUE"));
			problemSet.add(cfgProblem);
			return problemSet;
		}
		try {
			File audit = new File(file).getAbsoluteFile();
	
			// Validation creates the missing parent directories and an empty audit file, so
			// validating a configuration changes the file system.
			if (!audit.exists()) {
				File parent = audit.getParentFile().getAbsoluteFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				audit.createNewFile();
	
			}
			
			// Writability is checked after any creation, so a file that was just created is tested
			// too.
			if (audit.canWrite()) {
				return problemSet;
			} else {
				ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, OPTION_AUDIT_FILE,
						MESSAGES.format("FILEAUDIT_WRITABLE_AUDITFILE"));
				problemSet.add(cfgProblem);
				return problemSet;
			}
		} catch (Exception e) {
			// Any exception, such as an `IOException` from `createNewFile`, is turned into an
			// error problem instead of being thrown.
			String msg = MESSAGES.format("AUDIT_ERROR_VALIDATING_CONFIG",
					new String[] {OPTION_AUDIT_FILE, e.getLocalizedMessage()});
			ConfigurationProblem cfgProblem = new ConfigurationProblem(
					ConfigurationProblem.Severity.ERROR, OPTION_AUDIT_FILE, msg);
			problemSet.add(cfgProblem);
			return problemSet;
		}
	}

	public void audit(String resourceClass,String resourceID, String action, 
	                  Map<String, Object> attributes, Decision decision) throws SecException
	{
		try
		{
			// The writer is created once, on the first audit, and is reused for every later
			// record.
			if(_logWriter == null)
			{
				if(_auditFilename == null)
					throw new SecException(MESSAGES.format("FILEAUDIT_AUDITFILE_CONFIG","auditFile"));
				
				// The header and footer come from the formatter, so a missing formatter fails here
				// with `NullPointerException`.
				_logWriter = 
					RollingLogWriter.getInstance(new File(_auditFilename),
					                             _encoding,_formatter.getHeader(),_formatter.getFooter());	
			}
			
			String record = 
				_formatter.format(resourceClass,
				                  resourceID,
				                  action,
				                  attributes, 
				                  decision);
			// Passing `this` lets the writer call back into `shouldRollover` and `rollover`, which
			// forward to the size rollover.
			_logWriter.writeRecord(record,this);
		}
		catch (IOException e)
		{
			   // I/O failures are logged as warnings and rethrown wrapped in a `SecException`.
			   LOG.log(Level.WARNING,e.getMessage(),e);
			   throw new SecException(e);
		}					
	}

	
	public boolean shouldRollover(File log, long size) throws SecException
	{
		// `init` must have run first, or `_sizeRollover` is null.
		return _sizeRollover.shouldRollover(log,size);
	}

	public void rollover(File log) throws SecException
	{
		_sizeRollover.rollover(log);
	}
}
