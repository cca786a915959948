package com.syveza.core;

import java.io.File;

/**
 * Paths under the root dir (the ajaxswing.home folder) and exception helpers.
 */
public class Utilities
{
	/**
	 * This is read once at class load. setRootDir replaces it for all later path calls.
	 */
	private static String rootDir = System.getProperty("ajaxswing.home");

	public static void setRootDir(String dir)
	{
		rootDir = dir;
	}

	/** The root dir joined with a path relative to it. */
	public static String getFullPath(String relativePath)
	{
		// With a null root, File uses the relative path alone, which resolves against the working
		// directory.
		return new File(rootDir, relativePath).getPath();
	}

	public static String getConfDir()
	{
		return getFullPath("conf");
	}

	public static String getConfFullPath(String relativePath)
	{
		return new File(getConfDir(), relativePath).getPath();
	}

	/** An Exception is returned as is; any other Throwable is wrapped in one. */
	public static Exception wrapThrowable(Throwable x)
	{
		if(x instanceof Exception)
			return (Exception) x;
		// The wrapper's message is the throwable's toString, and the original is kept as its
		// cause.
		return new Exception(x.toString(), x);
	}
}
