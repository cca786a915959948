/*
 * Presents a GraphicsEnvironment whose screen queries all resolve to one AjaxSwingGraphicsDevice,
 * created once in the constructor. Image graphics and font listings are forwarded to a private
 * AjaxSwingGraphicsEnvironment delegate. Font configuration comes straight from the SunFontManager
 * singleton. The center point is computed from the bounds of the held device's default
 * configuration.
 */
package com.syveza.ajaxswing.gui;

import com.syveza.core.TraceMgr;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.util.Locale;

import sun.awt.FontConfiguration;
import sun.font.FontManagerFactory;
import sun.font.SunFontManager;

public class AjaxSwingHeadlessGraphicsEnvironment extends GraphicsEnvironment {    

    /**
     * This is the single device returned by getDefaultScreenDevice and getScreenDevices and
     * measured by getCenterPoint.
     */
    AjaxSwingGraphicsDevice ajaxSwingGraphicsDevice;

    // JDK 17's HeadlessGraphicsEnvironment is final: the delegate is held here instead.
    private final GraphicsEnvironment ge;

    public AjaxSwingHeadlessGraphicsEnvironment() {
        // Each instance builds its own delegate here, since the final field can only be assigned
        // in the constructor.
        ge = new AjaxSwingGraphicsEnvironment();
        TraceMgr.trace(this, "constructor");
        ajaxSwingGraphicsDevice = new AjaxSwingGraphicsDevice();
    }

    protected int getNumScreens() {
        TraceMgr.trace(this, "getNumScreens");
        return 1;
    }

    /**
     * Unlike getDefaultScreenDevice, this returns a fresh device on every call, not the held
     * instance.
     */
    protected GraphicsDevice makeScreenDevice(int i) {
        TraceMgr.trace(this, "makeScreenDevice, i = " + i);
        return new AjaxSwingGraphicsDevice();
    }

    public PrinterJob getPrinterJob() {
        TraceMgr.trace(this, "getPrinterJob");
        return null;
    }

    protected FontConfiguration createFontConfiguration() {
        // No new configuration is built; the font manager's existing one is returned.
        return ((SunFontManager) FontManagerFactory.getInstance()).getFontConfiguration();
    }

    public FontConfiguration createFontConfiguration(boolean preferLocaleFonts, boolean preferPropFonts) {
        // Both preference flags are ignored, so the result matches the no-argument version.
        return ((SunFontManager) FontManagerFactory.getInstance()).getFontConfiguration();
    }

    /*
     * Try to load a class. If it doesn't exist a null is returned.
     */
    protected Class loadClassIfExists(String name) {
        Class c = null;

        try {
            c = Class.forName(name);
            TraceMgr.trace(this, "Loaded font configuration class " + name);
        } catch (ClassNotFoundException e) {
        }

        return c;
    }

    public static class NameHelper {
    }    

	/**
	 * Returns the name of this class, derived from its nested helper class
     *
	 * @return String
	 */
	public static String getClassName () {
		NameHelper nameHelper = new NameHelper ();
		String name = nameHelper.getClass ().getName ();
		// For example, "com.syveza.ajaxswing.gui.AjaxSwingHeadlessGraphicsEnvironment$NameHelper"
		// is cut at '$' to give the enclosing class name.
		return name.substring (0, name.indexOf ('$'));
	}

    public GraphicsDevice[] getScreenDevices() throws HeadlessException {
        // A new one-element array is built on each call, but it always holds the same device.
        return new GraphicsDevice[]{
                    getDefaultScreenDevice()
                };
    }

    public GraphicsDevice getDefaultScreenDevice() {
        return ajaxSwingGraphicsDevice;
    }

    public Point getCenterPoint() throws HeadlessException {
        Rectangle usrBounds = ajaxSwingGraphicsDevice.getDefaultConfiguration().getBounds();

        // The double centre coordinates are truncated by the int cast. For example, bounds at x 0
        // with width 1025 give a centre x of 512.5, which becomes 512.
        return new Point((int) usrBounds.getCenterX(), (int) usrBounds.getCenterY());
    }

    public Graphics2D createGraphics(BufferedImage img) {
        // Drawing on images is delegated, so it follows the SunGraphicsEnvironment implementation
        // rather than a display.
        return ge.createGraphics(img);
    }

    public Font[] getAllFonts() {
        return ge.getAllFonts();
    }

    public String[] getAvailableFontFamilyNames() {
        return ge.getAvailableFontFamilyNames();
    }

    public String[] getAvailableFontFamilyNames(Locale l) {
        return ge.getAvailableFontFamilyNames(l);
    }
}
