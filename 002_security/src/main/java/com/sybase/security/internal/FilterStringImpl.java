package com.sybase.security.internal;

import com.sybase.security.Decision;
import com.sybase.security.SecException;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Class which parses filter strings and matches resource class, action and
 * decision values against them.
 */
public class FilterStringImpl {
    private static final Logger LOG = Logger.getLogger(FilterStringImpl.class
            .getName());
    private static final Messages MESSAGES = Messages
            .getInstance(FilterStringImpl.class);

    // keywords allowed in the filter string.
    private static final String KEY_DECISION = "decision";
    private static final String KEY_ACTION = "action";
    private static final String KEY_RESOURCECLASS = "resourceclass";
    
    // Keywords used internally to mark various states in the parsing algorithm.
    private static final int STATE_WAITING_FOR_PAIRSTART = 1;
    private static final int STATE_WAITING_FOR_KEYSTART = 2;
    private static final int STATE_IN_KEY = 3;
    private static final int STATE_WAITING_FOR_VALUESTART = 4;
    private static final int STATE_IN_VALUE = 5;
    
    // Set of allowed keys in the filter string
    private static final Set<String> _acceptableKeys;
    static {
        Set<String> acceptableKeys = new HashSet<String>();
        acceptableKeys.add(KEY_RESOURCECLASS);
        acceptableKeys.add(KEY_ACTION);
        acceptableKeys.add(KEY_DECISION);
        _acceptableKeys = Collections.unmodifiableSet(acceptableKeys);
    }

    // true if the string is case sensitive
    private final boolean _caseSensitive;
    // each filter element is represented by an internal class
    private final Set<ExpressionElement> _regularExpressionElements = new HashSet<ExpressionElement>();
    // this holds a record of match found
    private final Map<MatchedElement,Boolean> _matchedElements;

