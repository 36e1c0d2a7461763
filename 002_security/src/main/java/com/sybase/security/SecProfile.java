package com.sybase.security;

/**
 * A named, attributed security profile.
 */
public interface SecProfile extends Attributed, Named
{
    /**
     * Sets the roles associated with this profile.
     * @param roles The roles replacing the current ones.
     */
    void setRoles(String[] roles);

    /**
     * Sets the description of this particular profile.
     * @param description The description of this particular profile.
     */
    void setDescription(String description);
}
