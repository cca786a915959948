package com.syveza.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log. A message has a level from 1 (error) to 10 (most detailed); messages above the cutoff
 * level are dropped. Lines go to stderr until setLogFileName names a file, which is then kept in
 * the logs folder of the root dir (Utilities).
 */
public class TraceMgr
{
	public static final int DEFAULT_WARNING_LEVEL = 2;
	public static final int DEFAULT_TRACE_LEVEL = 5;
	public static final int DEFAULT_CUTOFF_LEVEL = 3;

	/** Set with -Dajaxswing.traceLevel=1..10. */
	private static int cutoffLevel = Integer.getInteger("ajaxswing.traceLevel", DEFAULT_CUTOFF_LEVEL);

	private static PrintStream out = System.err;

	/**
	 * SimpleDateFormat keeps state between calls, so trace formats under the class lock.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static int getCutoffLevel()
	{
		return cutoffLevel;
	}

	/** There are no per-class levels: every class has the cutoff level. */
	public static int getTraceLevel(Class cls)
	{
		return cutoffLevel;
	}

	/**
	 * Opens (appending) the log file of the given bare name in &lt;root&gt;/logs, creating the folder.
	 * If it cannot be opened, logging stays where it was.
	 */
	public static synchronized void setLogFileName(String name)
	{
		File file = new File(Utilities.getFullPath("logs"), name);
		try
		{
			file.getParentFile().mkdirs();
			// Autoflush is on, so each line reaches the file as it is written.
			PrintStream newOut = new PrintStream(new FileOutputStream(file, true), true);
			// System.err is never closed. Only a previously opened log file is.
			if(out != System.err)
				out.close();
			out = newOut;
		}
		catch(Exception x)
		{
			// This runs before out is replaced, so the failure is written to the previous stream.
			trace(TraceMgr.class, "Failed to open log file " + file, x, 1);
		}
	}

	public static synchronized void newLine()
	{
		out.println();
	}

	public static void trace(String message)
	{
		trace(null, message, null, DEFAULT_TRACE_LEVEL);
	}

	public static void trace(String message, int level)
	{
		trace(null, message, null, level);
	}

	public static void trace(String message, Throwable x)
	{
		trace(null, message, x, 1);
	}

	public static void trace(String message, Throwable x, int level)
	{
		trace(null, message, x, level);
	}

	public static void trace(Object source, String message)
	{
		trace(source, message, null, DEFAULT_TRACE_LEVEL);
	}

	public static void trace(Object source, String message, int level)
	{
		trace(source, message, null, level);
	}

	public static void trace(Object source, String message, Throwable x)
	{
		trace(source, message, x, 1);
	}

	/**
	 * Writes one line: time, level, thread name, source class (source is an instance or a Class)
	 * and message, then the stack trace of x if given.
	 */
	public static void trace(Object source, String message, Throwable x, int level)
	{
		// The check runs before any lock is taken, so dropped messages cost no synchronization.
		if(level > cutoffLevel)
			return;

		StringBuilder line = new StringBuilder(100);
		synchronized(TraceMgr.class)
		{
			line.append(dateFormat.format(new Date()));
		}
		line.append(" [").append(level).append("] [").append(Thread.currentThread().getName()).append("] ");
		if(source != null)
		{
			Class cls = source instanceof Class ? (Class) source : source.getClass();
			line.append(cls.getName()).append(": ");
		}
		line.append(message);

		// The line and its stack trace are written under the lock that setLogFileName holds, so
		// concurrent messages don't interleave and never hit a closed stream.
		synchronized(TraceMgr.class)
		{
			out.println(line);
			if(x != null)
				x.printStackTrace(out);
		}
	}

	/** The message followed by the exception's stack trace. */
	public static String getExceptionText(String message, Throwable x)
	{
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		writer.println(message);
		if(x != null)
			x.printStackTrace(writer);
		writer.flush();
		return text.toString();
	}
}
