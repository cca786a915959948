/*
 * Tests AjaxSwingPropertiesManager against property files written under a temporary home. Each
 * test creates conf, writes default.properties and perhaps an application's file, points Utilities
 * at that folder, then asks the singleton for an application's properties. Before and after every
 * test, the root is set back to the ajaxswing.home system property and the manager's cache is
 * emptied.
 */
package com.syveza.ajaxswing.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syveza.core.Utilities;

public class AjaxSwingPropertiesManagerTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/** The manager is a singleton: no properties read from this test's folder may stay cached. */
	@Before
	@After
	public void restoreHome() throws Exception
	{
		Utilities.setRootDir(System.getProperty("ajaxswing.home"));
		// The cache is reached through reflection by its field name, so renaming appProperties in
		// the manager makes this reset throw NoSuchFieldException.
		Field cache = AjaxSwingPropertiesManager.class.getDeclaredField("appProperties");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(AjaxSwingPropertiesManager.getInstance())).clear();
	}

	private void write(String name, String text) throws Exception
	{
		// The conf folder must already exist; each test creates it with home.newFolder first.
		Writer out = new FileWriter(new File(home.getRoot(), "conf/" + name + ".properties"));
		out.write(text);
		out.close();
	}

	@Test
	public void oneCachedObjectPerLowerCasedName() throws Exception
	{
		home.newFolder("conf");
		write("default", "html.theme=Light\nrouter.clientsPerJVM=10\n");
		write("mgrtestapp", "router.clientsPerJVM=3\n");
		// The root is set after the files are written, and the manager reads from it.
		Utilities.setRootDir(home.getRoot().getPath());

		// Mixed case and lower case give the same object, so the name is lower-cased before the
		// cache lookup.
		AjaxSwingProperties props = AjaxSwingPropertiesManager.getInstance().getAppProperties("MgrTestApp");
		assertSame(props, AjaxSwingPropertiesManager.getInstance().getAppProperties("mgrtestapp"));
		// The application's 3 overrides default's 10, while html.theme comes only from
		// default.properties.
		assertEquals(3, props.getIntProperty(AjaxSwingProperties.ROUTER_CLIENTS_PER_JVM, 10));
		assertEquals("Light", props.getProperty(AjaxSwingProperties.HTML_THEME));
	}

	@Test(expected = AjaxSwingException.class)
	public void missingFileIsAnAjaxSwingException() throws Exception
	{
		home.newFolder("conf");
		write("default", "html.theme=Light\n");
		Utilities.setRootDir(home.getRoot().getPath());
		// No conf/nosuchapp.properties exists in the folder, so this lookup has to throw.
		AjaxSwingPropertiesManager.getInstance().getAppProperties("nosuchapp");
	}
}
