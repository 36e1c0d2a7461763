package com.sybase.security.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Map which supports a key prefix to group entries by context.
 * <p><b>Note</b> The Map implementation methods such as containsKey will ignore the prefix and should not be 
 * used with the assumption that keys have not changed. <b>Caveat Emptor</b></p>
 *
 */
public class PrefixMap<T> extends HashMap<String, T>
{
    private static final long serialVersionUID = 754987256544552100L;
    private static final Logger LOG = Logger.getLogger(PrefixMap.class.getName());
    
    private String _prefix;

    public PrefixMap(Map<String, ? extends T> defaults, String keyPrefix)
    {
        // Default entries are copied with their keys unchanged. The prefix applies only to later
        // prefixed calls.
        super(defaults);
        setPrefix(keyPrefix);
    }
    
    public PrefixMap(String keyPrefix)
    {
        super();
        setPrefix(keyPrefix);
    }
    
    public PrefixMap(Map<String, ? extends T> defaults)
    {
        this(defaults, null);
    }
    
    public PrefixMap()
    {
        this((String)null);
    }
    
    public void setPrefix(String prefix) {
        _prefix = prefix;
    }
    
    public String getPrefix() {
        return _prefix;
    }
    
    /**
     * Looks up prefix + key. With a null prefix, the key is used unchanged.
     */
    public T getPrefixProperty(String key) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer ("PrefixMap: prefix=" + getPrefix() 
                    + ", getPrefixProperty(" + key + ")");
        }
        return super.get(getPrefixedKey(key));
    }
    
    public T setPrefixProperty(String key, T value) {
        if (LOG.isLoggable(Level.FINER)) {
            // Keep the values of passwords and secrets out of the log
            if (key.matches(".*[Pp]assword.*") || key.matches(".*[sS]ecret.*")) {
                LOG.finer("PrefixMap: prefix=" + getPrefix() + ", setPrefixProperty(" + key + ", " + "*)");
            } else {
                LOG.finer("PrefixMap: prefix=" + getPrefix() + ", setPrefixProperty(" + key + ",  " + value + ")");
            }
        }
        return super.put(getPrefixedKey(key), value);
    }
    
    private String getPrefixedKey(String key)
    {
        String prefix = getPrefix();
        if (prefix == null) {
            return key;
        }
        return prefix + key;
    }
    
    /**
     * Returns a new PrefixMap containing all keys which begin with the provided prefix. The prefix
     * will not be included in the key of the property in the new map.
     * 
     * @param prefix the prefix
     * @return a PrefixMap containing all properties for the specified prefix
     */
    public PrefixMap<T> clonePrefix(String prefix)
    {
        // The copy has no prefix, so the stripped keys are read back unchanged by its prefixed
        // methods.
        PrefixMap<T> clone = new PrefixMap<T>();
        Set<Map.Entry<String, T>> entries = entrySet();

        for (Map.Entry<String, T> entry : entries) {
            String key = entry.getKey();
            
            // Matching uses the stored full keys and ignores this map's own prefix. A null prefix
            // throws NullPointerException.
            if (key.startsWith(prefix)) {
                clone.put(key.substring(prefix.length()), entry.getValue());
            }
        }
        return clone;
    }
}
