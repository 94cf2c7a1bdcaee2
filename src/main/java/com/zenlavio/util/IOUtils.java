/*
 * Static helpers for moving bytes between streams, files and strings, for XStream XML
 * serialization of XstreamSerializable objects, for zlib compression and for JAXB output. Every
 * serialize variant funnels into serializeToOutputStream, which writes UTF-8 XML. Every
 * deserialize variant funnels into the two-argument deserializeFromInputStream. The one-argument
 * reader builds a fresh XStream with compatibility aliases so older saved XML still loads, while
 * the overloads taking an XStream leave aliasing to the caller. Both sides use relative XPath
 * references, so what one writes the other can read.
 */
package com.zenlavio.util;

import com.zenlavio.factfinder.model.metric.ApplicationMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.HostSystemMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.LinkMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MachineMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.ProcessGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ProcessMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.appcenter.AppCenterViewState;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.SmoothingMetricAlertRule;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.license.CollectorLicenseConfiguration;
import com.zenlavio.util.io.XstreamSerializable;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.tools.ant.util.ReaderInputStream;

public class IOUtils
{
	public static final String UTF8 = "UTF-8";
	public static final Charset Utf8Charset = Charset.forName(UTF8);

	/**
	 * Copies in 4096-byte chunks until read returns -1, then flushes. Neither stream is closed, so
	 * the caller keeps ownership of both.
	 */
	public static void copy(InputStream is, OutputStream os) throws IOException
	{
		byte[] b = new byte[4096];
		int n;
		while((n = is.read(b)) != -1) os.write(b, 0, n);
		os.flush();
	}
	
	/**
	 * Overwrites dest if it exists. The nested try blocks close the output and then the input,
	 * even when opening dest or copying fails.
	 */
	public static void copyFile(File src, File dest) throws IOException
	{
		InputStream is = new FileInputStream(src);
		try
		{
			FileOutputStream os = new FileOutputStream(dest);
			try { copy(is, os); }
			finally { Closer.close(os); }
		}
		finally { Closer.close(is); }
	}

	/**
	 * Copies the file to its absolute path with ".old" appended, replacing any earlier backup. A
	 * missing file is skipped, and any failure is only logged.
	 */
	public static void backupFile(File file)
	{
		try { if(file.exists()) copyFile(file, new File(file.getAbsolutePath() + ".old")); }
		catch(Exception x) { Globals.Log.warn("Failed to backup file " + file, x); }
	}

	/**
	 * Decodes the UTF-8 bytes that serializeToOutputStream writes.
	 */
	public static String serializeToString(XstreamSerializable obj) throws IOException
	{
		return new String(serializeToBytes(obj), UTF8);
	}

	/**
	 * Logs a warning and returns null when serialization throws IOException. Unchecked exceptions
	 * still propagate.
	 */
	public static String serializeToStringNoThrow(XstreamSerializable obj)
	{
		try { return serializeToString(obj); }
		catch(IOException x)
		{
			Globals.Log.warn("Unexpected serialization exception " + x, x);
			return null;
		}
	}

