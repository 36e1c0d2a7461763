package com.sybase.security.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemPropsTools {
    private static final Logger LOG = Logger.getLogger(SystemPropsTools.class.getName());
    
	/**
	 * Replace all expressions  of the form ${name} in the supplied String with
	 * the name's corresponding system property value. If the specified property
	 * name does not have an associated system property value, then the expression
	 * is left unchanged.
	 * 
	 * @param oldValue The String to search for expressions to replace
	 *   with System property values.
	 *   
	 * @throws NullPointerException if the 'oldValue' argument is null.
	 */
	public static String expandSystemProperties(String oldValue) {
		// Each search resumes after the inserted value, so an expanded value that itself contains
		// ${...} is not expanded again.
		int startNdx = 0;
		while (true) {
			int ndx = oldValue.indexOf("${", startNdx);
			if (ndx == -1)
				break;
			
			// An unclosed ${ stops the expansion and the rest of the string is left as it is.
			// Example: "${a}/${b" becomes "X/${b" when a=X.
			int endNdx = oldValue.indexOf('}', ndx + 1);
			if (endNdx == -1)
				break;
			
			String sprop     = oldValue.substring(ndx + 2, endNdx);
			String sprop_val = safeGetProperty(sprop);
            // An unknown property is put back literally, and the search moves past it.
            if (sprop_val == null)
                sprop_val = "${" + sprop + "}";
			
			String newVal = oldValue.substring(0, ndx);
			newVal = newVal + sprop_val;
			startNdx = newVal.length();
			newVal = newVal + oldValue.substring(endNdx + 1);
			
			oldValue = newVal;
		}
		return oldValue;
	}

	public static String safeGetProperty(final String property, final String defaultValue) {
		try {
			return System.getProperty(property, defaultValue);
		}
		catch (SecurityException e) {
            LOG.log(Level.WARNING, e.getMessage(), e);

			return defaultValue;
		}
	}
	
	public static String safeGetProperty(final String property) {
		return safeGetProperty(property, null);
	}
	
	public static String getLineSeparator() {
		return safeGetProperty( "line.separator", "\n" );
	}
	
}
