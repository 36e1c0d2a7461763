/*
 * Models the four cryptographic operations as shared instances whose text comes from the Const
 * operation names, so callers can compare them with ==. valueOf maps any casing of those names to
 * an instance, and readResolve passes deserialized copies through valueOf so that the same shared
 * instances come back.
 */
package com.sybase.security;

import com.sybase.security.internal.Messages;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;

/**
 * Operation defines the common cryptographic operations.
 * Valid values are:<br>
 * <br>
 * Operation.ENCRYPT<br>
 * Operation.DECRYPT<br>
 * Operation.SIGN<br>
 * Operation.VERIFY<br>
 * <br>
 * @see SecContext#getCipher
 */
public final class Operation implements Serializable {
    private static final Messages MESSAGES = Messages.getInstance(Operation.class);
    
    public static final Operation ENCRYPT = new Operation(Const.OP_ENCRYPT);
    public static final Operation DECRYPT = new Operation(Const.OP_DECRYPT);
    public static final Operation SIGN = new Operation(Const.OP_SIGN);
    public static final Operation VERIFY = new Operation(Const.OP_VERIFY);
    
    /**
     * Upper-case operation name taken from Const; valueOf compares against it and toString returns
     * it.
     */
    private final String _value;
    
    private Operation(String val)
    {
        _value = val;
    }
    
    public String toString()
    {
        return _value;
    }
    
    public static Operation valueOf(String operation)
    {
        // Null input is rejected with an IllegalArgumentException, as is any text that matches
        // none of the four names after upper-casing.
        if (operation != null)
        {
            // Upper-casing with Locale.ENGLISH makes matching ignore case regardless of the
            // default locale; for example "sign" becomes "SIGN" and returns SIGN.
            String testOperation = operation.toUpperCase(Locale.ENGLISH);

            if (ENCRYPT._value.equals(testOperation))
                return ENCRYPT;
            else if (DECRYPT._value.equals(testOperation))
                return DECRYPT;
            else if (SIGN._value.equals(testOperation))
                return SIGN;
            else if (VERIFY._value.equals(testOperation))
                return VERIFY;
            else
                throw new IllegalArgumentException(MESSAGES.format("INVALID_OPERATION", operation));
        }
        else
            throw new IllegalArgumentException(MESSAGES.format("NULL_OPERATION"));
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
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
