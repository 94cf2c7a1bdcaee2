/*
 * Parses event buffers into node trees whose classes are generated at runtime with Javassist. Each
 * event type gets one final JitEventNode subclass per tree depth, with a typed field per key seen
 * at that depth and a "present" bitmask for primitive fields. The class lists are cached per type
 * in a static map. When a buffer's type has no classes yet, or a node needs a depth or key the
 * classes lack, a JitException aborts the parse. The buffer is then reparsed into plain
 * EventNodes, and recompile builds wider classes from that example, merged with the fields the old
 * classes already had.
 */
package com.zenlavio.data.jit;

import com.zenlavio.data.AnEventNode;
import com.zenlavio.data.EventBufferParser;
import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.handlers.AnAutoTraceLogHandler;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueIntern;
import com.zenlavio.util.SneakyThrow;
import com.zenlavio.util.UUIDTools;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.Modifier;

import org.apache.commons.lang3.StringUtils;

public class JitEventBufferParser extends EventBufferParser {
  /**
   * Per-parse flag: while true, createEventNode hands out plain EventNodes for every remaining
   * node of the current buffer.
   */
  private boolean noJit = false;

  /**
   * Set from the cache once the leading Type key is read; the list index is the node depth.
   */
  private ArrayList<Class<JitEventNode>> currentDepth2eventClass = null;
  private String currentType = null;

  /**
   * Shared by all parser instances. Entries are only written inside the synchronized recompile,
   * and each write puts a freshly built list rather than editing the cached one.
   */
  private static final Map<String,ArrayList<Class<JitEventNode>>> type2depth2eventClass = new ConcurrentHashMap<String,ArrayList<Class<JitEventNode>>>();
  /**
   * Unchecked signal used to abandon a jitted parse partway through, so parse can fall back to
   * plain nodes and recompile.
   */
  public static class JitException extends RuntimeException {
    public JitException(String msg) {
      super(msg);
    }
  }

  /**
   * Compared by exact string equality in parse, to log this case at debug level rather than as an
   * error.
   */
  private static final String TooManyFieldsMessage = "Can't have more than 64 primitive fields in a Jitted event";

  /**
   * Tries a jitted parse first. On JitException it parses the same bytes again with noJit set,
   * then regenerates this type's classes from the plain result. Either way the plain tree is
   * returned for this call, so only later buffers of the type use the new classes.
   */
  public IEventNode parse(byte[] data, int offset) throws IOException {
    try {
      return super.parse(data, offset);
    } catch(JitException e) {
      // we are in the middle of parsing, so eventually give up, and
      // describe the event later, once we've modified the jit (if
      // possible).
      noJit = true;
      // With noJit set, every node comes out as a plain EventNode, so this pass cannot hit a jit
      // mismatch; an IOException from it still propagates.
      IEventNode ee = super.parse(data, offset);
      Globals.Log.debug("Recompiling JIT event class for " + ee.getStringData("Type") + ": " + e.getMessage());
      try {
        // A failed recompile is only logged: the caller still gets the plain event, and the old
        // classes, if any, stay cached.
        recompile(ee);
      } catch(Exception e2) {
        if (StringUtils.equals(e2.getMessage(),TooManyFieldsMessage)) {
          Globals.Log.debug("Event jit: Too many fields in " + ee);
        } else {
          Globals.Log.error("Error jitting type " + ee.getStringData("Type") + ": " + e2, e2);
        }
      }
      return ee;
    } finally {
      // Reset after every parse so the next buffer on this instance detects its type afresh from
      // offset 0.
      noJit = false;
      currentType = null;
      currentDepth2eventClass = null;
    }
  }

