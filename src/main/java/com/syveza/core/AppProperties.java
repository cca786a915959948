package com.syveza.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Application properties. Loaded by name from the conf folder: "default" is conf/default.properties;
 * any other name is conf/&lt;name&gt;.properties over the file named by its "parent" key (and that
 * file's parent, and so on) over default.properties. Inherited values are copied into this object
 * (not kept as Properties defaults), so get(), keys() and entrySet() see them too.
 */
@SuppressWarnings("serial")
public class AppProperties extends Properties
{
	private static final String DEFAULT_NAME = "default";

	private String appName;

	public AppProperties()
	{
	}

	public AppProperties(Properties properties) throws Exception
	{
		for(String key : properties.stringPropertyNames())
			put(key, properties.getProperty(key));
	}

	public AppProperties(String name) throws Exception
	{
		this.appName = name;

		Set<String> loaded = new HashSet<String>();
		String fileName = name;
		// The loop ends at "default" or at a name already loaded, so a cycle of parent keys stops
		// instead of looping. The first file loaded wins, so a child's values override its
		// parents'.
		while(!DEFAULT_NAME.equals(fileName) && loaded.add(fileName))
		{
			Properties file = load(fileName);
			addMissing(file);
			fileName = getParentName(file);
		}
		// default.properties is always read last and only fills keys no other file set. If it is
		// missing, the constructor throws.
		addMissing(load(DEFAULT_NAME));
	}

	/** The parent named by the file's "parent" key, else default. */
	private static String getParentName(Properties file)
	{
		String parent = file.getProperty("parent");
		if(parent == null || parent.trim().length() == 0)
			return DEFAULT_NAME;
		parent = parent.trim();
		// "base" and "base.properties" name the same parent file.
		if(parent.endsWith(".properties"))
			parent = parent.substring(0, parent.length() - ".properties".length());
		return parent;
	}

	private static Properties load(String fileName) throws Exception
	{
		File file = new File(Utilities.getConfFullPath(fileName + ".properties"));
		Properties properties = new Properties();
		// A missing file throws FileNotFoundException, so a broken parent chain fails the whole
		// constructor.
		InputStream in = new FileInputStream(file);
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		return properties;
	}

	/** Copies the values whose keys are not set yet. */
	private void addMissing(Properties properties)
	{
		for(String key : properties.stringPropertyNames())
			if(!containsKey(key))
				put(key, properties.getProperty(key));
	}

	public String getAppName()
	{
		return appName;
	}

	/** The value as int; the default when absent or blank. */
	public int getIntProperty(String key, int defaultValue)
	{
		String value = getProperty(key);
		if(value == null || value.trim().length() == 0)
			return defaultValue;
		// A non-numeric value throws NumberFormatException rather than returning the default.
		return Integer.parseInt(value.trim());
	}

	/** True only for "true" (any case); the default when absent or blank. */
	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		if(value == null || value.trim().length() == 0)
			return defaultValue;
		return Boolean.parseBoolean(value.trim());
	}
}
