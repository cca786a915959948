package com.syveza.ajaxswing.gui;

/**
 * The toolkit class ClientAgent installs as awt.toolkit (see VersionHelper).
 */
public class AjaxSwingToolkit15 extends AjaxSwingToolkit130 {

	/**
	 * A public no-argument constructor, so the toolkit can be created from its class name.
	 */
	public AjaxSwingToolkit15() {
	}

	/**
	 * This class's name; the inherited getClassName would name AjaxSwingToolkit130.
	 */
	public static String getClassName() {
		Dummy d = new Dummy();
		String name = d.getClass().getName();
		// Strip the "$Dummy" suffix to get the enclosing class name
		return name.substring(0, name.indexOf('$'));
	}

	static class Dummy {}
}
