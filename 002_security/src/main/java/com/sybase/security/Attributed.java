package com.sybase.security;

import java.util.Map;

/**
 * An attributed element has one or more attributes. Attributes have
 * names (keys) and values (fields). A key can have multiple values.
 */
public interface Attributed {

    /**
     * Get all attributes for this named element. The returned
     * map has attribute names as keys and an array of strings
     * as attribute values. A null value or empty map can be
     * returned for a named element with no attributes.
     */
    public Map<String, String[]> getAllAttributes();

    /**
     * Get all attribute values for an attribute name.
     * The attribute name is case sensitive.  If there is no attribute with
     * the given name, a null value is returned.
     * <P>
     * <B>NOTE</B>: it is acceptable to have an attribute with a
     * name value of null.
     * The way to differentiate between this and the case of
     * no attribute is to use the containsKey(String) method from the Map
     * class.
     * @see java.util.Map
     * @param attributeName the name of the attribute
     * @return an array of strings representing all the values for the given
     *         attribute name
     * @see #setAttributes
     * @see #setAttribute
     * @see #addAttributes
     * @see #addAttribute
     */
    public String[] getAttributes(String attributeName);

    /**
     * Get one value for an attribute name.
     * If the named attribute has multiple values, the value returned is
     * implementation dependent.  If there is no attribute with
     * the given name, a null value is returned.
     * <P>
     * <B>NOTE</B>: it is acceptable to have an attribute with a
     * name value of null.
     * The way to differentiate between this and the case of
     * no attribute is to use the containsKey(String) method from the Map
     * class.
     * @see java.util.Map
     * @param attributeName the attribute to get the value for
     * @return a string containing a value for this attribute
     * @see #getAttributes
     * @see #setAttributes
     * @see #setAttribute
     * @see #addAttributes
     * @see #addAttribute
     */
    public String getAttribute(String attributeName);

    /**
     * Set the values for an attribute.
     * If this element already contains the specified attribute,
     * the new value replaces the old value. Attribute names
     * are case-sensitive.
     * <P>
     * <B>NOTE</B>: it is acceptable to have an attribute with a
     * name value of null.
     * The way to differentiate between this and the case of
     * no attribute is to use the containsKey(String) method from the Map
     * class.
     * @see java.util.Map
     * @param attributeName the name of the attribute
     * @param vals the values of the attribute
     * @see #setAttribute
     * @see #addAttributes
     * @see #addAttribute
     * @see #getAttributes
     * @see #getAttribute
     */
    public void setAttributes(String attributeName,
            String[] vals);

    /**
     * Set the value for an attribute.
     * If this element already contains the specified attribute,
     * the new value replaces the old value. Attribute names
     * are case-sensitive.
     * <P>
     * <B>NOTE</B>: it is acceptable to have an attribute with a
     * name value of null.
     * The way to differentiate between this and the case of
     * no attribute is to use the containsKey(String) method from the Map
     * class.
     * @see java.util.Map
     * @param attributeName the name of the attribute
     * @param attributeValue the value of the attribute
     * @see #setAttributes
     * @see #addAttributes
     * @see #addAttribute
     * @see #getAttributes
     * @see #getAttribute
     */
    public void setAttribute(String attributeName,
            String attributeValue);

    /**
     * Add the values for an attribute.
     * If this element already contains the specified attribute,
     * new value records are added to the existing values. Attribute names
     * are case-sensitive.
     * <P>
     * <B>NOTE</B>: it is acceptable to have an attribute with a
     * name value of null.
     * The way to differentiate between this and the case of
     * no attribute is to use the containsKey(String) method from the Map
     * class.
     * @see java.util.Map
     * @param attributeName the name of the attribute
     * @param values the values of the attribute
     * @see #setAttributes
     * @see #setAttribute
     * @see #addAttribute
     * @see #getAttributes
     * @see #getAttribute
     */
    public void addAttributes(String attributeName,
            String[] values);

    /**
     * Add a value for an attribute.
     * If this element already contains the specified attribute,
     * a new value record is added to the existing values. Attribute names
     * are case-sensitive.
     * <P>
     * <B>NOTE</B>: it is acceptable to have an attribute with a
     * name value of null.
     * The way to differentiate between this and the case of
     * no attribute is to use the containsKey(String) method from the Map
     * class.
     * @see java.util.Map
     * @param attributeName the name of the attribute
     * @param value the value of the attribute
     * @see #setAttribute
     * @see #addAttributes
     * @see #setAttributes
     * @see #getAttributes
     * @see #getAttribute
     */
    public void addAttribute(String attributeName,
            String value);

    /**
     * Merge together the attributes of two Attributed instances.
     * If there are two attributes with the same name,
     * it is undefined which one will survive.
     * This operation requires read/write access to the original Attributed
     * instance.
     * @param source the attributed object that will be merged
     * into the current one
     * @see #merge(Map)
     */
    public void merge(Attributed source);

    /**
     * Merge together the attributes of an attributed element and
     * the given map.
     * If there are two attributes with the same name,
     * it is undefined which one will survive.
     * This operation requires read/write access to the original Attributed
     * instance.
     * @param source the attributes to be added to the Attributed element
     * @see #merge(Attributed)
     */
    public void merge(Map<String, String[]> source);

    /**
     * Set the object to be read only.
     */
    public void setReadOnly();

    /**
     * Has the object been set to be read only?
     * A setReadOnly() followed by an isReadOnly() will tell us
     * that the object is now read only.
     */
    public boolean isReadOnly();

    /**
     * Commit the modifications made to an Attributed
     * object using one of the multi-attribute methods.
     *
     * @throws SecException on error committing the modifications.
     */
    public void commitModifications() throws SecException;
}
