package com.syveza.ajaxswing.core;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads an application's classes from its own class path (agent.classPath) on top of the
 * given parent loader.
 */
public class AjaxSwingClassLoader extends URLClassLoader {

	public AjaxSwingClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * Turns a class path into URLs. Entries are separated by the platform path separator or by
	 * ';' and name jar files or folders; blank entries are skipped. Returns null when the class
	 * path is null or holds no entry.
	 */
	public static URL[] getClassPathURLs(String classPath) throws MalformedURLException {
		if (classPath == null)
			return null;

		List<URL> urls = new ArrayList<URL>();
		// Splits on ';' and on the platform separator. Example: "lib/a.jar;classes" gives two
		// entries on any platform.
		String[] entries = classPath.split("[;" + File.pathSeparator + "]");
		for (int i = 0; i < entries.length; i++) {
			String entry = entries[i].trim();
			if (entry.length() > 0)
				urls.add(new File(entry).getAbsoluteFile().toURI().toURL());
		}

		return urls.isEmpty() ? null : urls.toArray(new URL[urls.size()]);
	}
}
