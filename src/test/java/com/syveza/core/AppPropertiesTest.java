/*
 * Tests how AppProperties resolves a key through three files written to a temporary conf before
 * each test: default, base, and app, whose parent key names base. Keys set in several files show
 * which file wins: router.sessionTimeout is 600 in default and 30 in app, and html.theme is Light
 * in default and Dark in base. After each test the root goes back to the ajaxswing.home system
 * property.
 */
package com.syveza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The property rules: an application's file over its parents over default.properties. */
public class AppPropertiesTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Before
	public void writeConf() throws Exception
	{
		home.newFolder("conf");
		write("default", "html.theme", "Light", "router.sessionTimeout", "600", "only.default", "d");
		write("base", "html.theme", "Dark", "only.base", "b", "agent.productionMode", "false");
		// blank holds a single space, for checking how the typed getters treat a blank value.
		write("app", "parent", "base", "only.app", "a", "router.sessionTimeout", "30", "blank", " ");
		// Set after the files are written, so AppProperties reads them from this folder.
		Utilities.setRootDir(home.getRoot().getPath());
	}

	@After
	public void restoreHome()
	{
		Utilities.setRootDir(System.getProperty("ajaxswing.home"));
	}

	private void write(String name, String... keysAndValues) throws Exception
	{
		Properties properties = new Properties();
		// Arguments come as key, value pairs, so an odd count would fail on the missing value.
		for(int i = 0; i < keysAndValues.length; i += 2)
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		OutputStream out = new FileOutputStream(new File(home.getRoot(), "conf/" + name + ".properties"));
		// store writes the pairs in properties-file syntax, which AppProperties reads back.
		properties.store(out, null);
		out.close();
	}

	@Test
	public void defaultIsDefaultPropertiesAlone() throws Exception
	{
		AppProperties props = new AppProperties("default");
		assertEquals("Light", props.getProperty("html.theme"));
		assertEquals("d", props.getProperty("only.default"));
		// default has no parent, so keys of base do not appear in it.
		assertNull(props.getProperty("only.base"));
	}

	@Test
	public void applicationOverParentOverDefault() throws Exception
	{
		// The chain is app, then base, then default: only.app comes from app, Dark from base, d
		// from default, and app's 30 wins over default's 600.
		AppProperties props = new AppProperties("app");
		assertEquals("app", props.getAppName());
		assertEquals("a", props.getProperty("only.app"));
		assertEquals("30", props.getProperty("router.sessionTimeout"));
		assertEquals("Dark", props.getProperty("html.theme"));
		assertEquals("b", props.getProperty("only.base"));
		assertEquals("d", props.getProperty("only.default"));
	}

	@Test
	public void inheritedValuesSitInTheObject() throws Exception
	{
		AppProperties props = new AppProperties("app");
		// Inherited keys sit in the object itself, so the Hashtable methods get, keys and entrySet
		// see them too, not just getProperty.
		assertEquals("d", props.get("only.default"));
		assertTrue(Collections.list(props.keys()).contains("only.base"));
		assertTrue(props.entrySet().toString().contains("only.default=d"));
	}

	@Test
	public void withoutParentDefaultIsInherited() throws Exception
	{
		AppProperties props = new AppProperties("base");
		// base names no parent, yet default's 600 still reaches it.
		assertEquals("Dark", props.getProperty("html.theme"));
		assertEquals("600", props.getProperty("router.sessionTimeout"));
	}

	@Test
	public void typedGettersFallBackToTheirDefaults() throws Exception
	{
		AppProperties props = new AppProperties("app");
		// missing and blank both fall back to the default passed in, while base's false for
		// agent.productionMode wins over the default true.
		assertEquals(30, props.getIntProperty("router.sessionTimeout", 300));
		assertEquals(7, props.getIntProperty("missing", 7));
		assertEquals(7, props.getIntProperty("blank", 7));
		assertFalse(props.getBooleanProperty("agent.productionMode", true));
		assertTrue(props.getBooleanProperty("missing", true));
		assertTrue(props.getBooleanProperty("blank", true));
	}

	@Test(expected = Exception.class)
	public void missingApplicationFileThrows() throws Exception
	{
		// Any exception passes; the test does not fix its type.
		new AppProperties("nosuchapp");
	}
}
