package com.syveza.ajaxswing.gui;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.ImageCapabilities;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.VolatileImage;

/**
 * A volatile image that never loses its contents: it is a BufferedImage in memory, with no
 * accelerated surface behind it.
 */
public class AjaxSwingVolatileImage extends VolatileImage {

	private final BufferedImage image;

	public AjaxSwingVolatileImage(int width, int height, int transparency) {
		// VolatileImage.getTransparency returns this inherited field, so it has to match the pixel
		// type chosen below.
		this.transparency = transparency;
		// OPAQUE maps to TYPE_INT_RGB, and BITMASK and TRANSLUCENT both get TYPE_INT_ARGB. A width
		// or height of zero or less throws IllegalArgumentException.
		image = new BufferedImage(width, height,
				transparency == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * A copy of the current contents.
	 */
	public BufferedImage getSnapshot() {
		// copyData(null) allocates a new raster, so drawing done after this call never reaches the
		// snapshot.
		BufferedImage copy = new BufferedImage(image.getColorModel(), image.copyData(null),
				image.isAlphaPremultiplied(), null);
		return copy;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public int getWidth(ImageObserver observer) {
		return image.getWidth();
	}

	public int getHeight(ImageObserver observer) {
		return image.getHeight();
	}

	public Graphics2D createGraphics() {
		return image.createGraphics();
	}

	/**
	 * Contents are never lost, so the image always fits.
	 */
	public int validate(GraphicsConfiguration gc) {
		return IMAGE_OK;
	}

	public boolean contentsLost() {
		return false;
	}

	public ImageCapabilities getCapabilities() {
		return new ImageCapabilities(false);
	}

	public ImageProducer getSource() {
		return image.getSource();
	}

	public Object getProperty(String name, ImageObserver observer) {
		return image.getProperty(name, observer);
	}
}
