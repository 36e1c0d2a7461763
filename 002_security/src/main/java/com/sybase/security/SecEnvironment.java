package com.sybase.security;

/**
 * A runtime environment for a sybase security context.
 * 
 *
 */
public interface SecEnvironment extends Attributed
{
/* All methods are currently defined on Attributed */
}
