package com.syveza.ajaxswing.v4.render;

import com.syveza.ajaxswing.v4.ComponentGraphics;

import java.awt.Component;

/**
 * Writes the HTML of a component itself instead of the painted output.
 */
public interface ComponentRenderer {

	/**
	 * Setup hook with no arguments; every renderer in this package leaves it empty.
	 */
	public void initialize();

	/**
	 * Appends the component's HTML to the graphics; it goes inside the component's div.
	 */
	public void renderComponent(ComponentGraphics graphics, Component comp) throws Exception;
}
