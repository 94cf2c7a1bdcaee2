/*
 * Command-line tool that dumps the PropertyMap events of storage files as text. For each argument
 * it reads the file through StringInspector.processFile, collects every PropertyMap node into a
 * set, then writes each one's Pid, its keys and their values, cleaned with
 * StringInspector.cleanupIllegalChars, to a UTF-8 file named after the input plus ".txt". A
 * failure on one file is printed, and the loop moves on to the next.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DataUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashSet;

public class PropertyMapInspector
{
	private PrintWriter outputStream;

	@SuppressWarnings({"unchecked", "UseOfSystemOutOrSystemErr"})
	public void execute(String[] fileNames) throws Exception
	{
		for (String fileName : fileNames)
		{
			System.out.println("Trying " + fileName);
			try
			{
                // Example: input data/a.ndat is written to data/a.ndat.txt beside it.
                final File outputStreamFile = new File(fileName + ".txt");
				outputStream = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputStreamFile), DataUtils.Utf8Charset));

				final HashSet<IEventNode> propertyMaps = new HashSet<IEventNode>();
 				StringInspector.processFile(fileName, new ZenlaVioEventListener() {
				   public void eventsHappened(IEventBundle events) {
					   for (IEventNode node : events.getEvents()) {
						   if ("PropertyMap".equals(node.getType())) {
							   propertyMaps.add(node);
						   }
					   }
				   }
			   });

				for(IEventNode propertyMap : propertyMaps) {
					outputStream.println("PropertyMap for PID=" + propertyMap.getIntData("Pid"));
					// A PropertyMap's children are its keys, and each key's children are its
					// values, printed one and two tabs deep.
					for (IEventNode mapKey : propertyMap.getKids()) {
						outputStream.println("\t" + mapKey.getStringData("PropertyKey"));
						for (IEventNode propertyValue : mapKey.getKids()) {
							String content = propertyValue.getStringData("PropertyValue");
							outputStream.println("\t\t" + StringInspector.cleanupIllegalChars(content));
						}
					}
					outputStream.println("");
				}

				Closer.close(outputStream);

			} catch (Exception ex)
			{
				System.out.println("Bailed on " + fileName + " with exception: " + ex.getMessage());
			}
			finally
			{
				if (outputStream != null)
				{
					Closer.close(outputStream);
				}
			}
			System.out.println("");
		}
	}

	public static void main(String[] args) throws Exception
	{
		new PropertyMapInspector().execute(args);
	}
}