  /**
   * Chooses the node class for one node. At offset 0 it reads the type and loads the cached class
   * list, then returns the class for the given depth.
   */
  protected AnEventNode createEventNode(byte[] data, int offset, int depth) {
    if (noJit) {
      // noop mode (give up partway through the event).
      return new EventNode();
    }

    // the event buffer starts with its "Type" key and the type's string value
    if ((currentType == null) && (offset == 0) && (data.length >= 6) && (data[0] == PUSH) &&
      (data[1] == CODED_STRING_DATA) && (super.keys[(data[2]&0xff)+((data[3]&0xff)<<8)] == "Type"))
    {
      // The key and value indexes are two little-endian bytes each; for example, data[4]=0x05 and
      // data[5]=0x01 select keys[5 + 256] = keys[261]. The == test above matches only when that
      // keys entry is the very instance of the "Type" literal.
      currentType = super.keys[(data[4]&0xff)+((data[5]&0xff)<<8)];
      if (shouldNeverJit(currentType)) {
        noJit = true;
        return new EventNode();
      } else {
        // A null entry means this type was never compiled; throwing here makes parse build a plain
        // tree and compile classes from it.
        currentDepth2eventClass = type2depth2eventClass.get(currentType);
        if (currentDepth2eventClass == null) {
          throw new JitException("First time seeing type: " + currentType);
        }
      }
    }

    // Stays null when the buffer did not start with the Type header, so such events are built
    // entirely from plain EventNodes.
    if (currentDepth2eventClass != null) {
      if (currentDepth2eventClass.size() <= depth) {
        // A node deeper than any example so far forces a recompile that adds classes for the new
        // depth.
        throw new JitException("No jit for depth " + depth + " on type " + currentType);
      }
      try {
        // Calls the generated class's no-argument constructor, inherited from JitEventNode.
        return currentDepth2eventClass.get(depth).newInstance();
      } catch (InstantiationException e) {
        throw new JitException(e.getMessage());
      } catch (IllegalAccessException e) {
        throw new JitException(e.getMessage());
      }
    } else {
      return new EventNode();
    }
  }

  /**
   * Events of these types always use plain EventNodes and never get generated classes.
   */
  private static boolean shouldNeverJit(String type) {
    return ("MetricSample".equals(type)) || (AnAutoTraceLogHandler.isAutoTraceEventType(type));
  }

  /**
   * Base class of the generated classes. Subclasses get typed fields plus generated add, get,
   * containsKey, iterateData, compact and getNameAndTypePairs methods.
   */
  public static abstract class JitEventNode extends AnEventNode {
    public static final long serialVersionUID = 8654706468878168991L;

    public abstract Set<NameAndTypePair> getNameAndTypePairs();

    /**
     * Serialization writes a plain EventNode copy instead of the generated class. The copy is
     * filled in with Start and Stop values inherited from ancestors.
     */
    protected Object writeReplace() throws ObjectStreamException {
      EventNode copy = EventNode.copyOf(this);
      // if this event doesn't contain Start or Stop,
      // then add the parent's value. Check parent's
      // parents, etc.
      addParentTimeIfNecessary(copy, "Start");
      addParentTimeIfNecessary(copy, "Stop");
      return copy;
    }

    /**
     * Walks up from this node and copies the value from the nearest ancestor that has the key. For
     * example, a depth-2 node with no Stop, whose parent also lacks Stop, takes its grandparent's
     * Stop.
     */
    private void addParentTimeIfNecessary(EventNode copy, String stringAttribute) {
      if (copy.containsKey(stringAttribute)) {
        return;
      }

      IEventNode parent = this;
      while (parent != null) {
        parent = parent.getParent();
        if ((parent != null) && parent.containsKey(stringAttribute)) {
          copy.addDateData(stringAttribute, parent.getDateData(stringAttribute));
          return;
        }
      }
    }
  }

  /**
   * Holds the class lock, so merges for a type never interleave and the static classId counter is
   * only advanced here. Events not carrying a Type string are skipped.
   */
  private synchronized static void recompile(IEventNode exampleEvent) throws Exception {
    String type = exampleEvent.getStringData("Type");
    if (type == null) {
      return;
    }
    ArrayList<Class<JitEventNode>> depth2eventClass = type2depth2eventClass.get(type);
    ArrayList<Set<NameAndTypePair>> depth2pairs = buildNameAndTypeTree(exampleEvent);
    // Old fields are merged after the example's fields, so new classes are supersets and keys seen
    // only in earlier examples keep their fields.
    addJitFields(depth2pairs, depth2eventClass);
    depth2eventClass = buildNewClasses(type, depth2pairs);
    // Replaces the whole list; nodes already built from the old classes keep working with those
    // classes.
    type2depth2eventClass.put(type, depth2eventClass);
  }

  private static ArrayList<Class<JitEventNode>> buildNewClasses(String type,
    ArrayList<Set<NameAndTypePair>> depth2pairs) throws Exception
  {
    ArrayList<Class<JitEventNode>> depth2class = new ArrayList<Class<JitEventNode>>();
    for (int i=0; i < depth2pairs.size(); i++) {
      Set<NameAndTypePair> nameAndTypePairs = depth2pairs.get(i);
      depth2class.add(i,buildNewClass(type,i,nameAndTypePairs));
    }
    return depth2class;
  }


