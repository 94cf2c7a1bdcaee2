package com.zenlavio.util;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.io.BlueSerializable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.ObjectUtils;

/**
 *
 *         A class which provides certain useful reflection utilities.
 */
public final class ReflectionUtils {

    /**
     * Do a deep copy of the passed ModelGraph and all its contained
     * Relations/Lookups/etc. and return the resulting copy.
     * 
     */
    public static ModelGraph copyModelGraph(ModelGraph graph) throws Exception {
        // Same requirements as copy: the whole graph must serialize.
        return copy(graph);
    }

    /**
     * Do a deep copy of the passed object and return the resulting copy.
     * 
     */

    @SuppressWarnings("unchecked")
    public static <T extends BlueSerializable> T copy(T obj) throws Exception {
        // This is a deep copy by Java serialization through gzip. Every reachable object must be
        // Serializable or writeObject throws. Transient fields come back at their defaults unless
        // the class restores them itself.
        ByteArrayOutputStream outByteArray = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        out = new ObjectOutputStream(new BufferedOutputStream(new GZIPOutputStream(outByteArray)));
        out.writeObject(obj);
        // close must come before toByteArray. It flushes the buffer and writes the gzip trailer,
        // and without it the bytes are truncated and reading them back fails.
        out.close();

        byte[] bytes = outByteArray.toByteArray();
        ByteArrayInputStream inByteArray = null;
        ObjectInputStream in = null;
        inByteArray = new ByteArrayInputStream(bytes);
        in = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(inByteArray)));
        // readObject rebuilds an object of the same runtime class as obj, which is what the
        // unchecked cast relies on.
        T copy = (T) in.readObject();
        in.close();

        return copy;
    }

    /**
     * Walk the passed Objects, returning a list of differences between them.
     * 
     */

    public static String objDiff(Object objA, Object objB) {

        // types must match
        if (objA.getClass() != objB.getClass()) {
            // Different classes get a message instead of a field diff. A null argument throws.
            return "Can't objDiff different types " + objA.getClass() + " and " + objB.getClass();
        }

        // iterate up class hierarchy
        Class c = objA.getClass();
        String ret = "";
        // Declared fields are walked for each class up to Object, so inherited private fields are
        // compared too.
        while (c != Object.class) {
            String tmp = objDiff(c, objA, objB);
            ret += tmp;
            c = c.getSuperclass();
        }
        return ret;
    }

    private static String objDiff(Class c, Object objA, Object objB) {
        String ret = "";
        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            // skip static fields
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }

            try {
                f.setAccessible(true);
                Object fieldValA = f.get(objA);
                Object fieldValB = f.get(objB);

                // skip arrays but not strings
                if (f.getType().isArray()) {
                    continue;
                }

                // The comparison is one level deep and null-safe. Nested objects are compared with
                // their own equals, not walked.
                if (!ObjectUtils.equals(fieldValA, fieldValB)) {
                    ret += f.getName() + "(" + fieldValA + " != " + fieldValB + ") ";
                }

            } catch (Exception e) {
                // An unreadable field is logged and left out of the result. An empty result means
                // no differences were found.
                Globals.Log.error("Error reading field " + f.getName() + " from class " + c.getName() + ": " + e, e);
            }
        }

        return ret;
    }
}
