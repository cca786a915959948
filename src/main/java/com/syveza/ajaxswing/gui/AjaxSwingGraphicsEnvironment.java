/*
 * Supplies the Sun graphics environment for one virtual screen backed by AjaxSwingGraphicsDevice,
 * with no printer job. Both font-configuration factories read the boolean
 * agent.usePlatformFontConfiguration from the "default" app properties, which defaults to true.
 * When it is set, they reflectively construct the Windows font configuration class, or the Motif
 * one if that is absent. If neither class loads, or construction throws, they fall back to
 * AjaxSwingFontConfiguration over the SunFontManager singleton.
 */
package com.syveza.ajaxswing.gui;

import com.syveza.ajaxswing.core.AjaxSwingPropertiesManager;
import com.syveza.core.TraceMgr;

import java.awt.GraphicsDevice;
import java.awt.print.PrinterJob;
import java.lang.reflect.Constructor;

import sun.awt.FontConfiguration;
import sun.font.FontManagerFactory;
import sun.font.SunFontManager;
import sun.java2d.SunGraphicsEnvironment;

public class AjaxSwingGraphicsEnvironment extends SunGraphicsEnvironment {

	/**
	 * Creates a new instance of AjaxSwingGraphicsEnvironment
	 */
	public AjaxSwingGraphicsEnvironment() {
		TraceMgr.trace(this, "constructor");
	}

	/**
	 * The base class sizes its device list from this, so exactly one screen is reported.
	 */
	protected int getNumScreens() {
		TraceMgr.trace(this, "getNumScreens");
		return 1;
	}

	/**
	 * Each call builds a new device; the index is only traced, since there is a single screen.
	 */
	protected GraphicsDevice makeScreenDevice(int i) {
		TraceMgr.trace(this, "makeScreenDevice, i = " + i);
		return new AjaxSwingGraphicsDevice();
	}

	/**
	 * No printing is offered; callers receive null and must handle that.
	 */
	public PrinterJob getPrinterJob() {
		TraceMgr.trace(this, "getPrinterJob");
		return null;
	}

	protected FontConfiguration createFontConfiguration() {
		// Prefer the platform font configuration if present, otherwise fall back to our own
		boolean usePlatformFontConfiguration;
		try {

			// A missing property counts as true, so the platform configuration is tried unless it
			// is explicitly disabled.
			usePlatformFontConfiguration = AjaxSwingPropertiesManager.getInstance().getAppProperties("default")
					.getBooleanProperty("agent.usePlatformFontConfiguration", true);

			if (usePlatformFontConfiguration) {
				// Windows is probed before Motif, so the first class that loads wins, and at most
				// one is constructed.
				Class fontConfigurationClass = loadClassIfExists("sun.awt.windows.WFontConfiguration");
				if (fontConfigurationClass == null) {
					fontConfigurationClass = loadClassIfExists("sun.awt.motif.MFontConfiguration");
				}
				if (fontConfigurationClass != null) {
					// The platform class must expose a public constructor taking a
					// SunGraphicsEnvironment. If it does not, the NoSuchMethodException is caught
					// below and the fallback is used.
					Constructor c = fontConfigurationClass.getConstructor(new Class[]{SunGraphicsEnvironment.class});
					return (FontConfiguration) c.newInstance(new Object[]{this});
				}
			}

		} catch (Exception x) {
			// Any exception from the property lookup, constructor lookup or instantiation lands
			// here. Control then falls through to the AjaxSwing configuration instead of
			// propagating.
			TraceMgr.trace(this, "Warning: failed to load platform form configuration", x);
		}

		TraceMgr.trace(this, "createFontConfiguration(), returning AjaxSwingFontConfiguration()");

		// This is reached when the property is false, when no platform class loads, or after a
		// caught failure.
		return new AjaxSwingFontConfiguration((SunFontManager) FontManagerFactory.getInstance());
	}

	public FontConfiguration createFontConfiguration(boolean preferLocaleFonts, boolean preferPropFonts) {
		try {

			boolean usePlatformFontConfiguration;
			usePlatformFontConfiguration = AjaxSwingPropertiesManager.getInstance().getAppProperties("default")
					.getBooleanProperty("agent.usePlatformFontConfiguration", true);

			if (usePlatformFontConfiguration) {
				Class fontConfigurationClass = loadClassIfExists("sun.awt.windows.WFontConfiguration");
				if (fontConfigurationClass == null) {
					fontConfigurationClass = loadClassIfExists("sun.awt.motif.MFontConfiguration");
				}
				if (fontConfigurationClass != null) {
					// This is the same selection as the no-argument version, but it needs a
					// three-argument constructor. The two booleans are boxed by autoboxing in the
					// argument array.
					Constructor c = fontConfigurationClass.getConstructor(new Class[]{SunGraphicsEnvironment.class, boolean.class, boolean.class});
					return (FontConfiguration) c.newInstance(new Object[]{this, preferLocaleFonts, preferPropFonts});
				}
			}
		} catch (Exception x) {

			TraceMgr.trace(this, "Warning: failed to load platform form configuration", x);

		}
		TraceMgr.trace(this, "createFontConfiguration(), returning AjaxSwingFontConfiguration(...)");
		// The fallback forwards both preference flags, so the caller's locale and
		// proportional-font choices survive the fallback.
		return new AjaxSwingFontConfiguration((SunFontManager) FontManagerFactory.getInstance(), preferLocaleFonts, preferPropFonts);
	}

	/*
	 * Try to load a class. If it doesn't exist a null is returned.
	 */
	protected Class loadClassIfExists(String name) {
		Class c = null;

		try {

			// Only ClassNotFoundException is swallowed, turning an absent class into null. Linkage
			// or initialisation errors from loading still propagate.
			c = Class.forName(name);
			TraceMgr.trace(this, "Loaded font configuration class " + name);

		} catch (ClassNotFoundException e) {
		}

		return c;
	}

	/**
	 * a helper for getting this className
	 */
	public static class NameHelper {
	}

	/**
	 * The argument is ignored; every name maps to the font manager's default font file.
	 */
	public String getFileNameFromXLFD(String s) {
		SunFontManager fontManagerInstance = (SunFontManager) FontManagerFactory.getInstance();
		return fontManagerInstance.getDefaultFontFile();
	}

	/**
	 * Returns the name of this class, derived from its nested helper class
	 *
	 * @return String
	 */
	public static String getClassName() {
		NameHelper nameHelper = new NameHelper();
		String name = nameHelper.getClass().getName();
		// This strips the nested suffix, so
		// "com.syveza.ajaxswing.gui.AjaxSwingGraphicsEnvironment$NameHelper" gives
		// "com.syveza.ajaxswing.gui.AjaxSwingGraphicsEnvironment".
		return name.substring(0, name.indexOf('$'));
	}

	/**
	 * The display is always reported as local.
	 */
	public boolean isDisplayLocal() {
		return true;
	}
}
