package com.sybase.security.os;

import com.sybase.security.internal.Messages;
import com.sybase.security.internal.SystemPropsTools;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

/**
 * Performs login for the NT proxy account
 * @hide
 */
public class NTProxyAuth implements Serializable {
  private static final Logger LOG = Logger.getLogger(NTProxyAuth.class.getName());
  private static final Messages MESSAGES = Messages.getInstance(NTProxyAuth.class);

  private Set<String> _localGroupNames = new HashSet<String>();
  private Set<String> _globalGroupNames = new HashSet<String>();
  
  private static final int VERSION = 101;
  
  private String _authenticationServer;

  
  static{
      // A missing property falls back to "32", which selects the 32-bit library.
      final boolean sixtyfourbit = SystemPropsTools.safeGetProperty("sun.arch.data.model", "32").equals("64");
      if(sixtyfourbit){
          System.loadLibrary("csi-nativeos-winx64");
      }else{
          System.loadLibrary("csi-nativeos-nt386");
      }
      
  }
  

    /**
     * Check the version of the native library. An error will be thrown if an error occurs
     */
    public void checkVersion() {
      int dllVersion = getVersion();
      // The native library must report exactly the version this class expects; any other value is
      // treated as fatal.
      if (dllVersion != NTProxyAuth.VERSION){
          throw new Error(MESSAGES.format("BAD_DLL_VERSION", new Integer[] { dllVersion, NTProxyAuth.VERSION }));
      }
    }


  /**
   * Get the group names that were retrieved from the operating system.
   * @return Set (of String)
   */
  public Set<String> getGroupNames(){
    // Returns a new set merging local and global groups, so callers cannot change the stored sets.
    HashSet<String> set = new HashSet<String>();
    set.addAll(_localGroupNames);
    set.addAll(_globalGroupNames);
    return set;
  }

  /**
   * Get the version of the native library.
   * @return version
   */
  public native int getVersion();

  /**
   * Perform proxy login to NT for the given username, password and domain
   *
   * @param username : username
   * @param password : password
   * @param domain   : domain
   * @throws javax.security.auth.login.LoginException if login fails
   */
  public void logon(String username, char[] password, String domain) throws LoginException {
    // Clearing first keeps groups from an earlier logon from mixing with the results of this one.
    logoff();
    try{
      // The native call fills both group sets in place; a null server is passed through when none
      // was set.
      nativeLogon(username, password, domain, _authenticationServer, _localGroupNames, _globalGroupNames);
    }catch(LoginException ex){
        // Authentication failures propagate to the caller; any other error only logs, leaving
        // whatever groups were collected, possibly none.
        throw ex;
    }catch(Exception e){
      LOG.info(MESSAGES.format("ERROR_RETRIEVING_ROLES", e));
    }
  }
  
  /**
   * Set the name of the remote NT Server to attempt authentication against.
   * @param hostname : machine name of authentication server
   */
  public void setAuthenticationServer(final String hostname){
    _authenticationServer = hostname;
  }

  /**
   * Get the machine name of the NT Server to attempt authentication to.
   * @return machine name (UNC)
   */
  public String getAuthenticationServer(){
	  return _authenticationServer;
  }


  /**
   * Clear the group names retrieved from NT
   */
  public void logoff() {
    // Only the cached group names are cleared; the instance can be reused for another logon.
    _localGroupNames.clear();
    _globalGroupNames.clear();
  }

  /**
   *
   * @param username : username
   * @param password : password
   * @param domain   : domain
   * @param authenticationServer : machine name of authentication server
   * @param localGroupNames : local group names (non-propagated)
   * @param globalGroupNames : global group names
   * @throws javax.security.auth.login.LoginException if login fails
   */
  private native void nativeLogon(String username, char[] password, String domain, String authenticationServer, 
                                  Set<String> localGroupNames, Set<String> globalGroupNames) throws LoginException;


  /**
   * Simple Proxy Login test.
   * @param args [username@domain password]
   */
  public static void main(String[] args) {
    if (args.length < 2) {
      System.out.println("usage: <username> <password> (<server to retrieve roles>)");
    }
    else {
      final NTProxyAuth ntProxyAuth = new NTProxyAuth();
      // check the version of the native library
      ntProxyAuth.checkVersion();

      // break up principal and domain
      String username = args[0];
      String password = args[1];

      if(args.length==3){
          String authenticationServer = args[2];
          ntProxyAuth.setAuthenticationServer(authenticationServer);
      }
      
      String domain = null;
      // split off the domain after the "@"
      String usernameWithoutDomain = username;
      // Everything after the first "@" becomes the domain, e.g. "bob@CORP" gives user "bob" and
      // domain "CORP"; without "@" the domain stays null.
      int atSignLocation = username.indexOf("@");
      if (atSignLocation != -1) {
        domain = username.substring(atSignLocation + 1);
        usernameWithoutDomain = username.substring(0, atSignLocation);
      }
      try {
          ntProxyAuth.logon(usernameWithoutDomain, password.toCharArray(), domain);
          final Set<String> groups = ntProxyAuth.getGroupNames();
          if(groups.isEmpty()){
            System.out.println("No groups.");
          }else{
            for(String group : groups){
                System.out.println("Role: "+group);
            }
          }
      }
      catch (javax.security.auth.login.LoginException ex) {
        System.out.println("Login failed (authentication failed)");
        ex.printStackTrace();
      }
      catch (Exception e) {
        System.out.println("Error retreiving role information "+e);
        e.printStackTrace();
      }
    }
  }

}
