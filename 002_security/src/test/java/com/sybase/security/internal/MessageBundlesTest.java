/*
 * Scans the main Java sources of two source trees under basedir and collects, for each class a
 * file binds Messages to, the literal message ids used. It then loads each class and asks its
 * Messages for every id, counting a result that starts with "!id!" as missing. A file with no
 * getInstance call is keyed by its own class name. Names are made fully qualified through an
 * import or the file's package. A class that won't load is checked through a loadable class of the
 * same package, or else skipped and printed. Lower bounds on files and ids catch a scan of the
 * wrong directory.
 */
package com.sybase.security.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every message id the main sources pass as a literal to MESSAGES.format or MESSAGES.getMessage
 * must have a text in the bundles seen by the class given to that file's Messages.getInstance.
 */
public class MessageBundlesTest
{
    private static final Pattern PACKAGE = Pattern.compile("^package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    /**
     * Captures the class named before .class, which may already be qualified.
     */
    private static final Pattern BOUND = Pattern.compile("Messages\\s*\\.\\s*getInstance\\s*\\(\\s*([\\w.]+)\\.class");

    /**
     * Only a string literal as the first argument is caught; an id passed through a variable or
     * constant is not seen.
     */
    private static final Pattern USE = Pattern.compile("MESSAGES\\s*\\.\\s*(?:format|getMessage)\\s*\\(\\s*\"(\\w+)\"");

    @Test
    public void everyUsedIdHasText() throws IOException
    {
        // bound class name -> ids used with it
        Map<String, TreeSet<String>> ids = new TreeMap<String, TreeSet<String>>();
        // Without the basedir property the scan starts from the working directory.
        Path base = Paths.get(System.getProperty("basedir", "."));
        for (String tree : new String[] { "001_security", "002_security" })
        {
            try (Stream<Path> files = Files.walk(base.resolve(tree + "/src/main/java")))
            {
                // Casting the method reference to Iterable lets a for-each loop read each file, so
                // the IOException from readString propagates.
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator)
                {
                    String src = Files.readString(file);
                    Matcher use = USE.matcher(src);
                    // Files with no message use add no entry.
                    if (!use.find())
                    {
                        continue;
                    }
                    Matcher pkg = PACKAGE.matcher(src);
                    // A file in the default package gets an empty prefix.
                    String prefix = pkg.find() ? pkg.group(1) + "." : "";
                    Matcher bound = BOUND.matcher(src);
                    // A file without its own Messages uses one inherited from a superclass, which
                    // its own class's lookup reaches through the superclass chain.
                    String name = bound.find() ? bound.group(1) : file.getFileName().toString().replace(".java", "");
                    Matcher imported = Pattern.compile("import\\s+([\\w.]+\\." + name + ")\\s*;").matcher(src);
                    // Example: name Foo with "import a.b.Foo;" becomes a.b.Foo; with no such
                    // import it becomes the package prefix plus Foo.
                    name = name.contains(".") ? name : imported.find() ? imported.group(1) : prefix + name;
                    TreeSet<String> set = ids.computeIfAbsent(name, k -> new TreeSet<String>());
                    // A do-while keeps the match already found by the first find() before moving
                    // on.
                    do
                    {
                        set.add(use.group(1));
                    }
                    while (use.find());
                }
            }
        }
        assertTrue(ids.size() > 40, "too few files with message ids found under " + base.toAbsolutePath());

        List<String> missing = new ArrayList<String>();
        List<String> substituted = new ArrayList<String>();
        List<String> skipped = new ArrayList<String>();
        int checked = 0;
        for (Map.Entry<String, TreeSet<String>> entry : ids.entrySet())
        {
            String name = entry.getKey();
            // A null result means the class is missing or its dependencies fail to link.
            Class<?> clz = load(name);
            if (clz == null)
            {
                // Classes still excluded from the build: any loadable class of the same package
                // sees the same PackageMessages bundle.
                String pkg = name.substring(0, name.lastIndexOf('.') + 1);
                for (String other : ids.keySet())
                {
                    // The indexOf test keeps subpackages out, and the null check stops at the
                    // first loadable class.
                    if (clz == null && other.startsWith(pkg) && other.indexOf('.', pkg.length()) < 0)
                    {
                        clz = load(other);
                    }
                }
                if (clz == null)
                {
                    skipped.add(name + " " + entry.getValue());
                    continue;
                }
                substituted.add(name + " -> " + clz.getName());
            }
            Messages messages = Messages.getInstance(clz);
            for (String id : entry.getValue())
            {
                checked++;
                // Formatting with no arguments is enough to detect the marker the test treats as
                // an absent text.
                if (messages.format(id).startsWith("!" + id + "!"))
                {
                    missing.add(name + ": " + id);
                }
            }
        }
        System.out.println("MessageBundlesTest: " + checked + " ids checked; not loadable, checked through"
            + " a class of the same package: " + substituted + "; skipped: " + skipped);
        assertTrue(checked > 200, "too few message ids checked: " + checked);
        assertTrue(missing.isEmpty(), "message ids without text: " + missing);
    }

    private static Class<?> load(String name)
    {
        try
        {
            // Passing false for initialize means the static initializers are not run just to look
            // up bundles.
            return Class.forName(name, false, MessageBundlesTest.class.getClassLoader());
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            return null;
        }
    }
}
