/*
 * Models an authorization outcome as exactly four shared instances, so callers can compare them
 * with ==. valueOf turns text into one of them ignoring case, and readResolve passes deserialized
 * objects through valueOf so that the same shared instances come back.
 */
package com.sybase.security;

import com.sybase.security.internal.Messages;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;

/**
 * Decision
 *
 * @see com.sybase.security.authorization.AuthzResponse
 */
public final class Decision implements Serializable {
    private static final Messages MESSAGES = Messages.getInstance(Decision.class);
    
    public static final Decision PERMIT = new Decision("permit");
    public static final Decision DENY = new Decision("deny");
    public static final Decision ABSTAIN = new Decision("abstain");
    public static final Decision NOTAPPLICABLE = new Decision("notapplicable");
    
    /**
     * Lower-case text that each constant is matched against; toString also returns it.
     */
    private final String _value;
    
    private Decision(String val)
    {
        _value = val;
    }
    
    public String toString()
    {
        return _value;
    }
    
    public static Decision valueOf(String decision)
    {
        if (decision != null)
        {
            // Locale.ENGLISH keeps the lowering independent of the default locale; for example
            // "Permit" becomes "permit" and returns PERMIT.
            String testDecision = decision.toLowerCase(Locale.ENGLISH);
            
            if (DENY._value.equals(testDecision))
                return DENY;
            else if (ABSTAIN._value.equals(testDecision))
                return ABSTAIN;
            else if (PERMIT._value.equals(testDecision))
                return PERMIT;
            else if (NOTAPPLICABLE._value.equals(testDecision))
                return NOTAPPLICABLE;
            else
                throw new IllegalArgumentException(MESSAGES.format("INVALID_DECISION", decision));
        }
        else
            throw new IllegalArgumentException(MESSAGES.format("NULL_DECISION"));
    }
    
    // Deserialization yields the shared static instances
    private Object readResolve() throws ObjectStreamException
    {
        try
        {
            return valueOf(_value);
        }
        catch (IllegalArgumentException e)
        {
            // An unknown stored value makes deserialization fail with a stream exception instead
            // of an unchecked one.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
