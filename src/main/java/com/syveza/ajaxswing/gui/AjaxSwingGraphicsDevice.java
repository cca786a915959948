package com.syveza.ajaxswing.gui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

/**
 * The one screen of the agents: no display behind it, a fixed size (AjaxSwingGraphicsConfiguration).
 */
public class AjaxSwingGraphicsDevice extends GraphicsDevice {

	/**
	 * The one configuration, built with this device as its owner; getConfigurations and
	 * getDefaultConfiguration both hand out this instance.
	 */
	private final GraphicsConfiguration configuration = new AjaxSwingGraphicsConfiguration(this);

	public AjaxSwingGraphicsDevice() {
	}

	public int getType() {
		return TYPE_RASTER_SCREEN;
	}

	public String getIDstring() {
		return "AjaxSwing:0";
	}

	public GraphicsConfiguration[] getConfigurations() {
		// A new array on each call, so a caller changing it leaves the device untouched.
		return new GraphicsConfiguration[] { configuration };
	}

	public GraphicsConfiguration getDefaultConfiguration() {
		return configuration;
	}
}
