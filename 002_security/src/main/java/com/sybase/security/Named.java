package com.sybase.security;

/**
 * A named entity (such as a resource, role or subject) must
 * have a name and a ID.
 *         
 * The name is defined by the entity type being named (for example, a subject is
 * identified by either a user name or a distinguished name).  The name is
 * unique amongst all names of its type within the provider.
 *         
 * The ID for a resource serves to uniquely identify the resource across all
 * providers.  One of the ways to achieve this, is to prefix the type name
 * with the ID of the provider:
 * <dl>
 *   <dt><b>User</b></dt>
 *   <dd>For example, <code>GeneroSubject:Mary</code>, or <code>LDAPSubject:CN=Mary,OU=...</code>.</dd>
 *   <dt><b>Role</b></dt>
 *   <dd>For example, <code>GeneroRole:Administrator</code> or <code>LDAPRole:CN=ADMIN,OU=...</code>.</dd>
 *   <dt><b>Resource Type</b></dt>
 *   <dd>For example, <code>GeneroResource:URL</code> or <code>LDAPResource:Directory</code>.</dd>
 *   <dt><b>Resource</b></dt>
 *   <dd>For example, <code>GeneroResource:URL:CatalogTable</code> or <code>LDAPResource:Directory:ou=corporate,o=sybase,c=us</code>.</dd>
 *   <dt><b>Action</b></dt>
 *   <dd>For example, <code>GeneroResource:URL:CatalogTable:DLS_Select</code>, an action of DLS Select on a table or
 *       <code>LDAPResource:Directory:ou=corporate,o=sybase,c=us:modify</code>, an action of Modify on a directory.</dd>
 * </dl>
 * Regardless of how the name and ID are defined, it is necessary for each
 * implementation to publish the name and ID according to the
 * claims that each one supports.
 *         
 */
public interface Named {
    
    /**
     * Get the name for this element.  For a user, the name must 
     * correspond to the name used by the user to login.  The name of the
     * element may or may not be the same as its ID. Two elements
     * of the same type (for example, two users or two roles) can have the 
     * same name. The name is for display purposes and is locale sensitive.
     * 
     *@return name the name for this element 
     */
    public String getName();
    
    /**
     * Get the ID for this named element.  The ID must be 
     * a value that uniquely identifies this element within this provider.
     * 
     *@return id the ID for this element
     */
    public String getID();
    
    /**
     * Get the description for this named element.   The string is for 
     * display purposes only and is locale sensitive.
     *                                  
     *@return description the description for this element
     */
    public String getDescription();

}
