/*
 * Discovers and starts extensions from two sources and records a checksum string for each, keyed
 * by its main class name. Bundled extensions come from a config string of className#checksum
 * entries and are started by reflectively calling a static main(String[]) on a class that
 * Class.forName can already reach. Jar extensions come from .jar files in a directory: each
 * manifest Main-Class is handed to JarExtensionActivator, and the checksum is read from the same
 * manifest. Both loaders write into the shared static checksumByExtension table, which
 * getExtensionSerializableChecksum reads, so a lookup only returns a value after the matching load
 * has succeeded.
 */
package com.zenlavio.util.extension;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.Closer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Contains functionality for finding all the extensions included with the product,
 * and for finding all the externally-installed extensions and fixpacks available inside the extension
 * directory (ext).
 * 
 */
public class ExtensionManager {
    public static final String Extensions_Directory = "ext";
    public static final String BundledExtensionsConfigKey = "zenlavio.factfinder.console.extensions";

    private static boolean scomExtensionLoded = false;
    /**
     * Hashtable is synchronized, and a second successful load with the same main class overwrites
     * the first, so the last load wins.
     */
    public static Hashtable<String, String> checksumByExtension = new Hashtable<String, String>();

    /**
     * Finds and returns the list of extension and fix pack jars installed under the extension
     * directory.
     * 
     * @param extensionDir directory to look in
     * @return an array of extension jars found
     */
    public static File[] getExtensions(File extensionDir) {
        // A missing path or a plain file gives an empty array rather than null, so callers can
        // iterate without a check.
        if(!extensionDir.exists() || !extensionDir.isDirectory()) {
            return new File[]{};
        }

        File[] files = extensionDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // The match is case-insensitive, so "Tools.JAR" is included, while a subdirectory
                // whose name ends in .jar is excluded.
                return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar");
            }
        });
        return files;
    }

    /**
     * Retrieves the main class as defined in the jar manifest.
     * 
     * @param extension jar file to investigate
     * @return main class if found, or null
     */
    public static String getMainClass(File extension) {
        JarFile jar = null;
        try {
            jar = new JarFile(extension);
            Manifest manifest = jar.getManifest();
            if(manifest == null) {
                return null;
            }
            // The manifest value is returned untrimmed. Null is returned when the jar cannot
            // be read or has no manifest.
            return manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
        } catch(IOException e) {
            return null;
        } finally {
            Closer.close(jar);
        }
    }

    /**
     * Returns null only when the jar cannot be opened; otherwise it returns the trimmed manifest
     * checksum, or the literal "unknown" from JarExtensionActivator.
     */
    public static String getChecksum(File extension) {
        JarFile jar = null;
        try {
            jar = new JarFile(extension);
            return JarExtensionActivator.getSerializableChecksum(jar);
        } catch(IOException e) {
            return null;
        } finally {
            Closer.close(jar);
        }
    }

    private static void activateBundledExtension(String className) throws Exception {
        Class cls = Class.forName(className);
        Method main = cls.getDeclaredMethod("main", String[].class);
        // The cast to Object passes the empty array as the single argument instead of spreading it
        // as varargs; the null receiver means main must be static.
        main.invoke(null, (Object)new String[]{});
    }

    public static void loadBundledExtensions() {
        // An absent key yields "", which splits into one empty entry that is skipped below, so
        // nothing is loaded.
        String bundledExtensions = Globals.getConfigString(BundledExtensionsConfigKey, "");

        // entries are "className#checksum", separated by ':'
        for(String extensionPair : bundledExtensions.split(":")) {
            if(extensionPair.isEmpty()) {
                continue;
            }

            // Parts after the second '#' are ignored, so for "a.B#x#y" the class is "a.B" and the
            // checksum is "x".
            String[] split = extensionPair.split("#");
            if(split.length < 2) {
                Globals.Log.warn("Skipping malformed extension descriptor: " + extensionPair);
                continue;
            }

            String className = split[0];
            String checksum = split[1];

            if(className.isEmpty()) {
                continue;
            }

            try {
                Globals.Log.info("Loading extension " + extensionPair);

                activateBundledExtension(className);

                // The checksum is stored only after main returns normally, so a failed activation
                // leaves no entry for that class.
                checksumByExtension.put(className, checksum);

                Globals.Log.info("Extension " + extensionPair + " loaded successfully.");
            } catch(Throwable e) {
                Globals.Log.error("Error loading extension " + extensionPair + ": " + e, e);
            }
        }
    }

    public static void loadAllExtensions(File extensionDir) {
        if(!extensionDir.exists() || !extensionDir.isDirectory()) {
            return;
        }

        File[] extensions = getExtensions(extensionDir);

        for(File extension : extensions) {
            Globals.Log.info("Loading extension " + extension);

            JarFile jar = null;
            try {
                jar = new JarFile(extension);
                // A jar with no manifest or no Main-Class attribute throws here; the catch below
                // logs it and the loop goes on to the next jar.
                String mainClass = jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS).trim();
                // Activation runs before the checksum is read and stored, so only jars whose main
                // ran without throwing gain an entry keyed by the trimmed class name.
                JarExtensionActivator.activate(extension, mainClass);

                String checksum = JarExtensionActivator.getSerializableChecksum(jar);
                Globals.Log.info("Extension " + extension + " loaded successfully. Main class: " + mainClass + ", Serializable checksum=" + checksum);

                checksumByExtension.put(mainClass, checksum);
            } catch(Throwable e) {
                Globals.Log.error("Error loading extension " + extension + ": " + e, e);
            } finally {
                // The jar is closed whether or not activation failed; activate works from the File
                // and does not use this open JarFile.
                Closer.close(jar);
            }
        }
    }

    /**
     * Returns null for a class that no loader recorded; a null name fails fast with
     * NullPointerException.
     */
    public static String getExtensionSerializableChecksum(String mainClass) {
        if(mainClass == null) {
            throw new NullPointerException();
        }
        return checksumByExtension.get(mainClass);
    }

    public static void setScomExtensionLoaded(boolean scomExtensionLoded) {
        ExtensionManager.scomExtensionLoded = scomExtensionLoded;
    }

    public static boolean isScomExtensionLoaded() {
        return scomExtensionLoded;
    }
}