  /**
   * When we recompile, we need to add the old (jitted) Fields to the
   * NameAndTypePairs we noticed in a new example event.
   */
  private static void addJitFields(ArrayList<Set<NameAndTypePair>> depth2pairs,
                            ArrayList<Class<JitEventNode>> depth2eventClass)
  {
    // Null on a type's first compile, when there are no earlier fields to carry over.
    if (depth2eventClass == null) {
      return;
    }

    for (int i=0; i < depth2eventClass.size(); i++) {
      Class<JitEventNode> clazz = depth2eventClass.get(i);

      // The old classes may reach deeper than the new example, so empty sets are appended to keep
      // those depths.
      if (depth2pairs.size() <= i) {
        depth2pairs.add(i,new HashSet<NameAndTypePair>());
      }

      try {
        // Instantiates the old generated class only to read its pair list. These pairs carry no
        // bit ids; buildNewClass assigns fresh ones.
        Set<NameAndTypePair> pairsFromEvent = clazz.newInstance().getNameAndTypePairs();
        depth2pairs.get(i).addAll(pairsFromEvent);
      } catch (InstantiationException e) {
        SneakyThrow.sneakyThrow(e);
      } catch (IllegalAccessException e) {
        SneakyThrow.sneakyThrow(e);
      }
    }
  }

  /**
   * Index i holds the union of pairs from every node at depth i. For example, a root with two
   * kids, one holding int A and the other string B, gives depth 1 the set {int A, String B}.
   */
  public static ArrayList<Set<NameAndTypePair>> buildNameAndTypeTree(IEventNode e) {
    ArrayList<Set<NameAndTypePair>> depth2pairs = new ArrayList<Set<NameAndTypePair>>();
    addNameAndTypePairs(depth2pairs, 0, e);
    return depth2pairs;
  }

  /**
   * The first node reached at a depth supplies that depth's set, and later nodes at the same depth
   * are merged into it.
   */
  private static void addNameAndTypePairs(ArrayList<Set<NameAndTypePair>> depth2pairs, int depth, IEventNode e) {
    Set<NameAndTypePair> nameAndTypePairs = buildNameAndTypePairs(e);
    if (depth2pairs.size() <= depth) {
      depth2pairs.add(depth,nameAndTypePairs);
    } else {
      depth2pairs.get(depth).addAll(nameAndTypePairs);
    }

    for (final IEventNode kid : e.getKids()) {
      addNameAndTypePairs(depth2pairs, depth+1, kid);
    }
  }

  /**
   * Records only each value's key and kind, as reported by iterateData; the values themselves are
   * ignored.
   */
  public static Set<NameAndTypePair> buildNameAndTypePairs(IEventNode event) {
    final HashSet<NameAndTypePair> answer = new HashSet<NameAndTypePair>();
    event.iterateData(new EventDataConsumer() {
      public void stringData(String name, String val) throws Exception {
        answer.add(new StringPair(name));
      }
      public void longData(String name, long val) throws Exception {
        answer.add(new LongPair(name));
      }
      public void intData(String name, int val) throws Exception {
        answer.add(new IntPair(name));
      }
      public void fixedPointData(String name, int val) throws Exception {
        answer.add(new FixedPointPair(name));
      }
      public void dateData(String name, long val) throws Exception {
        answer.add(new DatePair(name));
      }
      public void bytesData(String name, byte[] val) throws Exception {
        answer.add(new BytesPair(name));
      }
      public void intArrayData(String name, int[] val) throws Exception {
        answer.add(new IntArrayPair(name));
      }
      public void stringArrayData(String name, String[] val) throws Exception {
        answer.add(new StringArrayPair(name));
      }
      public void bytesArrayData(String name, byte[][] val) throws Exception {
        answer.add(new BytesArrayPair(name));
      }
      public void booleanData(String name, boolean val) throws Exception {
        answer.add(new BooleanPair(name));
      }
      public void blobData(String name, byte[] val) throws Exception {
        answer.add(new BlobPair(name));
      }
    });
    return answer;
  }

