package com.sybase.security.internal;

import com.sybase.security.SecEnvironment;
import com.sybase.security.provider.AbstractAttributed;

/** 
 * An immutable collection of (name, object) attributes describing the access environment.
 * 
 *  It is up to the user of SecContext to group such attributes by type/subtype
 *  and further to construct names to unambiguously describe the attributes
 *  (e.g. by using reverse dns prefixes). 
 */
public class SecEnvironmentImpl extends AbstractAttributed implements SecEnvironment {
    /**
     * False is passed to the AbstractAttributed base; SecProfileImpl and SecResourceImpl pass
     * true.
     */
    public SecEnvironmentImpl() {
        super(false);
    }
}
