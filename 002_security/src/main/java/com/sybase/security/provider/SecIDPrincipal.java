package com.sybase.security.provider;

import java.security.Principal;

/**
 * Principal sub-interface which specifies that the principal represents the security name
 * or worker thread of a technology component, as opposed to a 'end user' name.  This may
 * be used to allow differentiating (e.g. by authorization policy or
 * multi-component credential composition) between a user and a technical component, where
 * the policy depends on the difference.
 */

public interface SecIDPrincipal extends Principal  {

}
