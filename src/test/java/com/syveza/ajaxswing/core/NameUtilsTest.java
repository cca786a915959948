/*
 * Tests NameUtils on plain Swing components in headless mode: names stay fixed for a component,
 * differ between components, and are letters, digits and underscores. titleToKey is also checked,
 * including on null. humanComponentNames is a static switch, so each test instance saves its value
 * when built and restores it after the test.
 */
package com.syveza.ajaxswing.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Test;

public class NameUtilsTest
{
	static {
		// plain Swing components, with no agent's toolkit and no display
		System.setProperty("java.awt.headless", "true");
	}

	private final boolean humanComponentNames = AjaxSwingProperties.humanComponentNames;

	@After
	public void restoreSwitch()
	{
		AjaxSwingProperties.humanComponentNames = humanComponentNames;
	}

	@Test
	public void sameComponentKeepsItsName()
	{
		JButton button = new JButton("OK");
		// The text changes after the name is taken, to show the name does not follow the text.
		String name = NameUtils.getComponentName(button);
		button.setText("Cancel");
		assertEquals(name, NameUtils.getComponentName(button));
		// An empty suffix gives the plain name; any other suffix is appended to it.
		assertEquals(name, NameUtils.getComponentName(button, ""));
		assertEquals(name + "_x", NameUtils.getComponentName(button, "_x"));
	}

	@Test
	public void componentsNeverShareAName()
	{
		Set<String> names = new HashSet<String>();
		for(int i = 0; i < 100; i++)
			assertTrue(names.add(NameUtils.getComponentName(i % 2 == 0 ? new JLabel("same") : new JPanel())));
	}

	@Test
	public void namesAreCssIdsWithoutSlash()
	{
		for(boolean human : new boolean[] { false, true })
		{
			AjaxSwingProperties.humanComponentNames = human;
			// An anonymous subclass, whose class name contains a dollar sign, must still give a
			// name that starts with a letter, under both settings.
			String name = NameUtils.getComponentName(new JPanel() {});
			assertFalse(name.contains("/"));
			assertTrue(name, name.matches("[A-Za-z][A-Za-z0-9_]*"));
		}
	}

	@Test
	public void humanNamesStayUnique()
	{
		AjaxSwingProperties.humanComponentNames = true;
		JButton one = new JButton();
		JButton two = new JButton();
		// With human names on, the name starts with the class's simple name, yet two buttons still
		// get different names.
		assertTrue(NameUtils.getComponentName(one).startsWith("JButton"));
		assertNotEquals(NameUtils.getComponentName(one), NameUtils.getComponentName(two));
	}

	@Test
	public void titleToKey()
	{
		// Letters are lower-cased, and the space, hyphen, space between App and Main become three
		// underscores; null gives the empty string.
		assertEquals("my_app___main", NameUtils.titleToKey("My App - Main"));
		assertEquals("", NameUtils.titleToKey(null));
	}
}
