package com.sybase.security.os;

/**
 * Login helper for UnixProxyLoginModule
 * @hide
 */
public class UnixProxyAuth {
    private static final int VERSION = 101;
    
    static{
        // load the UNIX library
        final String osname = System.getProperty("os.name").toLowerCase().replaceAll("-", "");
        final String osarch = System.getProperty("os.arch").toLowerCase().replaceAll("-", "");
        
        final String libraryName = String.format("csi-nativeos-%s%s", osname,osarch);
        System.loadLibrary(libraryName);
    }
    
    protected String[] groups;
    private String _username;
    
    private native String[] getUnixGroups(final String username, final String password);
    private native int getVersion();
    
    /**
     * Connect to the local UNIX system and retrieve the user's groups.
     * @param username
     * @param password
     */
    public void logon(final String username, final char[] password){
      // The password is turned into an immutable String for the native call, so that copy cannot
      // be cleared afterwards.
      groups = getUnixGroups(username, new String(password));
      _username = username;
    }
    
    /**
     * Checks to make sure the version of the native library matches the 
     * version of this class.  If there is a mismatch, an Error is thrown.
     */
    public void checkVersion(){
        if( getVersion() != UnixProxyAuth.VERSION){
            // getVersion is called again for the message, so the native call runs twice on a
            // mismatch.
            throw new Error("Incorrect shared library version: "+getVersion()+".  Expecting version "+UnixProxyAuth.VERSION);  
        }
    }
    
    public String getUsername() {
        return _username;
    }
  
  public String[] getGroups(){
    // Returns the array held by this object, which is null before any logon.
    return groups;
  }
    
    public static void main(String[] args) {
        if (args.length != 2) {
          System.out.println("usage: <username> <password>\nThis command must be run as root.");
        }
        else {
          try {
            UnixProxyAuth unixProxyAuth = new UnixProxyAuth();
            
            unixProxyAuth.logon(args[0], args[1].toCharArray());
            
            
            final String[] roles = unixProxyAuth.getGroups();
            // An empty group list is reported as a failed login, matching the login module's rule.
            if(roles.length == 0){
              System.out.println("Login Failed.");
            }else{
              for (int i = 0; i < roles.length; i++) {
                System.out.println("Role: " + roles[i]);
              }
            }
          }
          catch (Throwable t) {
            t.printStackTrace();
          }
        }
      }
    
    
}
