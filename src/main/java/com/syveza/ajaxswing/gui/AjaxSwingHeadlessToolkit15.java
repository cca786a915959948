/*
 * Adapts AjaxSwingToolkit15 for headless use by answering window and screen queries with fixed or
 * derived values instead of a real display. Screen insets are zero and resolution is fixed. Screen
 * size falls back to AjaxSwingGraphicsConfiguration constants when the superclass gives none.
 * Frames and keyboard focus get AjaxSwing peers, and getClassName derives the toolkit's own name
 * from the nested Dummy class.
 */
package com.syveza.ajaxswing.gui;

import com.syveza.ajaxswing.gui.peer.AjaxSwingFramePeer;
import com.syveza.core.TraceMgr;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.peer.FramePeer;
import java.awt.peer.KeyboardFocusManagerPeer;

import sun.awt.AjaxSwingKeyboardFocusManagerPeerImpl;

public class AjaxSwingHeadlessToolkit15 extends AjaxSwingToolkit15

{

    public boolean isUndecorated(Container container)
    {
        // Frames and dialogs report their own undecorated flag; any other container counts as
        // decorated.
        if(container instanceof Frame)
        {
            return ((Frame)container).isUndecorated();
        } else
        if(container instanceof Dialog)
        {
            return ((Dialog)container).isUndecorated();
        } else
        {
            return false;
        }
    }



      

    public static String getClassName()

    {

        Dummy oDummy = new Dummy();

        String sName = oDummy.getClass().getName();
        // For example, "com.syveza.ajaxswing.gui.AjaxSwingHeadlessToolkit15$Dummy" is cut at '$',
        // leaving the toolkit's class name.
        return sName.substring(0, sName.indexOf('$'));
    }
    

    
    public KeyboardFocusManagerPeer createKeyboardFocusManagerPeer(KeyboardFocusManager keyboardfocusmanager)
        throws HeadlessException

    {
        TraceMgr.trace(this, "createKeyboardFocusManagerPeer", 8);
        // Every call creates a new focus manager peer wrapping the given manager.
        return new AjaxSwingKeyboardFocusManagerPeerImpl(keyboardfocusmanager);
    }
    
	public Insets getScreenInsets(GraphicsConfiguration gc) throws HeadlessException
  {
		// With zero insets, callers treat the whole screen bounds as usable.
		return new Insets(0, 0, 0, 0);
	}
 

	public int getScreenResolution() throws HeadlessException
  {
		// The resolution is 96 regardless of the graphics configuration or device.
		return 96;
  }

  @Override
  public Dimension getScreenSize() throws HeadlessException
  {
    Dimension sup = super.getScreenSize();
    // A null superclass size is replaced by the configured constant width and height; a non-null
    // size is passed through unchanged.
    if (sup==null)
    {
      return new Dimension(AjaxSwingGraphicsConfiguration.SCREEN_WIDTH, AjaxSwingGraphicsConfiguration.SCREEN_HEIGHT); 
    } else
    {
      return sup;
    }
  }
  
  
    public FramePeer createFrame(Frame frame) 
    throws HeadlessException
    {
            // Each frame gets its own AjaxSwingFramePeer rather than a native window peer.
            return new AjaxSwingFramePeer(frame);
    }



    static class Dummy {}

    
    
}