	public static byte[] serializeToBytes(XstreamSerializable obj) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serializeToOutputStream(obj, os);
		// serializeToOutputStream has already closed this stream through its writer. A
		// ByteArrayOutputStream stays readable after close, so toByteArray still works.
		os.close();
		return os.toByteArray();
	}

	/**
	 * Logs any exception, checked or not, at error level and returns normally, so the caller
	 * cannot tell whether the file was written.
	 */
	public static void serializeToFileNoThrow(XstreamSerializable obj, File file)
	{
		try { serializeToFile(obj, file); }
		catch(Exception x) { Globals.Log.error("Failed to save " + file.getName() + ": " + x, x); }
	}

	/**
	 * Creating the FileOutputStream truncates an existing file before serialization starts, so a
	 * failure part way leaves a partial or empty file.
	 */
	public static void serializeToFile(XstreamSerializable serializable, File file) throws IOException
	{
		FileOutputStream os = new FileOutputStream(file);
		try { serializeToOutputStream(serializable, os); }
		finally { os.close(); }
	}
	
	/**
	 * Writes obj as UTF-8 XML. Closing the writer in the finally block also closes the caller's
	 * stream os, so nothing can be written to it afterwards.
	 */
	public static void serializeToOutputStream(XstreamSerializable obj, OutputStream os) throws IOException
	{
		XStream xstream = new XStream();
		// This mode must match the one deserializeFromInputStream sets when reading.
		xstream.setMode(XStream.XPATH_RELATIVE_REFERENCES);
		OutputStreamWriter osw = new OutputStreamWriter(new BufferedOutputStream(os), UTF8);
		ObjectOutputStream oos = xstream.createObjectOutputStream(osw);
		try { oos.writeObject(obj); }
		finally
		{
			// oos is closed before osw so whatever it still holds reaches the writer before the
			// writer flushes and closes.
			oos.close();
			osw.close();
		}
	}
	
	/**
	 * Encodes as UTF-8 to match the UTF-8 reader in deserializeFromInputStream.
	 */
	public static Object deserializeFromString(String s) throws IOException
	{
		return deserializeFromBytes(s.getBytes(UTF8));
	}
	
	public static Object deserializeFromBytes(byte[] bytes) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		try { return deserializeFromInputStream(bais); }
		finally { bais.close(); }
	}
	
	/**
	 * The given XStream gets no compatibility aliases here, and deserializeFromInputStream changes
	 * its mode and allowed types.
	 */
	public static Object deserializeFromBytes(byte[] bytes, XStream xstream) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		try { return deserializeFromInputStream(bais, xstream); }
		finally { bais.close(); }
	}
	
	public static Object deserializeFromFile(File file) throws IOException
	{
		FileInputStream fis = new FileInputStream(file);
		Object obj = null;
		try { return deserializeFromInputStream(fis); }
		finally { fis.close(); }
	}
	
	public static Object deserializeFromFile(File file, XStream xstream) throws IOException
	{
		FileInputStream fis = new FileInputStream(file);
		Object obj = null;
		try { return deserializeFromInputStream(fis, xstream); }
		finally { fis.close(); }
	}
	
	/**
	 * Builds a new XStream per call with the compatibility aliases, so old class names in stored
	 * XML map to current classes.
	 */
	public static Object deserializeFromInputStream(InputStream is) throws IOException
	{
		XStream xstream = new XStream();
		applyCompatibilityAliases(xstream);
		return deserializeFromInputStream(is, xstream);
	}
	
	/**
	 * Changes the passed XStream for later use too: it sets relative XPath references and admits
	 * only types matching com.zenlavio.** (any depth under that package) and java.net.Inet*. Input
	 * is read as UTF-8, and ois is closed in finally when it was created.
	 */
	public static Object deserializeFromInputStream(InputStream is, XStream xstream) throws IOException
	{
		Object obj = null;
		ObjectInputStream ois = null;
		try
		{
			xstream.setMode(XStream.XPATH_RELATIVE_REFERENCES);
			xstream.allowTypesByWildcard(new String[] { "com.zenlavio.**", "java.net.Inet*" });
			ois = xstream.createObjectInputStream(new InputStreamReader(new BufferedInputStream(is), UTF8));
			return ois.readObject();
		}
		catch(Exception x)
		{
			// Any exception, checked or not, is handed to SneakyThrow.sneakyThrow; the null return
			// after it is reached only if that call returns.
			SneakyThrow.sneakyThrow(x);
			return obj;
		}
		finally { Closer.close(ois); }
	}

	/**
	 * Decompresses zlib-format data such as the output of deflate, so inflate(deflate(x)) gives
	 * back x.
	 */
	public static byte[] inflate(byte[] bytes) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InflaterInputStream gzippedIS = new InflaterInputStream(new ByteArrayInputStream(bytes));
		try { IOUtils.copy(gzippedIS, baos); }
		finally { Closer.close(gzippedIS); }
		return baos.toByteArray();
	}
	
	/**
	 * Compresses into zlib format. The DeflaterOutputStream must be closed before toByteArray,
	 * since close writes the final compressed data; without it the array would be incomplete.
	 */
	public static byte[] deflate(byte[] bytes) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream gzip = new DeflaterOutputStream(baos);
		IOUtils.copy(new ByteArrayInputStream(bytes), gzip);
		gzip.close();
		return baos.toByteArray();
	}
	
	/**
	 * Maps class names found in older stored XML to their current classes. It also skips the
	 * listed fields when reading, so XML that still contains them loads without them.
	 */
	private static void applyCompatibilityAliases(XStream xstream)
	{
		xstream.aliasType("com.zenlavio.factfinder.model.metric.ApplicationMatchMetricsFinder", ApplicationMetricFieldsFinder.class);
		xstream.aliasType("com.zenlavio.factfinder.model.metric.HostSystemMetricsFinder", HostSystemMetricFieldsFinder.class);
		xstream.aliasType("com.zenlavio.factfinder.model.metric.LinkMatchMetricsFinder", LinkMetricFieldsFinder.class);
		xstream.aliasType("com.zenlavio.factfinder.model.metric.MachineMatchMetricsFinder", MachineMetricFieldsFinder.class);
		xstream.aliasType("com.zenlavio.factfinder.model.metric.ProcessGroupMatchMetricsFinder", ProcessGroupMetricFieldsFinder.class);
		xstream.aliasType("com.zenlavio.factfinder.model.metric.ProcessMatchMetricsFinder", ProcessMetricFieldsFinder.class);
		xstream.aliasType("com.zenlavio.factfinder.ui.home.HomeTabViewState", AppCenterViewState.class);
		xstream.aliasType("com.zenlavio.factfinder.model.metric.MetricTypeNames$MetricType", MetricDisplayInformation.MetricType.class);
		xstream.aliasType("com.zenlavio.ms.alerts.AlertManager$Configuration", AlertConfiguration.class);

		xstream.omitField(CollectorLicenseConfiguration.class, "licenseLimit");
		xstream.omitField(SmoothingMetricAlertRule.class, "lastFiredTime");
		xstream.omitField(ApplicationPolicy.class, "appFinder");
		xstream.omitField(ApplicationPolicy.class, "tracingRules");
	}

	/**
	 * Creates a temp file with prefix factfinder and the given suffix (null gives .tmp) and marks
	 * it for deletion when the JVM exits. The input stream is closed in every case, so the caller
	 * gives up ownership of it.
	 */
	public static File createTempFileFromResourceStream(InputStream is, String extension) throws IOException
	{
		OutputStream os = null;
		try
		{
			File tmpFile = File.createTempFile("factfinder", extension);
			tmpFile.deleteOnExit();
			os = new FileOutputStream(tmpFile);
			copy(is, os);
			return tmpFile;
		}
		finally
		{
			Closer.close(is);
			Closer.close(os);
		}
	}
	
	/**
	 * Overwrites file with the stream's content and closes the input stream too, even on failure.
	 */
	public static void copyToFileFromStream(InputStream is, File file) throws IOException
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(file);
			copy(is, os);
		}
		finally
		{
			Closer.close(is);
			Closer.close(os);
		}
	}
	
	/**
	 * Turns the string into bytes through Ant's ReaderInputStream and writes them via
	 * copyToFileFromStream.
	 */
	public static void copyToFileFromString(String content, File file) throws IOException
	{
		copyToFileFromStream(new ReaderInputStream(new StringReader(content)), file);
	}
	
	/**
	 * Reads with FileReader, the platform default charset, and appends the system line separator
	 * after every line, the last one included. For example, a file holding a, newline, b returns a
	 * + separator + b + separator, and an empty file returns an empty string.
	 */
	public static String fileToString(File file) throws IOException
	{
	    BufferedReader reader = new BufferedReader(new FileReader(file));
		try
	    {
			String line = null;
			StringBuilder stringBuilder = new StringBuilder();
	        String ls = System.getProperty("line.separator");
	        while((line = reader.readLine()) != null)
	        {
	            stringBuilder.append(line);
	            stringBuilder.append(ls);
	        }
	        return stringBuilder.toString();
	    }
	    finally { Closer.close(reader); }
	}
	
	public static byte[] fileToBytes(File file) throws IOException
	{
		// The buffer is presized to the file length. When exactly that many bytes were read the
		// raw buffer is returned; if the file changed size while being read, toByteArray is used
		// instead.
		final int length = (int)file.length();
		BlueByteArrayOutputStream baos = new BlueByteArrayOutputStream(length);
		FileInputStream fis = new FileInputStream(file);
		try
		{
			IOUtils.copy(fis, baos);
			return baos.size() == length ? baos.getRawByteBuffer() : baos.toByteArray();
		}
		finally { Closer.close(fis); }
	}
	
	/**
	 * Marshals o as indented UTF-8 XML into file, building a JAXB context from the given classes
	 * on each call. The file stream is closed even when marshalling fails.
	 */
	public static void serializeJaxbObject(Class<?>[] classes, Object o, File file) throws FileNotFoundException, JAXBException
	{
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(file);
			JAXBContext context = JAXBContext.newInstance(classes, null);
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_ENCODING, UTF8);
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			m.marshal(o, fos);
		}
		finally { Closer.close(fos); }
	}
}
