package com.sybase.security.os;

import com.sybase.security.core.RoleCheck;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

/**
 * This class contains a list of the roles retrieved from the
 * operating system for this login.
 * 
 * It is assumed that an operating system role name will never
 * contain an embedded colon.
 * @hide
 */
public class CommonRolePrincipal implements Principal, Serializable, RoleCheck {

    private final HashSet<String> _list;
    private String _name;
    
    public CommonRolePrincipal(final Set<String> roleList){
        // The set is copied, so later changes to the caller's set do not alter this principal's
        // roles.
        _list = new HashSet<String>(roleList);
        _name = null;
    }
    
    public String getName() {
        // The joined name is built once and cached; the role set never changes after construction,
        // so the cache stays valid.
        if(_name==null){
            StringBuilder buffer = new StringBuilder();
            int cnt=0;
            // HashSet iteration order is unspecified, so two principals with equal role sets may
            // produce different names.
            for(String role:_list){
                if(cnt!=0){
                    buffer.append(":");
                }
                buffer.append(role);
                cnt++;
            }
            _name= buffer.toString();
        }
        return _name;
    }
    
    @SuppressWarnings("unchecked")
    public Set<String> getRoles(){
        return (Set<String>) _list.clone();
    }

    public boolean checkRole(String role) {
       if( _list.contains(role) ){
           return true;
       }
       return false;
    }
    
  public boolean equals(Object o)
  {
    if (!(o instanceof CommonRolePrincipal))
      return false;
    
    CommonRolePrincipal prin = (CommonRolePrincipal)o;
    
    // Equality compares role sets, so role order does not matter; hashCode hashes the same set.
    return prin.getRoles().equals(_list);
  }
  
  public int hashCode()
  {
    return _list.hashCode();
  }
}
