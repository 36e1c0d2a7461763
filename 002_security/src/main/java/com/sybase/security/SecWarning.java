package com.sybase.security;

/** Something that carries a warning message.
 */
public interface SecWarning
{
    /**
     * SecException meets this contract through Throwable.getMessage().
     */
    public String getMessage();
}