  /**
   * Random per class load, so generated package names do not clash with classes defined by an
   * earlier load of this class.
   */
  private static final String uuid = UUIDTools.uuidToBase32(UUID.randomUUID());
  private static int classId;
  private static Class<JitEventNode> buildNewClass(String type, int depth, Set<NameAndTypePair> nameAndTypePairs) throws Exception {
    // For type "Web.Request" at depth 1 and counter 7, this gives
    // ...p<uuid>.c7.JitEvent_Web_Request_1. The counter keeps each rebuild's name distinct from
    // earlier ones.
    String fname = "com.zenlavio.data.jit.p" + uuid + ".c" + (classId++) + ".JitEvent_" + fieldify(type) + "_" + depth;

    final ClassPool pool = new ClassPool(true);
    // Lets the pool find JitEventNode through its own class's loader, in addition to the system
    // path added by the true argument.
    pool.insertClassPath(new ClassClassPath(JitEventNode.class));
    CtClass ctClass = pool.makeClass(fname, pool.getCtClass(JitEventNode.class.getName()));
    try {
      ctClass.setModifiers(ctClass.getModifiers() | Modifier.FINAL);

      // Bit n of present is set when the primitive pair with id n has been assigned.
      ctClass.addField(CtField.make("private long present;", ctClass));
      for(NameAndTypePair pair : nameAndTypePairs) {
        ctClass.addField(CtField.make(pair.getFieldDecl(), ctClass));
      }

      // each primitive field gets one bit of the "present" long
      int currentLong=0;
      // Ids follow this set's iteration order; they only need to agree within this one build,
      // since every generated method reads the same pair objects. The 65th primitive field aborts
      // the build.
      for(NameAndTypePair pair : nameAndTypePairs) {
        if (pair instanceof PrimitivePair) {
          if (currentLong > 63) {
            throw new JitException(TooManyFieldsMessage);
          }
          ((PrimitivePair)pair).setId(currentLong);
          currentLong++;
        }
      }

      // Groups pairs by exact class, so each typed add and get method switches only over keys of
      // its own kind.
      Map<Class,Set<NameAndTypePair>> classes = buildTypeToPairMap(nameAndTypePairs);
      createAddAndGetMethods(pool, ctClass, StringPair.class,
        "public void addStringData(String key, String val)",
        "public String getStringData(String key)",
        classes);
      // Only int and long fields get a getter that takes a default value.
      createAddAndGetMethods(pool, ctClass, IntPair.class,
        "public void addIntData(String key, int val)",
        "public int getIntData(String key)",
        "public int getOptionalIntData(String key, int defaultValue)", classes);
      createAddAndGetMethods(pool, ctClass, LongPair.class,
        "public void addLongData(String key, long val)",
        "public long getLongData(String key)",
        "public long getOptionalLongData(String key, long defaultValue)", classes);
      createAddAndGetMethods(pool, ctClass, DatePair.class,
        "public void addDateData(String key, long val)",
        "public long getDateData(String key)",
        classes);
      createAddAndGetMethods(pool, ctClass, BytesPair.class,
        "public void addByteData(String key, byte[] val)",
        "public byte[] getByteData(String key)",
        classes);
      createAddAndGetMethods(pool, ctClass, IntArrayPair.class,
        "public void addIntArrayData(String key, int[] val)",
        "public int[] getIntArrayData(String key)",
        classes);
      createAddAndGetMethods(pool, ctClass, StringArrayPair.class,
        "public void addStringArrayData(String key, String[] val)",
        "public String[] getStringArrayData(String key)",
        classes);
      createAddAndGetMethods(pool, ctClass, BytesArrayPair.class,
        "public void addBytesArrayData(String key, byte[][] val)",
        "public byte[][] getBytesArrayData(String key)",
        classes);
      createAddAndGetMethods(pool, ctClass, BooleanPair.class,
        "public void addBooleanData(String key, boolean val)",
        "public boolean getBooleanData(String key)",
        classes);
      createAddAndGetMethods(pool, ctClass, FixedPointPair.class,
        "public void addFixedPointData(String key, int val)",
        "public int getFixedPointData(String key)",
        classes);
      createAddAndGetMethods(pool, ctClass, BlobPair.class,
        "public void addBlobData(String key, byte[] val)",
        "public byte[] getBlobData(String key)",
        classes);

      createCompactMethod(pool, ctClass, nameAndTypePairs);
      addIterateData(pool, ctClass, nameAndTypePairs);
      addGetPairs(pool, ctClass, nameAndTypePairs);
      addContainsKey(pool, ctClass, nameAndTypePairs);
      // Each class is defined in its own new loader, with no URLs, whose parent is JitEventNode's
      // loader, so the generated code resolves the base and pair classes through that parent.
      Class<JitEventNode> answer = pool.toClass(ctClass,
        AccessController.doPrivileged(new PrivilegedExceptionAction<URLClassLoader>() {
          public URLClassLoader run() throws Exception {
            return new URLClassLoader(new URL[0], JitEventNode.class.getClassLoader());
          }
        })
        ,JitEventNode.class.getProtectionDomain());
      return answer;
    } finally {
      // Drops the class from the pool whether or not defining it succeeded.
      ctClass.detach();
    }
  }

