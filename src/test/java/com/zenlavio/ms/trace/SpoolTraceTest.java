package com.zenlavio.ms.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.requestmetric.RequestIdManager;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A trace session's spool file as the trace viewer of SpoolTraceReader -gui reads it (the text dump
 * is SpoolTraceReaderTest's), and a session that captured nothing.
 */
public class SpoolTraceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static SpoolTraceWriter writer(File f) throws Exception {
		return new SpoolTraceWriter(f, UUID.randomUUID(), UUID.randomUUID(), "app01", System.currentTimeMillis(), 60000,
				null, Collections.singleton("http"));
	}

	private static void awaitClosed(File f) throws Exception {
		for (int i = 0; i < 100; i++) {
			SpoolTraceReader reader = new SpoolTraceReader(f);
			long end = reader.getActualEndTime();
			reader.close();
			if (end != 0) return;
			Thread.sleep(50); // the writer thread fills in the end time when it has finished
		}
	}

	/** A full trace log (version 1: a request's events in its RequestLog blob) gives the viewer one entry per request event. */
	@Test
	public void fullTraceLogReadsBackAsTraceTreeForTheViewer() throws Exception {
		File f = tmp.newFile("t.spool");
		SpoolTraceWriter w = writer(f);
		long requestId = 42L;
		ModelGraph graph = new ModelGraph();
		RequestIdManager ids = graph.getRequestIdManager();
		ids.setRequestPattern(requestId, "POST /app/cart");

		w.handleLog(serverRequestLog(requestId), System.currentTimeMillis(), ids);
		w.close();
		awaitClosed(f);

		SpoolTraceReader reader = new SpoolTraceReader(f);
		assertEquals("app01", reader.getAgentName());
		Map<String, ArrayList<IEventNode>> byPattern = new HashMap<String, ArrayList<IEventNode>>();
		reader.dump(null, byPattern, null, null);
		reader.close();
		assertEquals(Collections.singleton("POST /app/cart"), byPattern.keySet());
		IEventNode event = byPattern.get("POST /app/cart").get(0);
		assertEquals(120, event.getIntData("ResponseTime"));
		// what SpoolTraceReader -gui hands to the viewer
		TraceViewerUtils.TraceViewerEntries entries = TraceViewerUtils.buildTraceViewerEntries(SpoolTraceReader.remap(byPattern), null, null);
		assertEquals(1, entries.size());
	}

	/** A log whose other request came without its RequestLog still reads back the request that had one. */
	@Test
	public void requestWithoutRequestLogLeavesTheOtherRequestReadable() throws Exception {
		File f = tmp.newFile("partial.spool");
		SpoolTraceWriter w = writer(f);
		RequestIdManager ids = new ModelGraph().getRequestIdManager();
		ids.setRequestPattern(42L, "POST /app/cart");
		ids.setRequestPattern(43L, "GET /app/home");

		EventNode kidWithoutLog = new EventNode();
		kidWithoutLog.addLongData("RequestID", 43L);
		EventNode log = serverRequestLog(42L);
		log.addKid(kidWithoutLog);
		w.handleLog(log, System.currentTimeMillis(), ids);
		w.close();
		awaitClosed(f);

		SpoolTraceReader reader = new SpoolTraceReader(f);
		Map<String, ArrayList<IEventNode>> byPattern = new HashMap<String, ArrayList<IEventNode>>();
		reader.dump(null, byPattern, null, null);
		reader.close();
		assertEquals(Collections.singleton("POST /app/cart"), byPattern.keySet());
		assertEquals(120, byPattern.get("POST /app/cart").get(0).getIntData("ResponseTime"));
	}

	/** A session that captured nothing leaves no file, so no empty trace is listed or viewed. */
	@Test
	public void traceWithNoDataLeavesNoFile() throws Exception {
		File f = tmp.newFile("empty.spool");
		SpoolTraceWriter w = writer(f);
		assertTrue(w.isEmpty());
		w.close();
		for (int i = 0; i < 50 && f.exists(); i++) Thread.sleep(50);
		assertFalse(f.exists());
	}

	/** A ServerRequestLog as a collector sends it: one request with a 120 ms RequestLog. */
	private static EventNode serverRequestLog(long requestId) throws Exception {
		EventNode request = new EventNode();
		request.addLongData("RequestID", requestId);
		request.addIntData("ResponseTime", 120);
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		new EventBufferEmitter().emit(request, blob);
		EventNode kid = new EventNode();
		kid.addLongData("RequestID", requestId);
		kid.addBlobData("RequestLog", IOUtils.deflate(blob.toByteArray()));
		EventNode log = new EventNode();
		log.addStringData("Type", "ServerRequestLog");
		log.addIntData("LogVersion", TraceModeConstants.GzippedLogVersion);
		log.addLongData("TraceEventId", 1L);
		log.setDataDictionaryFromWire(new String[0]);
		log.addKid(kid);
		return log;
	}
}
