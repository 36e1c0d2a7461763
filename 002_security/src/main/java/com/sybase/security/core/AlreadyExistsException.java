package com.sybase.security.core;

/**
 * An exception to be thrown when creating objects which must be uniquely managed and
 * already exist.
 */
public class AlreadyExistsException extends Exception {

    /**
     * constructor
     */
    public AlreadyExistsException(String msg) {
        // The message is the only state; no cause is carried.
        super(msg);
    }
    
    /**
     * The serial version UID of the class
     */
    private static final long serialVersionUID = 484263264842311764L;

}