  /**
   * Generates an if/else chain over keys. A key present under several kinds, such as an int and a
   * String both named X, is true if any of its fields is set.
   */
  private static void addContainsKey(ClassPool pool, CtClass ctClass, Set<NameAndTypePair> nameAndTypePairs) throws Exception {
    HashMap<String,Set<NameAndTypePair>> keys = buildKey2Pairs(nameAndTypePairs);
    StringBuilder builder = new StringBuilder();
    builder.append("public boolean containsKey(String key) {");
    // An empty seed branch lets every key add its test as an "else if".
    builder.append("if (false) {}");
    for(Map.Entry<String,Set<NameAndTypePair>> entry : keys.entrySet()) {
      // Generated key tests compare by reference against string literals, so callers must pass the
      // literal's identical (interned) instance to match.
      builder.append("else if (key == " + quote(entry.getKey()) + ") {");
      for(NameAndTypePair pair : entry.getValue()) {
        if (pair instanceof PrimitivePair) {
          builder.append("if ((present & (1L<<" + ((PrimitivePair) pair).getId() + ")) != 0) { return true; }");
        } else {
          builder.append("if (" + pair.getFieldName() + " != null) { return true;} ");
        }
      }
      builder.append("}");
    }
    builder.append("return false; }");
    ctClass.addMethod(CtNewMethod.make(builder.toString(),ctClass));
  }

  /**
   * Groups pairs by key alone, since pair equality also depends on kind.
   */
  private static HashMap<String,Set<NameAndTypePair>> buildKey2Pairs(Set<NameAndTypePair> nameAndTypePairs) {
    HashMap<String,Set<NameAndTypePair>> answer = new HashMap<String,Set<NameAndTypePair>>();
    for(NameAndTypePair pair : nameAndTypePairs) {
      if (answer.get(pair.key) == null) {
        answer.put(pair.key,new HashSet<NameAndTypePair>());
      }
      answer.get(pair.key).add(pair);
    }
    return answer;
  }

  /**
   * Reports only assigned values: primitives by their present bit, objects by being non-null, so a
   * field set to null is skipped.
   */
  private static void addIterateData(ClassPool pool, CtClass ctClass, Set<NameAndTypePair> nameAndTypePairs) throws Exception {
    StringBuilder builder = new StringBuilder();
    builder.append("public void iterateData(com.zenlavio.data.EventDataConsumer ec) {");

    for(NameAndTypePair pair : nameAndTypePairs) {
      if (pair instanceof PrimitivePair) {
        builder.append("if ((present & (1L<<" + ((PrimitivePair) pair).getId() + ")) != 0) {");
        builder.append("   ec." + pair.getEventDataConsumerMethod() + "(" +
          quote(pair.key) + ", " + pair.getFieldName() + ");");
        builder.append("}");
      } else {
        builder.append( " if (" + pair.getFieldName() + " != null) {");
        builder.append("   ec." + pair.getEventDataConsumerMethod() + "(" +
          quote(pair.key) + ", " + pair.getFieldName() + ");");
        builder.append("}");
      }
    }
    builder.append("}");
    ctClass.addMethod(CtNewMethod.make(builder.toString(),ctClass));
  }

  /**
   * The generated method rebuilds the pair list from constructor calls; this is what addJitFields
   * reads back when merging old fields.
   */
  private static void addGetPairs(ClassPool pool, CtClass ctClass, Set<NameAndTypePair> nameAndTypePairs) throws Exception {
    StringBuilder builder = new StringBuilder();
    builder.append("public java.util.Set getNameAndTypePairs() {  ");
    builder.append("    java.util.HashSet answer = new java.util.HashSet();  ");

    for(NameAndTypePair pair : nameAndTypePairs) {
      builder.append("      answer.add(" + pair.getCreationString() + ");");
    }
    builder.append("    return answer;   }");
    ctClass.addMethod(CtNewMethod.make(builder.toString(),ctClass));
  }

