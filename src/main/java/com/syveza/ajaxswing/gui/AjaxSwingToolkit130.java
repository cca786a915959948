package com.syveza.ajaxswing.gui;

import com.syveza.core.TraceMgr;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.peer.FramePeer;
import java.awt.peer.KeyboardFocusManagerPeer;
import java.awt.peer.RobotPeer;
import java.awt.peer.SystemTrayPeer;
import java.awt.peer.TrayIconPeer;
import java.util.Map;

import sun.awt.AjaxSwingKeyboardFocusManagerPeerImpl;
import sun.awt.GlobalCursorManager;
import sun.awt.LightweightFrame;
import sun.awt.datatransfer.DataTransferer;
import sun.awt.motif.MToolkit;

/**
 * <p>Description:
 * This is part of specific JDK implementation
 * </p>
 */

public class AjaxSwingToolkit130 extends AjaxSwingToolkit implements MToolkit {

	/**
	 * Derives the enclosing class name from a nested class instance, since a static method has no
	 * getClass() of its own. Example: "com.syveza.ajaxswing.gui.AjaxSwingToolkit130$Dummy"
	 * becomes "com.syveza.ajaxswing.gui.AjaxSwingToolkit130".
	 */
	public static String getClassName() {
		AjaxSwingToolkit130.Dummy d = new AjaxSwingToolkit130.Dummy();
		String name=d.getClass().getName();
		// Strip the nested class suffix to get the enclosing class name
		return name.substring(0,name.indexOf('$'));
	}

	/**
	 * Exists only so getClassName has a nested class whose name contains '$'.
	 */
	static class Dummy {};



    /*
     *
     * Sections that involve MToolkit support
     *
     */

	public GlobalCursorManager getGlobalCursorManager() {
		// Always returns the single cursor manager created with this toolkit.
		TraceMgr.trace(this,"getGlobalCursorManager");
		return cursorManager;
	}

    /**
     * Reports no default encoding; callers receive null.
     */
    public String getDefaultUnicodeEncoding() {
		TraceMgr.trace(this,"getDefaultUnicodeEncoding");
		return null;
	}



    public String getDefaultCharacterEncoding() {
		TraceMgr.trace(this,"getDefaultCharacterEncoding");
		return null;
	}

    /**
     * Callers get null rather than a descriptor.
     */
    public InputMethodDescriptor getInputMethodAdapterDescriptor() throws AWTException {
    	return null;
    }

    public RobotPeer createRobot(Robot target,
                                 GraphicsDevice screen) throws
            AWTException {
    	return null;
    }

    public Map mapInputMethodHighlight(InputMethodHighlight highlight) {
    	return null;
    }

    // End MToolkit methods

    /*
     * Protected vars
     */

    protected GlobalCursorManager cursorManager = new AjaxSwingCursorManager();


    /**
     * Window grabs have no effect; ungrab is a no-op as well.
     */
    public void grab(Window target) {
		/* Nothing to do */
	}


    public boolean isDesktopSupported() {
        return false; // TODO Add support
    }

    public boolean isTaskbarSupported() {
        return false; // TODO Add support
    }

    public boolean isTraySupported() {
        return false; // TODO Add support
    }

    protected boolean syncNativeQueue() {
        return false; // Have no native events
    }

    protected boolean syncNativeQueue(final long timeout) {
        return false; // Have no native events
    }

    /**
     * Wraps the given focus manager; getKeyboardFocusManagerPeer instead builds a new peer without
     * one on every call.
     */
    public KeyboardFocusManagerPeer createKeyboardFocusManagerPeer(KeyboardFocusManager manager) throws HeadlessException {
        TraceMgr.trace(this,"createKeyboardFocusManagerPeer", 8);
		return new AjaxSwingKeyboardFocusManagerPeerImpl(manager);
    }

    /**
     * Empty like grab, so no grab state has to be released here.
     */
    public void ungrab(final Window target) {
    }

    public boolean isWindowOpacityControlSupported() {
        return false; // todo Implement
    }

    public boolean isWindowShapingSupported() {
        return false; // todo Implement
    }

    public boolean isWindowTranslucencySupported() {
        return false; // todo Implement
    }

    /**
     * Each call returns a new peer instance rather than a shared one.
     */
    public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() throws HeadlessException {
        return new AjaxSwingKeyboardFocusManagerPeerImpl();
    }

    public DataTransferer getDataTransferer() {
    	return null;
     }
    public FramePeer createLightweightFrame(LightweightFrame target)
        throws HeadlessException {
    	return null;
	}

    public TrayIconPeer createTrayIcon(TrayIcon target)
        throws HeadlessException, AWTException {
    	return null;
	}

    public SystemTrayPeer createSystemTray(SystemTray target) {
    	return null;
    }
}
