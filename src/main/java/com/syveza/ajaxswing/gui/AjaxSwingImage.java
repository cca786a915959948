/*
 * Wraps a BufferedImage as an AWT Image and forwards each query and getGraphics to it, so drawing
 * through this image changes the same pixels that getBufferedImage hands out.
 */
package com.syveza.ajaxswing.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

/**
 * An image held in a BufferedImage, which pages render from.
 */
public class AjaxSwingImage extends Image {

	private final BufferedImage bufferedImage;

	public AjaxSwingImage(BufferedImage bufferedImage) {
		this.bufferedImage = bufferedImage;
	}

	public BufferedImage getBufferedImage() {
		return bufferedImage;
	}

	/**
	 * The observer goes unused because a BufferedImage's size is known at once, so -1 is never
	 * returned here or by getHeight.
	 */
	public int getWidth(ImageObserver observer) {
		return bufferedImage.getWidth();
	}

	public int getHeight(ImageObserver observer) {
		return bufferedImage.getHeight();
	}

	public ImageProducer getSource() {
		return bufferedImage.getSource();
	}

	/**
	 * Each call gives a new Graphics onto the shared pixels, which the caller should dispose.
	 */
	public Graphics getGraphics() {
		return bufferedImage.getGraphics();
	}

	public Object getProperty(String name, ImageObserver observer) {
		return bufferedImage.getProperty(name, observer);
	}
}