  /**
   * Concatenates each pair's compact snippet; kinds with no snippet add nothing.
   */
  private static void createCompactMethod(ClassPool pool, CtClass ctClass,
    Set<NameAndTypePair> nameAndTypePairs) throws Exception
  {
    StringBuilder builder = new StringBuilder();
    builder.append("public void compact() {");
    for(NameAndTypePair pair : nameAndTypePairs) {
      builder.append(pair.createCompactLogic());
    }
    builder.append("}");
    ctClass.addMethod(CtNewMethod.make(builder.toString(),ctClass));
  }

  private static void createAddAndGetMethods(ClassPool pool, CtClass ctClass,
                          Class<? extends NameAndTypePair> classToAddAndGetMethodsFor,
                          String addString, String getString, Map<Class,Set<NameAndTypePair>> classes) throws Exception {
    createAddAndGetMethods(pool, ctClass, classToAddAndGetMethodsFor, addString, getString, null, classes);
  }

  /**
   * The generated add sets the field and, for primitives, its present bit. An unknown key throws
   * JitException with the key as message, which parse handles by falling back and recompiling.
   */
  private static void createAddAndGetMethods(ClassPool pool, CtClass ctClass,
                          Class<? extends NameAndTypePair> classToAddAndGetMethodsFor,
                          String addString, String getString, String defaultGetString,
                          Map<Class,Set<NameAndTypePair>> classes) throws Exception {
    // Never null, because buildTypeToPairMap seeds an empty set for each kind used here.
    Set<NameAndTypePair> forThisClass = classes.get(classToAddAndGetMethodsFor);

    StringBuilder builder = new StringBuilder();
    builder.append(addString);
    builder.append("{ ");
    builder.append("if (false) {}");

    for (NameAndTypePair pair : forThisClass) {
      builder.append("else if (key == " + quote(pair.key) + ") { ");
      builder.append("      this." + pair.getFieldName() + " = val;  ");
      if (pair instanceof PrimitivePair) {
        builder.append("      this.present |= 1L << " + ((PrimitivePair) pair).getId() + "; ");
      }
      builder.append("   return;");
      builder.append("} ");

    }
    builder.append("    throw new " + JitException.class.getName() + "(key);");
    builder.append("}");
    ctClass.addMethod(CtNewMethod.make(builder.toString(),ctClass));

    StringBuilder builder2 = new StringBuilder();
    builder2.append(getString);
    builder2.append("{ ");
    builder2.append("if (false) {} ");
    for (NameAndTypePair pair : forThisClass) {
      if (pair instanceof PrimitivePair) {
        builder2.append("else if (key == " + quote(pair.key) + " && (present & (1L<<" + ((PrimitivePair)pair).getId() + ")) != 0)");
      } else {
        builder2.append("else if (key == " + quote(pair.key) + ")");
      }
      builder2.append("{ return " + pair.getFieldName() + "; }");
    }
    // A primitive getter cannot return null, so an unset or unknown key throws; object getters
    // return null instead.
    if (PrimitivePair.class.isAssignableFrom(classToAddAndGetMethodsFor)) {
      builder2.append("    throw new RuntimeException(\"Missing data for field \" + key + \" in event \" + this);");
    } else {
      builder2.append("    return null;");
    }

    builder2.append("}");
    ctClass.addMethod(CtNewMethod.make(builder2.toString(),ctClass));

    if (defaultGetString != null) {  // only some types have a getter with a default value
      StringBuilder builder3 = new StringBuilder();
      builder3.append(defaultGetString);
      builder3.append("{ ");
      builder3.append("if (false) {} ");
      for (NameAndTypePair pair : forThisClass) {
        // The cast holds because only the int and long variants pass a default getter, and both
        // are primitive pairs.
        builder3.append("else if (key == " + quote(pair.key) + " && (present & (1L <<" + ((PrimitivePair)pair).getId() + ")) != 0)");
        builder3.append("{ return " + pair.getFieldName() + "; }");
      }

      builder3.append("    return defaultValue;");

      builder3.append("}");
      ctClass.addMethod(CtNewMethod.make(builder3.toString(),ctClass));
    }
  }

