package com.sybase.security.internal;

import com.sybase.security.SecProfile;
import com.sybase.security.provider.AbstractAttributed;

/**
 * Describes a mapping of an abstract role or capability to a set of Role names.
 * 
 */

class SecProfileImpl extends AbstractAttributed implements SecProfile {
    private String _name;
    private String _description;
    private String[] _roles;

    
    public SecProfileImpl(String name) {
        super(true);
        _name = name;
    }
    
    /**  
     * @see com.sybase.security.SecProfile#setDescription(java.lang.String)
     */   
    public void setDescription(String description) {
    	verifyNotReadOnly();
    	_description = description;
    }
    
    
    /**  
     * @see com.sybase.security.SecProfile#setRoles(java.lang.String[])
     */ 
	public void setRoles(String[] roles) {
		verifyNotReadOnly();
		// The array is cloned so later changes to the caller's array do not alter the profile's
		// roles.
		_roles = (roles == null ? null : roles.clone());
	}
	
	/**
	 * Gets all role names mapped to the capability. Use Collections methods to make a sorted or unmodifiable array list
	 * out of the list of roles if necessary.
	 * 
	 * @return an array of names, never null.
	 */
	String[] getRoles() {
		// Returns a fresh copy, or an empty array when no roles were set, so callers cannot change
		// the internal state.
		return (_roles == null ? new String[0] : _roles.clone());
	}
	

    /**  
     * @see com.sybase.security.SecProfile#getName()
     */   
    public String getName() {
    	return _name;
    }

    
    /**  
     * @see com.sybase.security.SecProfile#getID()
     */   
    public String getID() {
    	// The ID is the same value as the name.
    	return _name;
    }

    
    /**  
     * @see com.sybase.security.SecProfile#getDescription()
     */   
    public String getDescription() {
    	return _description;
    }
    
	
    public String toString() {
        StringBuffer retval = new StringBuffer();
        
        retval.append("{name=").append(_name);
        retval.append(", description=").append(_description);
        retval.append("}");
        
        retval.append("Attributes = ");
        retval.append(super.toString());
        
        return retval.toString();
    }
}
