package com.syveza.ajaxswing.core;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Names of rendered objects. A name is the element id in the page and the component id of v4
 * actions: it stays the same for an object as long as the object lives, no two objects share one,
 * and it is a plain CSS identifier (letters, digits, '_'; never '/').
 */
public class NameUtils {
	/** Objects are held weakly, so names of collected components go with them. */
	private static final Map<Object, String> names = new WeakHashMap<Object, String>();

	/**
	 * Guarded by the lock on names and shared by both naming styles, so numbers never repeat
	 * between them.
	 */
	private static int counter = 0;

	public static String getComponentName(Object object) {
		synchronized (names) {
			String name = names.get(object);
			if (name == null) {
				// Incremented for every new name and never reset, so a name freed by collection is
				// not handed out again.
				counter++;
				// html.humanComponentNames gives readable names such as JButton_12, else ajs12.
				name = AjaxSwingProperties.humanComponentNames ? getHumanPrefix(object) + "_" + counter : "ajs" + counter;
				names.put(object, name);
			}
			return name;
		}
	}

	/** The object's name followed by the postfix. */
	public static String getComponentName(Object object, String postfix) {
		return getComponentName(object) + postfix;
	}

	/** The simple class name, with anything but letters and digits dropped. */
	private static String getHumanPrefix(Object object) {
		String prefix = object.getClass().getName();
		// For example a.b.Outer$1 gives Outer1; a result that is empty or starts with a digit gets
		// a 'c' prefix.
		prefix = prefix.substring(prefix.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "");
		return prefix.length() > 0 && Character.isLetter(prefix.charAt(0)) ? prefix : "c" + prefix;
	}

	/**
	 * A window title as part of a property key: lower case, each character other than a letter or
	 * digit replaced by '_'. A null title gives "".
	 */
	public static String titleToKey(String title) {
		if (title == null)
			return "";
		// For example "Save As..." gives "save_as___".
		return title.toLowerCase().replaceAll("[^a-z0-9]", "_");
	}
}
