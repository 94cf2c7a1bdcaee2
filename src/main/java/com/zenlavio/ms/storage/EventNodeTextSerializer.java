/*
 * Converts event node trees to a line-based text form and back. Writing walks the tree depth
 * first: printEventNode prints one line per node, an inner TextEventDataConsumer turns each typed
 * field into a tagged token, and kids follow with one more tab. Reading reverses this with a stack
 * of open nodes whose depth follows each line's leading tabs, and a regex that finds every
 * name=<Type:value> token on the line. Strings are URL-encoded and byte data Base64-encoded before
 * writing, and the token pattern only accepts values without whitespace.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DataUtils;
import com.zenlavio.util.SneakyThrow;
import com.jidesoft.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

// Each field is written as name=<Type:value> followed by a space, one node per line;
// each kid is indented by one more tab than its parent.

public class EventNodeTextSerializer
{
    /**
     * One instance per node line; it writes each field straight into the shared PrintWriter in the
     * order iterateData reports fields.
     */
    private static class TextEventDataConsumer implements EventDataConsumer
    {
	private final PrintWriter printStream;

	public TextEventDataConsumer(PrintWriter printStream)
	{
	    this.printStream = printStream;
	}

	@Override
	public void booleanData(String name, boolean value)
	{
	    printLine(EventNodeDataType.Boolean, name, Boolean.toString(value));
	}

	@Override
	public void intData(String name, int value)
	{
	    printLine(EventNodeDataType.Int32, name, Integer.toString(value));
	}

	@Override
	public void longData(String name, long value)
	{
	    printLine(EventNodeDataType.Int64, name, Long.toString(value));
	}

	@Override
	public void dateData(String name, long value)
	{
	    printLine(EventNodeDataType.JavaTimestamp, name, Long.toString(value));
	}

	@Override
	public void stringData(String name, String value)
	{
	    printLine(EventNodeDataType.String, name, stringEncode(value));
	}

	@Override
	public void bytesData(String name, byte[] bytes)
	{
	    printLine(EventNodeDataType.Bytes, name, encodeBase64(bytes));
	}

	@Override
	public void bytesArrayData(String name, byte[][] bytesSets)
	{
	    StringBuilder array = new StringBuilder();
	    // Elements are Base64 strings joined by commas, and the reader splits on commas, which the
	    // Base64 alphabet does not contain.
	    for (byte[] bytes: bytesSets)
	    {
		if (array.length() == 0)
		    array.append('[');
		else 
		    array.append(',');
		
		array.append(encodeBase64(bytes));
	    }
	    array.append(']');
	    
	    printLine(EventNodeDataType.BytesArray, name, array.toString());
	}

	@Override
	public void intArrayData(String name, int[] intArray)
	{
	    // Arrays.toString gives "[1, 2, 3]" and removing spaces gives "[1,2,3]", keeping the value
	    // free of whitespace; an empty array gives "[]".
	    printLine(EventNodeDataType.IntArray, name, Arrays.toString(intArray).replace(" ", ""));
	}

	@Override
	public void stringArrayData(String name, String[] stringArray)
	{
	    StringBuilder array = new StringBuilder();
	    for (String value: stringArray)
	    {
		if (array.length() == 0)
		    array.append('[');
		else
		    array.append(',');
		
		// Each encoded element is wrapped in quotes, and the reader strips them again.
		array.append('"');
		array.append(stringEncode(value));
		array.append('"');
	    }
	    array.append(']');
	    
	    printLine(EventNodeDataType.StringArray, name, array.toString());
	}

	@Override
	public void fixedPointData(String name, int value)
	{
	    printLine(EventNodeDataType.FixedPoint, name, Integer.toString(value));
	}

	@Override
	public void blobData(String name, byte[] bytes)
	{
	   printLine(EventNodeDataType.Blob, name, encodeBase64(bytes));	   
	}
	
	private void printLine(String typeTag, String name, String value)
	{
	    // The name is printed as given, and the reader takes the name as the run of non-whitespace
	    // before '='.
	    printStream.print(String.format("%s=<%s:%s> ", name, typeTag, value));
	}
    }

    public String serializeEventToString(IEventNode rootNode)
    {
	ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
	PrintWriter writer = new PrintWriter(new OutputStreamWriter(bufferStream, DataUtils.Utf8Charset));
	try 
	{
	    serializeEvent(writer, rootNode);
	    // Must come before toString, or characters still held in the writers' buffers would be
	    // missing from the result.
	    writer.flush();
	    return bufferStream.toString("UTF-8");
	} catch (UnsupportedEncodingException e)
	{
	    // UTF-8 is a charset every Java platform must support, so this branch is not reached in
	    // practice; SneakyThrow rethrows the checked exception without a declaration.
	    SneakyThrow.sneakyThrow(e);
	    return null;
	} finally
	{
	    Closer.close(writer);
	    Closer.close(bufferStream);
	}	
    }
    
    public void serializeEvent(PrintWriter writer, IEventNode rootNode)
    {
	printEventNode(writer, rootNode, "");
	
	// blank lines separate events
	writer.print("\n");
    }

    private void printEventNode(PrintWriter writer, IEventNode eventNode, String indent)
    {
	writer.print(indent);
	// All of a node's fields go on one line before any of its kids are printed.
	eventNode.iterateData(new TextEventDataConsumer(writer));
	writer.print("\n");
	for (IEventNode child: eventNode.getKids())
	{
	    printEventNode(writer, child, indent + "\t");
	}
	
    }
    
    /**
     * Reading stops at the first empty line, so only the first event of a multi-event string is
     * parsed into the returned new root.
     */
    public EventNode deserializeEvent(String textEvent) throws IOException
    {
	// Have to keep track of where you are in tree so kids can be added to parent.	
	Stack<EventNode> currentNodes = new Stack<EventNode>();
	EventNode rootNode = new EventNode();	
	currentNodes.push(rootNode);
	
	LineNumberReader reader = new LineNumberReader(new StringReader(textEvent));
	String line;
	while ((line = reader.readLine()) != null && !StringUtils.isEmpty(line))
	{  
	    // Each tab indentation is one generation away from root node.	
	    int localTabCount = 0;
	    // The pattern can match zero tabs at the start, so find always succeeds and the group
	    // length is the count of leading tabs.
	    Matcher matcher = Pattern.compile("(\t*)").matcher(line); 
	    if (matcher.find())
	    {
		String result = matcher.group();
		localTabCount = result.length();		
	    }

	    // In the case where we've moved up the tree one or more generations, we need to remove
	    // the appropriate number of nested trees.	
	    while (currentNodes.size() > localTabCount + 1)
	    {
		currentNodes.pop();
	    }
	    
	    // a line at the same depth as the current node starts a sibling of it
	    if (currentNodes.size() > 1 && currentNodes.size() == localTabCount + 1)
	    {
		// With only the root on the stack this step is skipped, so a second unindented line adds
		// its fields to the same root rather than starting a new node.
		currentNodes.pop();
		pushNewKid(currentNodes);
	    }
	    
	    // A jump of more than one level creates empty intermediate nodes: right after the root
	    // line, a line with two tabs pushes an empty child and then the grandchild that gets the
	    // fields.
	    while (currentNodes.size() < localTabCount + 1)
	    {
		pushNewKid(currentNodes);
	    }


		
	    // The value may be empty (\S*), which an empty string or empty byte array produces.
	    Matcher matcher2 = Pattern.compile("(\\S+)=<(\\S+):(\\S*)>").matcher(line);
	    while (matcher2.find())
	    {	  
		// Interned because the same field names repeat on every line and every event.
		String fieldName = matcher2.group(1).intern();
		String type = matcher2.group(2);
		String valueStr = matcher2.group(3);
		EventNode currentNode = currentNodes.peek();
		
		if (type.equals(EventNodeDataType.Boolean)) 
		{
		    currentNode.addBooleanData(fieldName, Boolean.parseBoolean(valueStr));
		} else if (type.equals(EventNodeDataType.Bytes)) 
		{
		    byte[] bytes = decodeBase64(valueStr); 
		    currentNode.addByteData(fieldName, bytes);
		} else if (type.equals(EventNodeDataType.FixedPoint)) 
		{
		    currentNode.addFixedPointData(fieldName, Integer.parseInt(valueStr));
		} else if (type.equals(EventNodeDataType.Int32)) 
		{
		    int value = Integer.parseInt(valueStr);
		    currentNode.addIntData(fieldName, value);
		} else if (type.equals(EventNodeDataType.Int64)) 
		{
		    long longValue = Long.parseLong(valueStr);
		    currentNode.addLongData(fieldName, longValue);
		} else if (type.equals(EventNodeDataType.JavaTimestamp)) 
		{
		    long dateValue = Long.parseLong(valueStr);
		    currentNode.addDateData(fieldName, dateValue);
		} else if (type.equals(EventNodeDataType.String)) 
		{
		    currentNode.addStringData(fieldName, stringDecode(valueStr));
		} else if (type.equals(EventNodeDataType.UInt16)) 
		{
		    // UInt16 values are stored as ordinary int data.
		    currentNode.addIntData(fieldName, Integer.parseInt(valueStr));
		} else if (type.equals(EventNodeDataType.Blob))
		{
		    byte[] bytes = decodeBase64(valueStr);
		    currentNode.addBlobData(fieldName, bytes);
		} else if (type.equals(EventNodeDataType.IntArray))
		{
		    // "[1,2]" becomes "1,2" and then {1, 2}; "[]" strips to an empty string, which
		    // StringUtils.split turns into zero elements.
		    String[] values = StringUtils.split(StringUtils.strip(valueStr, "[]"), ',');
		    int[] ints = new int[values.length];
		    for (int i = 0; i < values.length; i++)
			ints[i] = Integer.parseInt(values[i]);
		    currentNode.addIntArrayData(fieldName, ints);
		} else if (type.equals(EventNodeDataType.StringArray))
		{
		    // The writer adds '[' only before the first element, so an empty array is "]" alone.
		    // URL encoding escapes brackets, quotes and commas, so they only delimit elements.
		    String[] values = StringUtils.split(StringUtils.strip(valueStr, "[]"), ',');
		    for (int i = 0; i < values.length; i++)
			values[i] = stringDecode(StringUtils.strip(values[i], "\""));
		    currentNode.addStringArrayData(fieldName, values);
		} else if (type.equals(EventNodeDataType.BytesArray))
		{
		    // An empty array is "]" alone, while "[]" holds one empty element.
		    String[] values = valueStr.startsWith("[")
			? valueStr.substring(1, valueStr.length() - 1).split(",", -1) : new String[0];
		    byte[][] bytesSets = new byte[values.length][];
		    for (int i = 0; i < values.length; i++)
			bytesSets[i] = decodeBase64(values[i]);
		    currentNode.addBytesArrayData(fieldName, bytesSets);
		}
		else
		{
		    // An unknown tag aborts the whole parse, as do malformed numbers through the parse
		    // calls.
		    throw new UnsupportedOperationException();
		}
	    }
	}
	
	Closer.close(reader);
	return rootNode;
    }

    /**
     * The new node is attached as a kid of the current top and then becomes the top itself.
     */
    private void pushNewKid(Stack<EventNode> currentNodes)
    {
	EventNode newChild = new EventNode();
	currentNodes.peek().addKid(newChild);
	currentNodes.push(newChild);	
    }

    private static String encodeBase64(byte[] bytes) 
    {
	return Base64.encodeBytes(bytes, 8);
    }

    private static byte[] decodeBase64(String valueStr) 
    {
	return Base64.decode(valueStr);
    }

    private static String stringEncode(String value)
    {	
	try
	{
	    // Spaces become '+' and characters such as '=', '<', '>', ':', ',' and '"' become %XX
	    // escapes, so "a b=c" is written as "a+b%3Dc" and cannot break the token pattern.
	    return URLEncoder.encode(value, "UTF-8");
	} catch (UnsupportedEncodingException e)
	{
	    SneakyThrow.sneakyThrow(e);
	    // Needed only to satisfy the compiler, since it cannot tell that sneakyThrow never
	    // returns.
	    throw new RuntimeException();
	}
    }
	
    private static String stringDecode(String valueStr) throws UnsupportedEncodingException 
    {
	// Reverses stringEncode, turning '+' back into a space.
	return URLDecoder.decode(valueStr, "UTF-8");
    }

}
