package com.sybase.security.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Associative container back by HashMap that relies on timeout time to hold its
 * values. Entry access is based on a "least recently accessed" basis meaning no
 * matter how long an entry exists in the container if it is accessed frequently
 * it will not expire.
 */
public class ExpiringEntryMap<K, V> {

    private final Map<K, Value> _map;
    private int _timeout;
    private int _addCount = 0;
    private int _purgeThreshold;

    /**
     * Construct a ExpiringEntryMap instance.
     * 
     * @param timeoutInSeconds
     *            The number of seconds to hold a value after last access.
     */
    public ExpiringEntryMap(int timeoutInSeconds) {
        _map = new HashMap<K, Value>();
        setTimeout(timeoutInSeconds);
        _purgeThreshold = 1000;
    }

    /**
     * Set the timeout in seconds of the entries.
     */
    public void setTimeout(int timeoutInSeconds) {
        if (timeoutInSeconds <= 0) { // minimum timeout is 1 second
            throw new IllegalArgumentException();
        }
        // Stored in milliseconds; 30 seconds becomes 30000. Very large second values overflow int.
        _timeout = timeoutInSeconds * 1000;
    }

    /**
     * Set the number of put() actions before the internal map is
     * run through it's current entries to remove expired elements.
     */
    public void setPurgeThreshold(int threshold) {
        if (threshold <= 0) {
            throw new IllegalArgumentException();
        }
        _purgeThreshold = threshold;
        // Resetting the counter makes the next purge happen after exactly threshold puts.
        _addCount = 0;
    }

    /**
     * Inserts a new element into the map.
     * 
     * @param key
     *            The value's key.
     * @param value
     *            The value.
     */
    public void put(K key, V value) {
        // Replacing an existing key gives it a fresh expiry; replacements also count toward the
        // purge threshold.
        _map.put(key, new Value(value, System.currentTimeMillis() + _timeout));
        _addCount++;
        // Purging runs only from put, so a map that is only read keeps expired entries until they
        // are accessed or removed.
        if (_addCount % _purgeThreshold == 0) {
            _addCount = 0;
            purgeEntries(); // periodically run though and clean up
        }
    }

    /**
     * Return a value from the map.
     * <p>
     * Updates the value's entry to the current time.
     * 
     * @param key
     *            The value's key.
     * @return The value or null if it is not in the map or it has expired.
     */
    public V get(K key) {
        V retval = null;
        Value val = _map.get(key);
        if (val != null) {
            long currentTime = System.currentTimeMillis();
            // An entry whose expiry equals the current time still counts as live.
            if (val.expiration >= currentTime) { // not expired yet!
                // Reading slides the expiry forward, so an entry read at least once per timeout
                // period never expires.
                val.expiration = currentTime + _timeout; // update the access
                                                         // time
                retval = val.value;
            } else { // remove the entry from the map
                _map.remove(key);
            }
        }
        return retval;
    }

    /**
     * Test a key to see if it is in the map.
     * <p>
     * Updates the value's entry to the current time.
     * 
     * @param key
     *            The value's key.
     * @return Returns true if it was found and not expired, false otherwise.
     */
    public boolean containsKey(K key) {
        boolean retval = false;
        Value val = _map.get(key);
        if (val != null) {
            long currentTime = System.currentTimeMillis();
            if (val.expiration >= currentTime) { // not expired yet!
                val.expiration = currentTime + _timeout; // update the access
                                                         // time
                retval = true;
            } else { // remove the entry from the map
                _map.remove(key);
            }
        }
        return retval;
    }

    /**
     * Removes a key from the map.
     * 
     * @param key
     *            The key for the entry to remove.
     * @return Will return the value or null if it was not in the map or has
     *         expired.
     */
    public V remove(K key) {
        V retval = null;
        // The entry is removed whether or not it has expired; only the returned value depends on
        // expiry.
        Value val = _map.remove(key);
        if (val != null) { // entry exists
            long currentTime = System.currentTimeMillis();
            if (val.expiration >= currentTime) { // not expired yet!
                retval = val.value;
            } // we return null here even though the entry existed in the map
            // but was expired. We still delete it.
        }
        return retval;
    }

    /**
     * The number of entries in the map (including those that have expired and
     * not been accessed).
     * 
     * @return Returns the total number of elements in the set.
     */
    public int size() {
        // Expired entries not yet purged or accessed are still counted.
        return _map.size();
    }

    /**
     * Called when a put() is called adding an element to the map. It takes a
     * snapshot of the current time and sees what the current entry set is. If
     * it finds entries that have expired, they are removed. Note that the Value
     * Expiration attribute may be updated by get/containsKey calls, so we need to
     * use the iterator to safely walk the items.
     */
    private void purgeEntries() {
        // One timestamp is used for the whole pass, so entries expiring during the walk stay until
        // the next purge.
        long curtime = System.currentTimeMillis();
        Iterator<Map.Entry<K, Value>> it = _map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, Value> entry = it.next();
            if (entry.getValue().expiration < curtime) { // old!
                it.remove();
            }
        }
    }

    // The value/entry pair. The value entry is used to help mediate the
    // expiration time.
    private class Value {

        final V value;

        /**
         * Not final because get and containsKey move it forward. The class has no synchronization,
         * so callers sharing an instance across threads must lock it.
         */
        long expiration;

        Value(V val, long exp) {
            value = val;
            expiration = exp;
        }
    }

}
