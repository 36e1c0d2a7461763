package com.sybase.security.provider;

import com.sybase.security.Attributed;
import com.sybase.security.SecException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the Attributed interface. Most implementations of
 * security providers will hold attributes and should extend from this abstract
 * class.
 */
public abstract class AbstractAttributed implements Attributed,
		Serializable {

	/**
	 * Signifies if this object strictly obeys read-only mode.
	 * A <code>true</code> value means it does.
	 */
	private final boolean _allowsReadOnly;

	/**
	 * This is a map of names to values.
	 */
	protected HashMap<String, String[]> _attributes;

	/**
	 * Signifies if this is read only or not. This is only used if
	 * the _allowsReadOnly flag is <code>true</code>.
	 */
	private boolean _readonly;


	/**
	 * Constructor.
	 * If <code>allowsReadOnly</code> is <code>true</code> then this
	 * instance will follow the contract of behaving in a read only
	 * mode.
	 * If <code>allowsReadOnly</code> is <code>false</code> then this
	 * instance will ignore the read only semantic.
	 * Subclasses that can made modifications should always set this
	 * to <code>true</code>. Subclasses that are immutable should
	 * set this to <code>false</code>. One legal exception to this is
	 * that immutable objects can set this to <code>true</code> if
	 * their parent can be modified (and the parent used the state
	 * of the child in determining if it would make a modification).
	 * @param allowsReadOnly True if read only is allowed.
	 */
	protected AbstractAttributed(boolean allowsReadOnly) {
		_allowsReadOnly = allowsReadOnly;
	}

	/**
	 * Each value array is cloned, so changes to the returned map or its arrays never reach this
	 * object's attributes.
	 */
	public Map<String, String[]> getAllAttributes() {
		Map<String, String[]> retval = new HashMap<String, String[]>();
		for (Map.Entry<String, String[]> entry : internalGetAllAttributes().entrySet()) {
			retval.put(entry.getKey(), entry.getValue().clone());
		}
		return retval;
	}


	/**
	 * Creates the map lazily, so subclasses and callers always get a non-null map; the map itself
	 * is returned, not a copy.
	 */
	protected Map<String, String[]> internalGetAllAttributes() {
		if (_attributes==null)
			_attributes=new HashMap<String, String[]>();
		return _attributes; 
	}

	public String[] getAttributes(String name) {
		if (name==null) throw new IllegalArgumentException();
		String[] retval=internalGetAllAttributes().get(name);
		if (retval!=null) {
			// A clone is returned so the caller cannot modify the stored array in place.
			retval=retval.clone();
		}
		return retval;
	}

	public String getAttribute(String name) {
		if (name==null) throw new IllegalArgumentException();
		String retval=null;
		String[] values=internalGetAllAttributes().get(name);
		if (values!=null && values.length>0) {
			// Only the first value is returned when a name has several; a name with no values
			// gives null.
			retval=values[0];
		}
		return retval;
	}

	public void setAttributes(String name, String[] values) {
		if (name==null || values==null) throw new IllegalArgumentException();
		// Null values are rejected before the read-only check, so bad arguments fail with
		// IllegalArgumentException even on a read-only object.
		for (int i=0; i<values.length; i++) {
			if (values[i]==null) {
				throw new IllegalArgumentException();
			}
		}
		verifyNotReadOnly();
		// The array is cloned so later changes by the caller do not alter the stored values.
		internalGetAllAttributes().put(name,values.clone());
	}

	public void setAttribute(String name, String value) {
		// The read-only check runs before setAttributes, so a read-only object throws
		// IllegalStateException even for a null name or value.
		verifyNotReadOnly();
		setAttributes(name,new String[] {value});
	}

	public void addAttributes(String name, String[] values) {
		if (name==null || values==null) throw new IllegalArgumentException();
		for (int i=0; i<values.length; i++) {
			if (values[i]==null) {
				throw new IllegalArgumentException();
			}
		}
		verifyNotReadOnly();
		// getAttributes returns a copy, so building the merged list does not touch the stored
		// array until the put below.
		String[] oldValues=getAttributes(name);
		if (oldValues==null) oldValues=new String[0];
		ArrayList<String> merged=new ArrayList<String>(Arrays.asList(oldValues));
		for (int i=0; i<values.length;i++) { 
			// Duplicates are skipped and order is kept. For example, old {a,b} plus {b,c} gives
			// {a,b,c}.
			if (!merged.contains(values[i]))
				merged.add(values[i]);
		}
		internalGetAllAttributes().put(name,merged.toArray(new String[0]));
	}

	public void addAttribute(String name, String value) {
		if (name==null || value==null) throw new IllegalArgumentException();
		verifyNotReadOnly();
		String[] oldValues=getAttributes(name);
		if (oldValues==null) oldValues=new String[0];
		for (int i=0; i<oldValues.length; i++) {
			// Adding a value already present changes nothing, and the attribute is not rewritten.
			if (oldValues[i].equals(value)) {
				return;
			}
		}
		String[] newValues=new String[oldValues.length+1];
		System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
		newValues[oldValues.length]=value;
		internalGetAllAttributes().put(name, newValues);
	}

	public void merge(Attributed other) {
		if (other==null) throw new IllegalArgumentException();
		verifyNotReadOnly();
		merge(other.getAllAttributes());
	}
	

	public void merge(Map<String, String[]> other) {
		if (other==null) throw new IllegalArgumentException();
		verifyNotReadOnly();
		for (String attName : other.keySet()) {
			// The map is read as raw Objects, so a bare String value is accepted as well as a
			// String[]. Any other type fails in the cast with ClassCastException.
			Object val=other.get(attName);
			if (val instanceof String) {
				addAttribute(attName, (String) val);
			}
			else {
				addAttributes(attName, (String[]) val);
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer buf=new StringBuffer();
		buf.append("{");
		int count=0;
		for (Map.Entry<String, String[]> e : internalGetAllAttributes().entrySet()) {
			// A comma is written before every entry after the first. For example, {a={1,2},b={3}}.
			if (++count>1) {
				buf.append(",");
			}
			String key=e.getKey();
			String[] value=e.getValue();
			buf.append(key+"={");
			for (int i=0; i<value.length; i++) {
				if (i>0) {
					buf.append(",");
				}
				buf.append(value[i]);
			}
			buf.append("}");
		}
		buf.append("}");
		return buf.toString();
	}

	public void setReadOnly() {
		// Objects built with allowsReadOnly false refuse read-only mode altogether rather than
		// ignoring the request.
		if (!_allowsReadOnly) {
			throw new UnsupportedOperationException("Implementation does not allow readonly mode.");
		}
		// There is no way back: once set, read-only mode stays on for the life of the object.
		_readonly=true;
	}

	public boolean isReadOnly() {
		return _readonly;
	}

	/**
	 * This checks if the attributer is in read only mode and
	 * throws an exception if it is.
	 */
	protected void verifyNotReadOnly() {
		if (_readonly) {
			throw new IllegalStateException("Object is readonly");
		}
	}

	/**
	 * The read only mode of the attributer follows the contract
	 * of throwing an exception if the commitModifications() is
	 * called.
	 * @throws SecException Always thrown if read only.
	 */
	public void commitModifications() throws SecException {
		// Unlike the setters, which throw IllegalStateException, this reports read-only mode as a
		// checked SecException.
		if (_readonly) {
			throw new SecException("Object is read only!");
		}
	}
}
