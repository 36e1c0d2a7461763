package com.sybase.security.internal;

/**
 * This class allows a set of error messages to be defined in a central location.
 *
 *
 */
public interface Message
{
    /**
     * This returns the formatted message, handling the variable parameter settings.
     *
     * @param par1 The first parameter.
     * @param par2 The second parameter.
     * @return the string with the parameters locations changed.
     */
    String format(Object par1, Object par2);

    /**
     * This returns the formatted message, handling the variable parameter settings.
     *
     * @param par1 The single parameter.
     * @return the string with the parameter location changed.
     */
    String format(Object par1);

    /**
     * This returns the formatted message, handling the no parameter setting.
     *
     * @return the string with the parameter location changed.
     */
    String format();
}
