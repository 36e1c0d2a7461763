package com.sybase.security.internal;

import java.io.File;

/**
 * FileResolver resolves a relative filename into an absolute filename
 * by adding the supplied base path as a prefix.
 */
public class FileResolver {
    /**
     * If <code>File f</code> is not absolute, then construct a new
     * file by appending <code>f</code> to the base and return the
     * new file. If <code>f</code> is absolute, then do
     * nothing and return the file <code>f</code>.
     *   
     * <p>The filename is considered to be absolute when one of these regular
     * expressions begin:
     *    <ul>
     *       <li><code>"/.*"</code> -  (like /opt/sybase/ase)
     *       <li><code>"[a-z,A-Z]:\\.*"</code> - (like C:\ or G:\sybase)
     *       <li><code>"\\\\.*"</code> - (like <pre>\\server\sybase</pre>)
     *    </ul>
     *
     * @param base The base path where partial filenames will be appended.
     * @param f    The <code>File</code> path.
     * @return     The absolute <code>File</code>.
     */
    public static File resolve( File base, File f ) {
        File retval;
        // Only the path text is examined, not the host platform, so a Windows-style path counts as
        // absolute on any system.
        if( isRelative(f) ) {
            retval = new File(base, f.getPath());
        } else {
            retval = f;
        }
        return retval;
    }

    /**
     * Construct a new File instance from the passed in file name and 
     * call the resolve(File base, File file) method.
     * @param base The base path where partial filenames will be appended.
     * @param filename The filename which will be used to as the relative or
     * absolute reference to the base.
     * @return The resolved file name.
     */
    public static File resolve( File base, String filename) {
        return resolve(base, new File(filename));
    }

    /**
     * Determine if the supplied file is relative (if it is not absolute).
     *   
     * <p>The filename is considered to be absolute when one of these regular
     * expressions begin:
     *    <ul>
     *       <li><code>"/.*"</code> -  (like /opt/sybase/ase)
     *       <li><code>"[a-z,A-Z]:\\.*"</code> - (like <pre>C:\ or G:\sybase</pre>)
     *       <li><code>"\\\\.*"</code> - (like <pre>\\server\sybase</pre>)
     *    </ul>
     * 
     * @param f    The <code>File</code> path.
     * @return Returns false if the file path starts as like an absolute path
     * or true otherwise.
     */
    public static boolean isRelative( File f ) {
        String p = f.getPath();
        // A drive form needs a backslash after the colon: "C:\x" is absolute, but "C:x" and "C:/x"
        // are treated as relative and get the base prepended.
        if( p.startsWith("/") ) {
            return false;
        } else if( (p.length() >= 3) &&
                   (p.charAt(1)==':') &&
                   (p.charAt(2)=='\\') )
        {
            return false;
        } else if( p.startsWith( "\\\\" ) ) {
            return false;
        } else {
            return true;
        }
    }

}
