package com.syveza.ajaxswing.gui;

import com.syveza.core.TraceMgr;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.GraphicsDevice;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.peer.DesktopPeer;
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

public class AjaxSwingToolkit130 extends AjaxSwingToolkit implements MToolkit
{

    public AjaxSwingToolkit130()
    {
    }

  public static String getClassName()
  {
    Dummy oDummy = new Dummy();
    String sName = oDummy.getClass().getName();
    // This drops the "$Dummy" suffix, leaving the name of the enclosing class.
    return sName.substring(0, sName.indexOf('$'));
  } 

  static class Dummy {}  
  
    public GlobalCursorManager getGlobalCursorManager()
    {
        TraceMgr.trace(this, "getGlobalCursorManager");
        // The field is assigned only after the superclass constructor returns, so a call made
        // during that constructor gets null.
        return cursorManager;
    }

    public String getDefaultUnicodeEncoding()
    {
        TraceMgr.trace(this, "getDefaultUnicodeEncoding");
        // Callers get null rather than an encoding name.
        return null;
    }

    public String getDefaultCharacterEncoding()
    {
        TraceMgr.trace(this, "getDefaultCharacterEncoding");
        return null;
    }

    /**
     * Callers get null rather than a descriptor.
     */
    public InputMethodDescriptor getInputMethodAdapterDescriptor()
        throws AWTException
    {
        // Input method adapters are not supported
        return null;
    }

    public RobotPeer createRobot(Robot target, GraphicsDevice screen)
        throws AWTException
    {
        // Robot is not supported
        return null;
    }

    public Map mapInputMethodHighlight(InputMethodHighlight highlight)
    {
        // Input method highlights are not supported
        return null;
    }

    protected GlobalCursorManager cursorManager = new AjaxSwingCursorManager();


    public SystemTrayPeer createSystemTray(SystemTray systemtray)
    {
        // Returns null, matching isTraySupported returning false.
        return null;
    }

    public TrayIconPeer createTrayIcon(TrayIcon trayicon)
        throws HeadlessException, AWTException
    {
        return null;
    }

    /**
     * Window grabs have no effect; ungrab is a no-op as well.
     */
    public void grab(Window window)
    {
    }

    public boolean isDesktopSupported()
    {
        // Desktop is unsupported, and createDesktopPeer returns null to match.
        return false;
    }


    public boolean isTraySupported()
    {
        return false;
    }

    protected boolean syncNativeQueue()
    {
        // There is no native event queue, so both overloads report that nothing was synced.
        return false;
    }

    protected boolean syncNativeQueue(long l)
    {
        return false;
    }

    public KeyboardFocusManagerPeer createKeyboardFocusManagerPeer(KeyboardFocusManager keyboardfocusmanager)
        throws HeadlessException
    {
        TraceMgr.trace(this, "createKeyboardFocusManagerPeer", 8);
        // The peer is bound to the given focus manager, unlike getKeyboardFocusManagerPeer, which
        // builds an unbound peer.
        return new AjaxSwingKeyboardFocusManagerPeerImpl(keyboardfocusmanager);
    }

    public void ungrab(Window window)
    {
    }

    protected DesktopPeer createDesktopPeer(Desktop desktop)
        throws HeadlessException
    {
        return null;
    }

    public boolean isWindowOpacityControlSupported()
    {
        // Opacity, shaping and translucency are all reported as unsupported.
        return false;
    }

    public boolean isWindowShapingSupported()
    {
        return false;
    }

    public boolean isWindowTranslucencySupported()
    {
        return false;
    }
    
    public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer()
        throws HeadlessException
    {
        // A new, unbound peer is created on every call, so repeated calls never return the same
        // instance.
        return new AjaxSwingKeyboardFocusManagerPeerImpl();
    }

    public DataTransferer getDataTransferer()
    {
        // No data transferer is provided; callers get null.
        return null;
    }

    public FramePeer createLightweightFrame(LightweightFrame arg0) throws HeadlessException {
      // Lightweight frames are not supported; callers get null.
      return null;
    }
    
}
