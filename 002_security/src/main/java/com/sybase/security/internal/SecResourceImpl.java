package com.sybase.security.internal;

import com.sybase.security.SecResource;
import com.sybase.security.provider.AbstractAttributed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A resource.
 *
 *
 * SecResource is used to describe resources for which an application
 * wishes to register (or revoke) attributes against the currently authenticated
 * subject or to check a subject's attributes against.
 * 
 */
public class SecResourceImpl extends AbstractAttributed implements SecResource
{
    /**
     * Created lazily on the first addResourceType call; null means no types have been added yet.
     */
    protected List<String> _resourceTypes = null; //List of Strings, or null, if empty

    
    /**
     * empty constructor
     */
    SecResourceImpl() {
    	super(true);
    }
 
   /**
     * @see com.sybase.security.SecResource#addResourceType(java.lang.String)
     */
    public void addResourceType(String resourceType){
    	// Nulls are rejected before the read-only check, so a null argument always gives
    	// IllegalArgumentException.
    	if (resourceType == null)
    		throw new IllegalArgumentException();

    	verifyNotReadOnly();
    	
		if (_resourceTypes == null) {
			_resourceTypes = new ArrayList<String>(2);
		}
		// Keeps the list free of duplicates while preserving insertion order.
		if (! _resourceTypes.contains(resourceType)) {
			_resourceTypes.add(resourceType);
		}
    }
    

    /**
     * @see com.sybase.security.SecResource#getID()
     */
    public String getID() {
        return getAttribute("CSI.ID");
    }

    /**
     * @see com.sybase.security.SecResource#getName()
     */
    public String getName() {
        return getAttribute("CSI.NAME");
    }
    

    /** {@inheritDoc} */
    public String getDescription() {
        return getAttribute("CSI.DESCRIPTION");
    }
    

    /**
     * @see com.sybase.security.SecResource#getResourceTypes()
     */
    public List<String> getResourceTypes(){
    	if (_resourceTypes== null){
    		return Collections.emptyList();	
    	}
    	// A read-only view; callers cannot change the types except through addResourceType.
    	return Collections.unmodifiableList(_resourceTypes);
    }
    
    /** {@inheritDoc} */
    public String toString() {
        String attr = super.toString();
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        buf.append(getResourceTypes());
        buf.append(attr);
        buf.append("}");
        return buf.toString();
    }

}
