package com.sybase.security;

import java.util.List;

/**
 * A SecResource is a generalization of a resource contained by the security context.
 */
public interface SecResource extends Attributed, Named
{
    /**
     * A resource can be associated with multiple resource types.
     * @return A List of resource types.
     */
    List<String> getResourceTypes();

    /**
     * Adds a resource type to this object.
     * @param resourceType A resource type such as 'SecurityDomain'.
     */
    void addResourceType(String resourceType);
}