  /**
   * Lookups use the exact runtime class, so DatePair, FixedPointPair and BlobPair keep separate
   * groups from the classes they extend. Every kind is seeded, so each typed method is generated
   * even when it has no keys.
   */
  public static Map<Class,Set<NameAndTypePair>> buildTypeToPairMap(Set<NameAndTypePair> nameAndTypePairs) {
    HashMap<Class,Set<NameAndTypePair>> answer = new HashMap<Class,Set<NameAndTypePair>>();
    answer.put(StringPair.class, new HashSet<NameAndTypePair>());
    answer.put(BytesPair.class, new HashSet<NameAndTypePair>());
    answer.put(IntArrayPair.class, new HashSet<NameAndTypePair>());
    answer.put(StringArrayPair.class, new HashSet<NameAndTypePair>());
    answer.put(BytesArrayPair.class, new HashSet<NameAndTypePair>());

    answer.put(BooleanPair.class, new HashSet<NameAndTypePair>());
    answer.put(DatePair.class, new HashSet<NameAndTypePair>());
    answer.put(IntPair.class, new HashSet<NameAndTypePair>());
    answer.put(LongPair.class, new HashSet<NameAndTypePair>());
    answer.put(FixedPointPair.class, new HashSet<NameAndTypePair>());
    answer.put(BlobPair.class, new HashSet<NameAndTypePair>());

    for(NameAndTypePair pair : nameAndTypePairs) {
      answer.get(pair.getClass()).add(pair);
    }
    return answer;
  }

