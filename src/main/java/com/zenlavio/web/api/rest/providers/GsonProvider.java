package com.zenlavio.web.api.rest.providers;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.web.WebServer;
import com.zenlavio.web.api.json.BlueExclusions;
import com.zenlavio.web.api.utils.BlueHttpHeaders;
import com.google.common.base.MoreObjects;
import com.google.common.primitives.Doubles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/* This  is the Jersey provider that is responsible for serializing the results for non-streaming
   output returned by the REST API to the client.  It uses Gson to translate the object-model that
   was constructed by the controllers into JSON for the client. */

@Provider
@Produces({ "application/json", "text/json" })
public class GsonProvider implements MessageBodyWriter<Object> {

    @SuppressWarnings("unchecked")
    @Override
    public long getSize(Object t, Class<?> cls, Type type, Annotation[] as, MediaType mt) {
        // Returning -1 tells JAX-RS the length is unknown, so no Content-Length is taken from this
        // writer.
        return -1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isWriteable(Class<?> cls, Type type, Annotation[] as, MediaType mt) {
        // Every entity type but String goes through Gson; a String (a JSON text such as the stored
        // map of /api/map) is left to Jersey's String writer, so it reaches the client as it is.
        return cls != String.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void writeTo(Object t, Class<?> cls, Type type, Annotation[] as, MediaType mt,
                        MultivaluedMap<String, Object> httpHeaders,
                        OutputStream entityStream) throws IOException, WebApplicationException {
        serializeJsonToStream(t, cls, type, mt, httpHeaders, entityStream);
    }

    protected void serializeJsonToStream(Object t, Class<?> cls,
                                         Type type, MediaType mt,
                                         MultivaluedMap<String, Object> httpHeaders,
                                         OutputStream entityStream)
    {
        JsonWriter writer = null;
        try {
            String enc = Charset.isSupported("UTF-8") ? "UTF-8" :Charset.defaultCharset().toString();
            writer = new JsonWriter(new OutputStreamWriter(entityStream, enc));
            // The X-Version request header picks the Gson version; with no headers map the default
            // version applies.
            Gson gson = buildGson(httpHeaders == null ? null : httpHeaders.getFirst(BlueHttpHeaders.X_VERSION));
            Globals.Log.debug("Serializing " + cls.getName());
            writer.setIndent("  ");
            gson.toJson(t, type, writer);
        } catch (Exception ex) {
            // Failures are logged and rethrown; buffered partial JSON is not flushed to the
            // response.
            logError(cls, type, mt, ex);
            writer = null;
            throw new WebApplicationException(ex);
        } finally {
            try {
                if (writer != null) {
                    // Closing the writer flushes buffered output and closes the entity stream
                    // under it.
                    writer.close();
                }
            } catch (Exception ex) {
                logError(cls, type, mt, ex);
            }
        }
    }

    protected void logError(Class<?> cls, Type type, MediaType mt, Exception ex) {
        Globals.Log.error("Error serializing " + cls.getSimpleName() + " to JSON: " +
                          "type=" + type + ", " +
                          "mime=" + mt + "; " + ex, ex);
    }

    private Gson buildGson(Object version) {
        String versionString = version == null ? "" : version.toString();
        GsonBuilder gb = new GsonBuilder();
        gb.addSerializationExclusionStrategy(new BlueExclusions())
          .disableHtmlEscaping()
          .enableComplexMapKeySerialization()
          .disableInnerClassSerialization()
          .serializeNulls()
          .setVersion(MoreObjects.firstNonNull(Doubles.tryParse(versionString), WebServer.API_VERSION))
          .setPrettyPrinting();
        return gb.create();
    }
}
