package com.sybase.security.ldap;

import com.sybase.security.core.RoleCheck;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * Principal representing a role name and/or Distinguished Name for the role in the LDAP Server.
 * 
 * <p>
 * The separation in role name and role Distinguished Name is need to support the scenario where a
 * role and any corresponding roles in the LDAP Server application instance, which may have
 * different name attributes, but for the purposes of evaluating role membership they should match.
 * <p>
 * In general, making use of the distinguished name attribute is preferable to matching names
 * because it is more deterministic
 */
public class LDAPRolePrincipal implements Principal, Serializable, RoleCheck {
	final private String _dn;
	final private String _name;

	/**
	 * <p>
	 * The name is typically the basic understanding of this role, e.g. "Administrator", and the
	 * distinguished name (dn) is typically something like
	 * "cn=administrators,ou=roles,dc=example"
	 * 
	 * @param dn
	 *            the LDAP distinguished name
	 * @param name
	 *            the role name
	 */
	public LDAPRolePrincipal( String dn, String name ) {
		_dn = dn;
		_name = name;
	}

	/**
	 * Return the LDAP role name, e.g. "Administrator".
	 * 
	 * @return the role name
	 */
	public String getName() {
		return _name ;
	}

	/**
	 * Return the LDAP distinguished role name
	 * 
	 * @return the role distinguished name
	 */
	public String getDN() {
		return _dn;
	}

	@Override
	public boolean equals( Object o ) {
		if (!(o instanceof LDAPRolePrincipal)) {
			return false;
		}
		LDAPRolePrincipal prin = (LDAPRolePrincipal) o;
		// Both name and DN must match; either may be null.
		return Objects.equals(prin._name, _name) && Objects.equals(prin._dn, _dn);
	}

	@Override
	public int hashCode() {
		// Hash derived from both fields, consistent with equals.
		return Objects.hashCode(_name) ^ Objects.hashCode(_dn);
	}

	@Override
	public boolean checkRole( String role ) {
		boolean isEqual = false;
			isEqual = checkRoleName( role );
			if (!isEqual){
				isEqual = checkRoleDN( role );
			} 
		return isEqual;
	}
	
	private boolean checkRoleName( String role ){
		// Only the argument is trimmed, not the stored name.
		return _name != null && _name.equalsIgnoreCase( role.trim() );
	}
	
	private boolean checkRoleDN( String role ){
		return _dn != null && LDAPTools.checkRoleDNEquivalency( _dn, role );
	}

}