    /**
     * FilterStringImpl constructor.
     * @param filterString The string to parse.
     * @param caseSensitive Is the filter case sensitive or not.
     * @param elementCacheSize The number of cache elements for matching.
     * @throws FilterException
     */
    public FilterStringImpl(String filterString, boolean caseSensitive,
            int elementCacheSize) throws FilterException {
        _caseSensitive = caseSensitive;
        // The cache is wrapped in synchronizedMap because matches may be called from several
        // threads.
        _matchedElements = Collections
                .synchronizedMap(new LRUCache<MatchedElement,Boolean>(elementCacheSize));
        int state = STATE_WAITING_FOR_PAIRSTART;
        // used when a pairs are encountered, basically holds the value
        // when it is not whitespace.
        ArrayList<String> workingKeys = new ArrayList<String>();
        ArrayList<String> workingValues = new ArrayList<String>();
        int position = 0;
        StringBuffer working = new StringBuffer();

        // Simple state machine for parsing the string
        StringCharacterIterator it = new StringCharacterIterator(filterString);
        // position counts characters from zero, and FilterException reports it plus one. Example:
        // "(action=a)x" fails at position 11.
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            switch (state) {
            case STATE_WAITING_FOR_PAIRSTART:
                if (c == '(') { // pair is starting
                    state = STATE_WAITING_FOR_KEYSTART;
                } else if (!Character.isWhitespace(c)) {
                    throw new FilterException(c, position);
                }
                break;
            case STATE_WAITING_FOR_KEYSTART:
                if (!Character.isWhitespace(c)) { // skip white space
                    // A key may not start with a delimiter; whitespace inside a key is kept, and
                    // only the ends are trimmed at '='.
                    if ("(),=".indexOf(c) != -1) { // these symbols are illegal
                        throw new FilterException(c, position);
                    }
                    working.setLength(0);
                    working.append(c);
                    state = STATE_IN_KEY;
                }
                
                break;
            case STATE_IN_KEY:
                if (c == '=') { // key is finished
                    String key = working.toString().trim();
                    workingKeys.add(key);
                    state = STATE_WAITING_FOR_VALUESTART;
                } else if ("(),".indexOf(c) != -1) { // these symbols are
                                                        // illegal
                    throw new FilterException(c, position);
                } else {
                    working.append(c);
                }
                break;
            case STATE_WAITING_FOR_VALUESTART:
                if (!Character.isWhitespace(c)) {
                    if ("(),=".indexOf(c) != -1) {
                        throw new FilterException(c, position);
                    }
                    working.setLength(0);
                    working.append(c);
                    state = STATE_IN_VALUE;
                }
                break;
            case STATE_IN_VALUE:
                // A comma ends one value and starts another key inside the same parenthesized
                // element; ')' closes the element.
                if ((c == ')') || (c == ',')) { // value is terminated
                    String val = working.toString().trim();
                    workingValues.add(val);
                    if (c == ')') { // end of the pair. 
                        // Keys not given in an element default to "*", which matches anything, so
                        // "()" is rejected but "(action=read)" matches every resource and
                        // decision.
                        String resourceClassValue = "*";
                        String actionValue = "*";
                        String decisionValue = "*";
                        HashSet<String> usedKeys = new HashSet<String>();
                        int i = 0;

                        // extract the key/value pairs of the element
                        for (Iterator<String> keyIterator = workingKeys.iterator(); keyIterator
                                .hasNext();) {
                            // Keys are compared without case, so "Action" and "ACTION" count as
                            // the same key and as a duplicate of each other.
                            String key = keyIterator.next().toLowerCase();
                            String value = workingValues.get(i);
                            // check for duplicate keys.
                            if (usedKeys.contains(key)) {
                                throw new FilterException(MESSAGES.format(
                                        "FILTER_DUPLICATE_KEY", new Object[] { key }));
                            }
                            usedKeys.add(key);
                            // Check for allowable keys. 
                            if (!_acceptableKeys.contains(key)) {
                                throw new FilterException(MESSAGES.format(
                                        "FILTER_DISALLOWED_KEY", new Object[] { key }));
                            }
                            // Extract each key.
                            if (key.equals(KEY_DECISION)) {
                                // A decision value is lowercased and must name a Decision constant
                                // unless it is "*"; any other wildcard form such as "al*" is
                                // rejected here.
                                decisionValue = value.toLowerCase();
                                if (!decisionValue.equals("*")) {
                                    try {
                                        Decision.valueOf(decisionValue);
                                    } catch (IllegalArgumentException e) {
                                        throw new FilterException(MESSAGES.format(
                                                "FILTER_INVALID_COMBINATION", new Object[] {
                                                        key, value }));
                                    }
                                }
                            } else if (key.equals(KEY_RESOURCECLASS)) {
                                resourceClassValue = value;
                            } else if (key.equals(KEY_ACTION)) {
                                actionValue = value;
                            }
                            i++;
                        }
                        // Elements go into a set, so identical elements collapse, and the order in
                        // which elements are checked is not the order in the string.
                        _regularExpressionElements.add(new ExpressionElement(
                                resourceClassValue, actionValue, decisionValue,
                                caseSensitive));
                        workingValues.clear();
                        workingKeys.clear();
                        state = STATE_WAITING_FOR_PAIRSTART;
                    } else { // multiple key/value pairs for an element
                        state = STATE_WAITING_FOR_KEYSTART;
                    }
                } else if ((c == '=') || (c == '(')) { // these symbols are illegal
                    throw new FilterException(c, position);
                } else { // valid value characters
                    working.append(c);
                }
                break;
            default: // do nothing for invalid state
            }
            position++;
        }
        // Ending inside an element, even after complete pairs, is an error; an empty or
        // whitespace-only string parses to no elements and then never matches.
        if (state != STATE_WAITING_FOR_PAIRSTART) {
            // EOF in a key/value pair
            throw new FilterException(MESSAGES.format("FILTER_UNEXPECTED_EOS"));
        }
    }

    /**
     * True if this filter is case sensitive.
     * @return If the constructor was specified using a case sensitive 
     * parameter.
     */
    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    /**
     * Compare the supplied values to see if they match this object.
     * @param resourceClass The resource class string to compare.
     * @param decision The decision to compare.
     * @param action The action to compare.
     * @return True when the any of the sets in this resource string matches
     * the supplied parameters.
     */
    public boolean matches(String resourceClass, String action, Decision decision) {

        boolean retval = false;
        MatchedElement specificMatch = new MatchedElement(resourceClass,
                action, decision);
        // Both hits and misses are cached, so repeated queries skip the regex checks; the cache
        // size bounds how many results are kept.
        Boolean matched = _matchedElements.get(specificMatch);
        if (matched == null) {
            LOG.fine("no cache hit");
            // we have never encountered these match parameters. 
            // Check each filter element to see if we get a match.  If we find
            // one element that matches, we shortcut.
            for (Iterator<ExpressionElement> it = _regularExpressionElements
                    .iterator(); it.hasNext();) {
                ExpressionElement elem = it.next();
                if (elem.matches(resourceClass, action, decision)) {
                    LOG.fine("element matches");
                    retval = true;
                    break;

                }
            }
            // Store the results of the matching
            matched = retval;
            // Two threads missing at once may both compute and store the same result, which is
            // harmless because the result is deterministic.
            _matchedElements.put(specificMatch, matched);
        } else {
            LOG.fine("cached match");
        }
        return matched;
    }

    /**
     * Exception class used by the FilterString.
     */
    public static class FilterException extends SecException {
        /**
         * FilterException constructor used during tokenization.
         * @param c The offending character.
         * @param position The offending position.
         */
        public FilterException(char c, int position) {
            super(MESSAGES.format("FILTER_ILLEGAL_CHAR", new Object[] { new Character(c),
                    new Integer(position + 1) }));
        }

        /**
         * FilterException, non specific instance.
         * @param reason The reason the exception was thrown.
         */
        public FilterException(String reason) {
            super(reason);
        }
    }

    // Class holds the elements of a match filter element. 
    // Each of the fields are converted to a pattern that can be used to 
    // test against the parameters of the matches() method.
    private static class ExpressionElement {
        private final Pattern _resourcePattern;
        private final Pattern _actionPattern;
        private final Pattern _decisionPattern;

        /**
         * Constructs the Expression element instance.
         * @param resourcePattern  resource string to be converted into a pattern.
         * @param actionPattern The action string to be converted into a pattern.
         * @param decisionPattern The decision string to be converted into a pattern.
         * @param caseSensitive If the strings are considered case sensitive 
         * when testing for matches.
         */
        ExpressionElement(String resourcePattern, String actionPattern,
                String decisionPattern, boolean caseSensitive) {
            _resourcePattern = buildPattern(caseSensitive, resourcePattern);
            _actionPattern = buildPattern(caseSensitive, actionPattern);
            _decisionPattern = buildPattern(caseSensitive, decisionPattern);
        }

        /**
         * Compare an expression element to see if it is a match.
         * @param resource The resoruce string to match
         * @param action The action string to match
         * @param decision The decision to match
         * @return True if all the supplied parameters match the pattern for 
         * this expression element.
         */
        public boolean matches(String resource, String action, Decision decision) {
            return (matches(_resourcePattern, resource)
                    && matches(_actionPattern, action) && matches(
                    _decisionPattern, decision));
        }

        // Method compares an decision to see if it matches the pattern.
        private static boolean matches(Pattern pattern,
                Decision decision) {
            // The decision is matched through its toString form, against a pattern built from the
            // lowercased filter value.
            return matches(pattern, decision.toString());
        }

        // Method compares a string aginst the pattern and returns true if 
        // the string matches.
        private static boolean matches(Pattern pat, String str) {
            return pat.matcher(str).matches();
        }

        // Method receives a pattern string and returns the Pattern
        // that is used for comparison in the matches() method.
        private static Pattern buildPattern(boolean caseSensitive, String pattern) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("^");
            StringCharacterIterator it = new StringCharacterIterator(pattern);
            for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
                if (c == '*') { // match 0 to n characters
                    buffer.append(".*");
                } else if (!Character.isLetterOrDigit(c)) {
                    // lots of regular expression special characters ~!@#$%^&()*-+=|,./;
                    // escape them all
                    buffer.append('\\');
                    buffer.append(c);
                } else {
                    // straight character, append it to the regular expression
                    buffer.append(c);
                }
            }
            // Anchors and matches() force the whole input to match; "read" does not match
            // "reader".
            buffer.append("$");
            int flags = 0;
            if (!caseSensitive) {
                flags |= Pattern.CASE_INSENSITIVE;
            }
            return Pattern.compile(buffer.toString(), flags);
        }
    }

    // Class used to hold data about a match element we successed or failed on.
    // The data elements are held within this class and used to compare
    private static class MatchedElement {
        private final String _resourceClass;
        private final String _action;
        private final Decision _decision;

        /**
         * Constructor.
         * @param resourceClass Resource to hold.
         * @param action Action to hold.
         * @param decision Decision to hold.
         */
        MatchedElement(String resourceClass, String action, Decision decision) {
            // Interning lets equals compare by identity; null arguments throw here.
            _resourceClass = resourceClass.intern();
            _action = action.intern();
            _decision = decision;
        }

        /**
         * Method will compare this object and returns true if all fields of
         * the supplied object are identical to the fields of this object
         * (the strings are interned, so identity comparison is used).
         * @param o Object to compare to this.
         */
        public boolean equals(Object o) {
            MatchedElement e = (MatchedElement) o;
            // Assumes o is a MatchedElement; any other type throws ClassCastException.
            return ((e._resourceClass == _resourceClass)
                    && (e._action == _action) && (e._decision == _decision));
        }

        /**
         * Construct a hashcode for comparison.
         * @return The hashcode.
         */
        public int hashCode() {
            // The decision is not in the hash, so elements differing only by decision share a
            // bucket; this stays consistent with equals.
            return _resourceClass.hashCode() ^ _action.hashCode();
        }
    }
}
