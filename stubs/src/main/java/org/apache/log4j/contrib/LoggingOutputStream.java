/*
 * Stand-in for org.apache.log4j.contrib.LoggingOutputStream (a log4j 1.2 contribution that is not
 * published in any Maven repository). Written from its use in Globals, which wraps it in a
 * PrintStream to send System.out and System.err into a log4j logger.
 * Each complete line written to the stream becomes one log event at the given level; empty lines
 * are dropped and a trailing '\r' is removed.
 */
package org.apache.log4j.contrib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class LoggingOutputStream extends OutputStream
{
	/** A partial line that grows beyond this is logged without waiting for its end. */
	private static final int MaxLine = 64 * 1024;

	private final Category category;
	private final Priority priority;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream(256);
	private boolean closed;
	/** An appender that writes to the redirected stream would otherwise log its own output forever. */
	private final ThreadLocal<Boolean> logging = new ThreadLocal<Boolean>();

	public LoggingOutputStream(Category category, Priority priority)
	{
		if(category == null) throw new IllegalArgumentException("category must not be null");
		if(priority == null) throw new IllegalArgumentException("priority must not be null");
		this.category = category;
		this.priority = priority;
	}

	@Override
	public synchronized void write(int b) throws IOException
	{
		if(closed) throw new IOException("The stream has been closed.");
		if(b == '\n')
		{
			emit();
			return;
		}
		line.write(b);
		if(line.size() >= MaxLine) emit();
	}

	/** Lines are logged when they end, so a flush in the middle of a line keeps it whole. */
	@Override
	public void flush()
	{
	}

	@Override
	public synchronized void close()
	{
		if(closed) return;
		emit();
		closed = true;
	}

	private void emit()
	{
		byte[] bytes = line.toByteArray();
		line.reset();
		int len = bytes.length;
		if(len > 0 && bytes[len - 1] == '\r') len--;
		if(len == 0 || Boolean.TRUE.equals(logging.get())) return;
		logging.set(Boolean.TRUE);
		try
		{
			category.log(priority, new String(bytes, 0, len));
		}
		finally
		{
			logging.remove();
		}
	}
}
