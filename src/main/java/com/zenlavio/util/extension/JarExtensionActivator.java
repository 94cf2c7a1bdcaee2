/*
 * Starts an extension jar by finding its entry class and reflectively invoking its static
 * main(String[]) with no arguments, and reads the jar's serializable checksum from a manifest
 * attribute. The class is first looked up through Class.forName. Only if that fails is it loaded
 * from the jar, through a new URLClassLoader whose parent is the loader of Globals.
 */
package com.zenlavio.util.extension;

import com.zenlavio.ms.server.Globals;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarExtensionActivator {
    public static String getSerializableChecksum(JarFile jar) {
        try {
            Manifest manifest = jar.getManifest();
            // A missing manifest or attribute falls through to "unknown"; a value that is present
            // but blank trims to "" and is returned as is.
            String checksum = manifest == null ? null : trim(manifest.getMainAttributes().getValue("Com-Zenlavio-Serializable-String"));
            if(checksum != null) {
                return checksum;
            }
        } catch(IOException e) {
        }
        // Read failures are swallowed, so callers always get a non-null string.
        return "unknown";
    }

    public static void activate(File extensionJar) throws Exception {
        JarFile jarFile = new JarFile(extensionJar);
        try {
            // Trimmed so that surrounding whitespace does not become part of the class name.
            String className = trim(jarFile.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
            if(className == null) {
                throw new IOException("Cannot locate appropriate extension class inside " + extensionJar);
            }
            Class cls = findClass(extensionJar, className);
            Method main = cls.getDeclaredMethod("main", String[].class);
            main.invoke(null, (Object)new String[]{});
        } finally {
            // The jar is only opened to read its manifest, and it is closed even if the class
            // fails to load or main throws.
            jarFile.close();
        }
    }

    /**
     * Variant for callers that have already read Main-Class themselves; it never opens the jar.
     */
    public static void activate(File extensionJar, String className) throws Exception {
        if(className == null) {
            throw new IOException("Cannot locate appropriate extension class inside " + extensionJar);
        }

        Class cls = findClass(extensionJar, className);
        Method main = cls.getDeclaredMethod("main", String[].class);
        main.invoke(null, (Object)new String[]{});
    }

    private static Class findClass(final File jarFile, String className) throws Exception {
        try {
            // A class already reachable from this class's loader wins, and the jar is then not
            // consulted at all.
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
        }

        // not on the classpath: load it from the jar itself
        Class extensionClass = AccessController.doPrivileged(new PrivilegedExceptionAction<URLClassLoader>() {
            public URLClassLoader run() throws Exception {
                // Delegation goes to the parent first, so classes visible to the Globals loader
                // shadow same-named classes inside the jar.
                ClassLoader parent = Globals.class.getClassLoader();
                URLClassLoader tempClassLoader = new URLClassLoader(
                        new URL[]{jarFile.toURI().toURL()}, parent);

                return tempClassLoader;
            }
        }).loadClass(className);

        Globals.Log.warn("Loaded extension " + jarFile + " dynamically...");

        return extensionClass;
    }

    private static String trim(String s) {
        if(s != null) {
            s = s.trim();
        }
        return s;
    }
}
