/*
 * Moves a model graph between server and client as gzip-compressed Java-serialized bytes, with an
 * optional set of application policies. The bytes travel with the object, but the decoded graph is
 * transient. So the receiver decodes on the first getModelGraphOnly call and caches the result,
 * and getModelGraphWithAppModel then applies the policies, discovering them from the graph when
 * none were given. Static factories choose the source of the bytes: a full graph, a machine, app
 * or correlatron submodel, existing bytes, or a local graph kept without bytes. The static byteify
 * and unbyteify helpers perform the round trip and log time and size.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.AppDiscoveryUtils;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.Closer;
import com.zenlavio.util.io.BlueSerializable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class RmiModel implements BlueSerializable {
   public static final long serialVersionUID = 1268548554630755611L;
   /**
    * Null only for objects from createWrapperForLocalNonSerializedModel, whose
    * getCompressedModelGraphBytes therefore returns null.
    */
   private final byte[] compressedModelGraph;
   /**
    * Not final: when no policies were supplied, getModelGraphWithAppModel discovers them and keeps
    * the result here.
    */
   private Set<ApplicationPolicy> policies;
   /**
    * Transient, so it is not sent; on the receiving side it starts null and getModelGraphOnly
    * rebuilds it from the bytes.
    */
   private transient ModelGraph unserializedLocalModel;

   private RmiModel(byte[] compressedModelGraph, Set<ApplicationPolicy> policies, ModelGraph unserializedLocalModel) {
      this.compressedModelGraph = compressedModelGraph;
      this.policies = policies;
      this.unserializedLocalModel = unserializedLocalModel;
   }

   public ModelGraph getModelGraphWithAppModel() throws IOException {
      ModelGraph model = this.getModelGraphOnly();
      long start = System.currentTimeMillis();
      if (this.policies == null) {
         // The discovered set is stored, so discovery runs once per object unless it returns null.
         this.policies = AppDiscoveryUtils.discoverPoliciesIfAllowed(model);
      }

      model.getAppModel().updateDiscoveredAppPolicies(this.policies);
      // start is taken after decoding, so elapsed covers only policy discovery and the app model
      // update.
      long elapsed = System.currentTimeMillis() - start;
      Globals.Log.info("UpdateApplicationPolicies took " + elapsed + "ms for " + model.getAppModel().getAppListSize() + " apps");
      return model;
   }

   public byte[] getCompressedModelGraphBytes() {
      return this.compressedModelGraph;
   }

   public ModelGraph getModelGraphOnly() throws IOException {
      // Later calls return the cached graph; a local wrapper already holds its graph, so nothing
      // is decoded.
      if (this.unserializedLocalModel == null) {
         this.unserializedLocalModel = unbyteifyModelGraph(this.compressedModelGraph);
      }

      return this.unserializedLocalModel;
   }

   public static RmiModel createFromBytes(byte[] compressedModelGraph, Set<ApplicationPolicy> policies) throws IOException {
      return new RmiModel(compressedModelGraph, policies, null);
   }

   /**
    * Null policies here mean the receiver discovers them when getModelGraphWithAppModel is called.
    */
   public static RmiModel createFromBytes(byte[] compressedModelGraph) throws IOException {
      return new RmiModel(compressedModelGraph, null, null);
   }

   public static RmiModel createWrapperForLocalNonSerializedModel(ModelGraph model) throws IOException {
      return new RmiModel(null, null, model);
   }

   public static RmiModel create(ModelGraph model, Set<ApplicationPolicy> policies) throws IOException {
      return new RmiModel(byteifyModelGraph(model), policies, null);
   }

   public static RmiModel createMachineFullDetailsSubmodel(Machine machine) throws IOException {
      return new RmiModel(ModelGraph.serializeMachineFullDetailsSubmodel(machine), null, null);
   }

   public static RmiModel createAppSubmodel(Application app, Set<ApplicationPolicy> policies) throws IOException {
      return new RmiModel(ModelGraph.serializeAppSubmodel(app), policies, null);
   }

   public static RmiModel createCorrelatronSubmodel(Application app, Set<ApplicationPolicy> policies) throws IOException {
      return new RmiModel(ModelGraph.serializeCorrelatronSubmodel(app), policies, null);
   }

   public static byte[] byteifyModelGraph(ModelGraph model) throws IOException {
      long start = System.currentTimeMillis();
      // An initial capacity of 512000 bytes avoids repeated array growth for large graphs.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(512000);
      ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new GZIPOutputStream(baos)));
      out.writeObject(model);
      // Closing flushes the buffer and writes the gzip trailer; reading baos before this would
      // give incomplete data.
      out.close();
      byte[] compressedBytes = baos.toByteArray();
      long elapsed = System.currentTimeMillis() - start;
      // Integer division: 1500 bytes logs as 1kb.
      Globals.Log.info("Serialize+compress model took " + elapsed + "ms and compressed size is " + compressedBytes.length / 1024 + "kb");
      return compressedBytes;
   }

   public static ModelGraph unbyteifyModelGraph(byte[] compressedModelGraph) throws IOException {
      return unbyteifyModelGraph(new ByteArrayInputStream(compressedModelGraph), compressedModelGraph.length);
   }

   public static ModelGraph unbyteifyModelGraph(InputStream inStream, long compressedModelGraphSize) throws IOException {
      long start = System.currentTimeMillis();
      GZIPInputStream gzIn = new GZIPInputStream(new BufferedInputStream(inStream));

      ModelGraph model;
      try {
         ObjectInputStream objIn = new ObjectInputStream(new BufferedInputStream(gzIn));
         model = (ModelGraph)objIn.readObject();
      } catch (ClassNotFoundException e) {
         // Wrapped so every failure reaches callers as an IOException.
         throw new IOException(e);
      } finally {
         // Closing gzIn also closes inStream, including the FileInputStream passed in by the File
         // overload.
         Closer.close(gzIn);
      }

      long elapsed = System.currentTimeMillis() - start;
      Globals.Log.info("Decompress+deserialize model took " + elapsed + "ms and compressed size was " + compressedModelGraphSize / 1024L + "kb");
      return model;
   }

   public static ModelGraph unbyteifyModelGraph(File file) throws IOException {
      FileInputStream in = new FileInputStream(file);

      ModelGraph model;
      try {
         // file.length() is used only for the size in the log line.
         model = unbyteifyModelGraph(in, file.length());
      } finally {
         Closer.close(in);
      }

      return model;
   }

   /**
    * Any Exception, including runtime failures during deserialization, is logged and turned into
    * null, so callers must check for null.
    */
   public static ModelGraph safeUnbyteifyModelGraph(byte[] compressedModelGraph) {
      try {
         return unbyteifyModelGraph(compressedModelGraph);
      } catch (Exception e) {
         Globals.Log.error("Can't unbyteify: " + e);
         return null;
      }
   }
}
