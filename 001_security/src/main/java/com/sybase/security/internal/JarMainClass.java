package com.sybase.security.internal;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This class is a utility class.  It will pick up the first jar file in the classpath
 * and print the version information for the various components.  It is useful when you
 * need to determine what version of software is available.
 */
public class JarMainClass
{
    private static final Messages MESSAGES = Messages.getInstance(JarMainClass.class);

    /**
     * This will dump out the version information for the jar file.
     * If more than one copy of the jar file is in the classpath, it will only use the first one.
     * 
     * Note: this must be run from the command line to properly set up the classpath
     * 
     * @param args no arguments are needed.
     */
    public static void main(String[] args)
    {
        boolean found = false;
        // Only the first class path entry is examined; if it is a directory or missing, nothing is
        // printed apart from the NO_BOOTSTRAP message.
        StringTokenizer elements = new StringTokenizer(java.lang.System.getProperty("java.class.path"),
                File.pathSeparator);
        if (elements.hasMoreTokens())
        {
            try
            {
                File jar = new File(elements.nextToken());
                if (jar.isFile())
                {
                    found = true;
                    System.err.println(MESSAGES.format("VERSIONHEADER", jar.getPath()));
                    Manifest mft;
                    try (JarFile jarFile = new JarFile(jar))
                    {
                        mft = jarFile.getManifest();
                    }
                    // Only the manifest section named "csi" is listed. A jar without a manifest or
                    // without that section lists nothing.
                    Attributes attr = mft == null ? null : mft.getAttributes("csi");
                    for (Map.Entry<Object, Object> entry : attr == null ? Map.of().entrySet() : attr.entrySet())
                    {
                    	// Each key and value pair is passed as an Object[], so VERSIONINFO
                    	// receives them as arguments {0} and {1}.
                    	System.out.println(MESSAGES.format("VERSIONINFO", new Object[] {entry.getKey(), entry.getValue()}));
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // An I/O failure after the jar was found leaves found true, so only the stack trace
        // appears, not NO_BOOTSTRAP.
        if (!found)
        {
            System.err.println(MESSAGES.format("NO_BOOTSTRAP"));
        }
    }
}
