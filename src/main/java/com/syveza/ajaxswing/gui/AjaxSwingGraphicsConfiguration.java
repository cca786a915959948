package com.syveza.ajaxswing.gui;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.VolatileImage;

/**
 * The configuration of AjaxSwingGraphicsDevice: a 24-bit RGB screen of a fixed size at 96 pixels
 * per inch (the browser's pixels), no scaling, volatile images kept in memory. JDK 17's
 * Toolkit.getScreenSize and getColorModel and each Window's configuration come from here.
 */
public class AjaxSwingGraphicsConfiguration extends java.awt.GraphicsConfiguration {

	public static final int SCREEN_WIDTH = 1024;

	public static final int SCREEN_HEIGHT = 768;

	/**
	 * The pixels are 24 bits, red/green/blue in the low three bytes, with no alpha.
	 */
	private static final ColorModel OPAQUE_MODEL = new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);

	private final GraphicsDevice device;

	public AjaxSwingGraphicsConfiguration(GraphicsDevice device) {
		this.device = device;
	}

	public GraphicsDevice getDevice() {
		return device;
	}

	public ColorModel getColorModel() {
		return OPAQUE_MODEL;
	}

	public ColorModel getColorModel(int transparency) {
		// Any transparency other than opaque gets the default ARGB model, which has alpha.
		return transparency == Transparency.OPAQUE ? OPAQUE_MODEL : ColorModel.getRGBdefault();
	}

	public AffineTransform getDefaultTransform() {
		// The identity transform maps one user unit to one pixel, with no HiDPI scaling.
		return new AffineTransform();
	}

	/**
	 * Scales user space to 72 units per inch.
	 */
	public AffineTransform getNormalizingTransform() {
		// 96 / 72 ≈ 1.333, so 72 units, one inch, span 96 pixels.
		return AffineTransform.getScaleInstance(96 / 72.0, 96 / 72.0);
	}

	public Rectangle getBounds() {
		// The single screen starts at 0,0 with a fixed 1024 x 768 size.
		return new Rectangle(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps, int transparency)
			throws AWTException {
		// caps is ignored; every volatile image is this in-memory kind.
		return new AjaxSwingVolatileImage(width, height, transparency);
	}
}
