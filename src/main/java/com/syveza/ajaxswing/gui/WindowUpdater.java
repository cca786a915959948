package com.syveza.ajaxswing.gui;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.v4.render.ComponentUpdater;
import com.syveza.ajaxswing.v4.render.DefaultComponentProcessor;
import com.syveza.ajaxswing.v4.render.DefaultJFileChooserProcessor;
import com.syveza.core.TraceMgr;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the object that applies a browser action to a component, by the component's class or
 * its nearest superclass: JFileChooser has its own, every other component the default one.
 */
public class WindowUpdater {

	/**
	 * Keys are fully qualified names as Class.getName returns them. Adding a name that is already
	 * present replaces its updater.
	 */
	protected Map<String, ComponentUpdater> updaters = new HashMap<String, ComponentUpdater>();

	public WindowUpdater() {
		// This entry is also the fallback in getComponentUpdater, so lookups depend on it being
		// registered.
		addUpdater("java.awt.Component", new DefaultComponentProcessor());
		addUpdater("javax.swing.JFileChooser", new DefaultJFileChooserProcessor());
	}

	/**
	 * Adds the application's own updaters, configured as
	 * <code>component.&lt;component class&gt;.updater=&lt;updater class&gt;</code>; the updater
	 * class is loaded with the agent's class loader. A class that fails to load is logged and
	 * skipped.
	 */
	public void initCustomUpdatersAndEmulators(ClientAgent agent) {
		String prefix = "component.";
		String suffix = ".updater";
		Enumeration keys = agent.getProps().keys();
		while (keys.hasMoreElements()) {
			String key = String.valueOf(keys.nextElement());
			// The length test skips keys with an empty class name, such as "component..updater":
			// 18 characters, equal to 10 + 8.
			if (!key.startsWith(prefix) || !key.endsWith(suffix) || key.length() <= prefix.length() + suffix.length())
				continue;

			String componentClass = key.substring(prefix.length(), key.length() - suffix.length());
			String updaterClass = agent.getProps().getProperty(key).trim();
			try {
				ClassLoader loader = agent.getClassLoader() != null ? agent.getClassLoader() : getClass().getClassLoader();
				// A class that is not a ComponentUpdater fails the cast and is caught below. The
				// same holds for an exception thrown from initialize.
				addUpdater(componentClass, (ComponentUpdater) loader.loadClass(updaterClass).newInstance());
				TraceMgr.trace(this, "Updater " + updaterClass + " installed for " + componentClass, 6);
			} catch (Exception x) {
				TraceMgr.trace(this, "Failed to install updater " + updaterClass + " for " + componentClass, x, 2);
			}
		}
	}

	protected void addUpdater(String componentClass, ComponentUpdater updater) {
		// initialize runs before the put, so an updater whose initialize throws is never
		// registered.
		updater.initialize();
		updaters.put(componentClass, updater);
	}

	/**
	 * The updater of the class or of its nearest superclass that has one.
	 */
	public ComponentUpdater getComponentUpdater(Class componentClass) {
		// Only the superclass chain is searched, never interfaces. A null class skips the loop.
		for (Class cls = componentClass; cls != null; cls = cls.getSuperclass()) {
			ComponentUpdater updater = updaters.get(cls.getName());
			if (updater != null)
				return updater;
		}
		return updaters.get("java.awt.Component");
	}
}
