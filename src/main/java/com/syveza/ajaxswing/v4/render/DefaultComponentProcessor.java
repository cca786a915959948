/*
 * A no-op renderer and updater: initialize and renderComponent do nothing and write no markup, and
 * updateComponent returns false for every action without reading its arguments.
 */
package com.syveza.ajaxswing.v4.render;

import com.syveza.ajaxswing.core.ActionData;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.v4.ComponentGraphics;

import java.awt.Component;

public class DefaultComponentProcessor implements ComponentRenderer, ComponentUpdater {
	public void initialize() {
	}
	
	public boolean updateComponent(ActionData actionData, HttpRequestData data) throws Exception {
		return false;
	}
	
	public void renderComponent(ComponentGraphics graphics, Component comp) throws Exception {
	}
	
}