  /**
   * Keeps Java identifier characters except '$' and ignorable ones, and turns every other
   * character into '_'; for example, "a-b$c" becomes "a_b_c".
   */
  private final static String fieldify(String type) {
    StringBuilder sb = new StringBuilder(type.length());
    for (int i = 0; i < type.length(); i++) {
      char c = type.charAt(i);
      boolean keep = (c != '$') && Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c);
      sb.append(keep ? c : '_');
    }
    return sb.toString();
  }

  /**
   * Builds a Java string literal for generated source, escaping backslash, quote, newline, return,
   * tab and form feed; all other characters are copied as they are.
   */
  private static String quote(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 2);
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '\f': sb.append("\\f"); break;
        default: sb.append(c);
      }
    }
    sb.append('"');
    return sb.toString();
  }

  /**
   * Describes one generated field by its event key and kind. hashCode uses only the key, while
   * subclass equals methods also check the kind.
   */
  public static abstract class NameAndTypePair {
    protected final String key;

    public NameAndTypePair(String key) {
      this.key = key;
    }

    public abstract String getFieldDecl();
    public abstract String getFieldName();
    public abstract String getReturnType();

    /**
     * Source for an expression that recreates this pair by its runtime class and key, without its
     * bit id.
     */
    public String getCreationString() {
      return "new " + getClass().getName() + "(" + quote(key) + ")";
    }

    public int hashCode() {
      return key.hashCode();
    }

    public boolean equals(Object rhs) {
      if (!(rhs instanceof NameAndTypePair)) {
        return false;
      }
      return key.equals(((NameAndTypePair)rhs).key);
    }

    public String toString() {
      return getReturnType() + " " + key;
    }

    /**
     * The default adds nothing to the generated compact method.
     */
    public String createCompactLogic() {
      return "";
    }

    public abstract String getEventDataConsumerMethod();
  }

  /**
   * Stored in a primitive field, whose presence is tracked by bit getId() of the present mask.
   */
  public static abstract class PrimitivePair extends NameAndTypePair {
    public PrimitivePair(String key) {
      super(key);
    }

    public void setId(int id) {
      this.id = id;
    }
    public int getId() { return id; }

    /**
     * Assigned in buildNewClass; it defaults to 0 until then.
     */
    private int id;
  }

  /**
   * Uses IntPair's int declaration under its own field prefix, so an int and a fixed-point value
   * with the same key get separate fields.
   */
  public static class FixedPointPair extends IntPair {
    public FixedPointPair(String key) {
      super(key);
    }

    public String getFieldName() {
      return "fixedPoint_" + fieldify(key);
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof FixedPointPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "fixedPointData";
    }
  }

  /**
   * Stored like BytesPair but under a blob_ field name, and reported through blobData.
   */
  public static class BlobPair extends BytesPair {
    public BlobPair(String key) {
      super(key);
    }

    public String getFieldName() {
      return "blob_" + fieldify(key);
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof BlobPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "blobData";
    }
  }

  public static class BooleanPair extends PrimitivePair {
    public BooleanPair(String key) {
      super(key);
    }

    public String getFieldDecl() {
      return "private boolean " + getFieldName() + ";";
    }

    public String getFieldName() {
      return "boolean_" + fieldify(key);
    }

    public String getReturnType() {
      return "boolean";
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof BooleanPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "booleanData";
    }
  }

  public static class LongPair extends PrimitivePair {
    public LongPair(String key) {
      super(key);
    }

    public String getFieldDecl() {
      return "private long " + getFieldName() + ";";
    }

    public String getReturnType() {
      return "long";
    }

    public String getFieldName() {
      return "long_" + fieldify(key);
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof LongPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "longData";
    }
  }

  /**
   * A long field under the date_ prefix, reported through dateData.
   */
  public static class DatePair extends LongPair {
    public DatePair(String key) {
      super(key);
    }

    public String getFieldDecl() {
      return "private long " + getFieldName() + ";";
    }

    public String getReturnType() {
      return "long";
    }

    public String getFieldName() {
      return "date_" + fieldify(key);
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof DatePair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "dateData";
    }
  }

  public static class IntPair extends PrimitivePair {
    public IntPair(String key) {
      super(key);
    }

    public String getFieldDecl() {
      return "private int " + getFieldName() + ";";
    }

    public String getReturnType() {
      return "int";
    }

    public String getFieldName() {
      return "int_" + fieldify(key);
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof IntPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "intData";
    }
  }

  /**
   * Stored in a reference field; a non-null value marks it present, so it uses no bit of the mask.
   */
  public abstract static class ObjectPair extends NameAndTypePair {
    public ObjectPair(String key) {
      super(key);
    }
  }

  public static class StringPair extends ObjectPair {
    public StringPair(String key) {
      super(key);
    }

    public String getFieldDecl() {
      return "private String " + getFieldName() + ";";
    }

    public String getFieldName() {
      return "string_" + fieldify(key);
    }

    public String getReturnType() {
      return "String";
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof StringPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "stringData";
    }

    /**
     * Generated compact replaces a non-null string with the result of BlueIntern.blueIntern.
     */
    public String createCompactLogic() {
      return "if (" + getFieldName() + " != null) { " +
        getFieldName() + " = " + BlueIntern.class.getName() + ".blueIntern(" + getFieldName() + ");" +
        "} ";
    }
  }

  public static class BytesPair extends ObjectPair {
    public BytesPair(String key) {
      super(key);
    }

    public String getFieldDecl() {
      return "private byte[] " + getFieldName() + ";";
    }

    public String getFieldName() {
      return "bytes_" + fieldify(key);
    }

    public String getReturnType() {
      return "byte[]";
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof BytesPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "bytesData";
    }
  }



  public static class IntArrayPair extends ObjectPair {
    public IntArrayPair(String key) {
      super(key);
    }

    public String getFieldDecl() {
      return "private int[] " + getFieldName() + ";";
    }

    public String getFieldName() {
      return "intarray_" + fieldify(key);
    }

    public String getReturnType() {
      return "int[]";
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof IntArrayPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "intArrayData";
    }
  }

  public static class StringArrayPair extends ObjectPair {
    public StringArrayPair(String key) {
      super(key);
    }

    public String getFieldDecl() {
      return "private String[] " + getFieldName() + ";";
    }

    public String getFieldName() {
      return "stringarray_" + fieldify(key);
    }

    public String getReturnType() {
      return "String[]";
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof StringArrayPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "stringArrayData";
    }

    /**
     * Generated compact replaces each element of the stored array in place with its
     * BlueIntern.blueIntern result.
     */
    public String createCompactLogic() {
      return "if (" + getFieldName() + " != null) { " +
        "for(int i=0; i < " + getFieldName() + ".length; i++) {" +
        getFieldName() + "[i] = " + BlueIntern.class.getName() + ".blueIntern(" + getFieldName() + "[i]);" +
        "} " +
        "} ";
    }
  }

  /**
   * A byte[][] field under the bytesarray_ prefix, reported through bytesArrayData.
   */
  public static class BytesArrayPair extends ObjectPair {
    public BytesArrayPair(String key) {
      super(key);
    }

    public String getFieldDecl() {
      return "private byte[][] " + getFieldName() + ";";
    }

    public String getFieldName() {
      return "bytesarray_" + fieldify(key);
    }

    public String getReturnType() {
      return "byte[][]";
    }

    public boolean equals(Object rhs) {
      return ((rhs instanceof BytesArrayPair)) && super.equals(rhs);
    }

    public String getEventDataConsumerMethod() {
      return "bytesArrayData";
    }
  }
}
