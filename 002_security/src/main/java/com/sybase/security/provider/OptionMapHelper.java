package com.sybase.security.provider;

import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that read typed values from string-valued option maps. Bad values fall back to
 * the supplied default.
 */
public class OptionMapHelper {
    
    
    private static final Logger LOG = Logger.getLogger(OptionMapHelper.class.getName());
    private static final Messages MESSAGES = Messages.getInstance(OptionMapHelper.class);
    private static final Message CFG_INVALID_INTOPTION_VALUE  = MESSAGES.getMessage("CFG_INVALID_INTOPTION_VALUE");
    private static final Message CFG_INVALID_LONGOPTION_VALUE  = MESSAGES.getMessage("CFG_INVALID_LONGOPTION_VALUE");
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"; //ISO8601
    
    
    /**
     * Retrieve a multi-valued String option from an options map. If the key has
     * no value then defaultOption is returned,
     * otherwise key is mapped to a string value containing sub-strings separated
     * by delimiter. Each non-empty trimmed substring is then matched to an array entry. The order of
     * the array is determined by the order encountered working left-to-right. 
     * 
     * @param options the options map
     * @param key the key of the option in the options map
     * @param defaultOption options array returned by default
     * @param delimiter the delimiter
     * 
     * @return array of options or defaultOption
     */
    public static String[] getMultiValuedStringOption(Map<String, ?> options, String key,
        String[] defaultOption, char delimiter) {
        
        // Values must be Strings. Any other type fails the cast with ClassCastException.
        String value = (String)options.get(key);
        String[] retval;
        if (value == null) {
            retval = defaultOption;
        } else {
            ArrayList<String> values = new ArrayList<String>();
            // Consecutive delimiters and whitespace-only pieces produce no entries. A present but
            // empty value gives an empty array, not the default.
            StringTokenizer tokens = new StringTokenizer(value, "" + delimiter);
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken().trim();
                if (token.length() > 0) {
                    values.add(token);
                }
            }
            retval = values.toArray(new String[0]);
        }
        return retval;
    }
    
    /**
     * Retrieve a String option from the options map or return defaultOption.
     * 
     * @return the String value for the option key passed in
     */
    public static String getStringOption(Map<String, ?> options, String key, String defaultOption) {
    
        String retval = (String)options.get(key);
        if (retval == null) {
            retval = defaultOption;
        }
        return retval;
    }
    
    public static int getIntOption(Map<String, ?> props, String key, int dflt) {
        // The default goes through the same parse as the value. A value that does not parse is
        // logged and the default is returned.
        String value = getStringOption(props, key, Integer.toString(dflt));
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            LOG.log(Level.WARNING, CFG_INVALID_INTOPTION_VALUE.format(key, value));
        }
        return dflt;
    }
    
    public static long getLongOption(Map<String, ?> props, String key, long dflt) {
        String value = getStringOption(props, key, Long.toString(dflt));
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            LOG.log(Level.WARNING, CFG_INVALID_LONGOPTION_VALUE.format(key, value));
        }
        return dflt;
    }
    
    public static boolean getBooleanOption(Map<String, ?> props, String key, boolean dflt) {
        String value = getStringOption(props, key, new Boolean(dflt).toString());
        // Any value other than "true" (any case) reads as false, even when the default is true.
        return Boolean.valueOf(value).booleanValue();
    }
    
    public static Date getDateOption(Map<String, ?> props, String key, Date date) {
        Date retval = null;
        String value = getStringOption(props, key, null);
        if (value != null) {
            try {
                // A new formatter is made on each call, because SimpleDateFormat is not
                // thread-safe. Values are read as UTC in the yyyy-MM-dd'T'HH:mm:ss'Z' form.
                DateFormat df =  new SimpleDateFormat(DEFAULT_DATE_FORMAT);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                retval = df.parse(value);
            } catch (ParseException e) {
                // An unparseable value is logged, and the supplied date is returned instead.
                LOG.log(Level.WARNING, e.getMessage(), e);
            }
        }
        if (retval == null) {
            retval = date;
        }
        LOG.log(Level.FINE, "key=" + key + ",  date=" + retval);
        return retval;
    }
    
    /**
     * @deprecated 
     * Type safe version exists.
     */
    @Deprecated
    public static String getStringOption(Map<String, ?> options, Object key, String defaultOption) {
        return (getStringOption(options, (String)key, defaultOption));
    }
    
    /**
     * @deprecated
     * Type safe version exists.
     */
    @Deprecated
    public static String[] getMultiValuedStringOption(Map<String, ?> options, Object key,
        String[] defaultOption, char delimiter) {
        return getMultiValuedStringOption(options, (String)key, defaultOption, delimiter);
    }
}
