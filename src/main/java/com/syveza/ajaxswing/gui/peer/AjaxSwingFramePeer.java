/*
 * Serves as the AWT frame peer within the agent's UI manager. Title, icon, menu bar, resizing and
 * activation calls are accepted and dropped, while the extended state is kept in a field and
 * mirrored through the manager's maximize and restore calls. The constructor may strip the
 * decoration from a frame and maximize it when no other undecorated frame is in the agent's window
 * list. It then flags the frame so that show() maximizes it again before handing over to the
 * window peer.
 */
package com.syveza.ajaxswing.gui.peer;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.gui.AjaxSwingUIManager;
import com.syveza.core.TraceMgr;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.peer.FramePeer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Handles frames
 */
public class AjaxSwingFramePeer extends AjaxSwingWindowPeer implements FramePeer {

      
    /**
     * Last state passed to setState; it stays 0 (Frame.NORMAL) until the constructor's first call.
     */
    private int state;
    /**
     * Set only when the constructor undecorated this frame; it makes every show() force
     * MAXIMIZED_BOTH.
     */
    private boolean undecorate = false;
    
	public AjaxSwingFramePeer(Frame target) {
		super(target);

		if (target.getTitle() != null)
			setTitle(target.getTitle());
		
		setResizable(target.isResizable());
		
		// The first call fires WINDOW_STATE_CHANGED from 0, for example 0 to 6 for a maximized
		// frame, and then maximizes or restores the frame through the agent.
		setState(target.getExtendedState());

		Image img = target.getIconImage();
		if (img != null)
			setIconImage(img);
		
		ClientAgent ca = ClientAgent.getCurrentInstance();
		if (ca != null && AjaxSwingUIManager.undecorateFirstFrame) {
			List windows =  ca.getUIManager().getWindows();
			windows = (null == windows ? new ArrayList() : windows);
			boolean containsFrame = false;
			// Searches for another undecorated Frame; the target is skipped so that a frame
			// already undecorated does not block itself.
			for (int i = 0; i < windows.size(); i++) {
				if (windows.get(i) instanceof Frame) {
					Frame aFrame = (Frame) windows.get(i);
					if (aFrame.isUndecorated() && windows.get(i) != target) {
						containsFrame = true;
						break;
					}
				}
			}
			if (!containsFrame) {
				JRootPane root = SwingUtilities.getRootPane(target);
				if(root != null){
					root.setWindowDecorationStyle(JRootPane.NONE);
				}
				target.setUndecorated(true);
				target.setExtendedState(Frame.MAXIMIZED_BOTH);
				ca.getUIManager().maximizeFrame(target);
				undecorate = true;
			}
		}
		
		if (target instanceof JFrame) {
            JFrame frm = (JFrame) target;
            JRootPane rootPane = frm.getRootPane();

            // Checked after the block above, so a frame undecorated there also gets NONE here when
            // the look and feel is installed.
            if (frm.isUndecorated() && AjaxSwingUIManager.LFInstalled) {
                rootPane.setWindowDecorationStyle(JRootPane.NONE);
            } else if (rootPane != null && AjaxSwingUIManager.LFInstalled && rootPane.getWindowDecorationStyle() != JRootPane.FRAME ) {
                rootPane.setWindowDecorationStyle(JRootPane.FRAME);
            }
        }
        
	}

    @Override
	public void show() {
    	Frame thisFrame = (Frame) getTarget();
        if(undecorate){
            thisFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
    	// A bit test, unlike the exact match in setState: 7 (ICONIFIED|MAXIMIZED_BOTH) still
    	// maximizes here.
    	if((thisFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH){
    		TraceMgr.trace(this, "Maximizing frame");
    		ClientAgent ca = ClientAgent.getCurrentInstance();
    		if(null != ca){
    			ca.getUIManager().maximizeFrame(thisFrame);
    		}
    	}
		super.show();
    }
    
	public void setTitle(String title) {
	}

	public void setIconImage(Image im) {
	}

	public void setMenuBar(MenuBar menuBar) {
	}

	public void setResizable(boolean resizeable) {
	}

	/**
	 * Records the state and fires WINDOW_STATE_CHANGED from the state recorded before (the frame
	 * holds the new one already). Only an exact MAXIMIZED_BOTH maximizes; anything else,
	 * including ICONIFIED|MAXIMIZED_BOTH (7), restores. Without a current agent, neither is done.
	 */
	public void setState(int state) {
		Frame frame = (Frame) target;
		int old = this.state;
		this.state = state;

		WindowEvent event = new WindowEvent(frame, WindowEvent.WINDOW_STATE_CHANGED, old, state);

		target.dispatchEvent(event);
		
		ClientAgent ca = ClientAgent.getCurrentInstance();
		if(ca != null && state == Frame.MAXIMIZED_BOTH){
			ca.getUIManager().maximizeFrame(frame);
		}else if(ca != null){
			ca.getUIManager().restoreFrame(frame);
		}
	}

	public int getState() {
		return state;
	}

	public void setMaximizedBounds(Rectangle bounds) {
	}

	/**
	 * The private bounds are simply the ordinary bounds.
	 */
	public void setBoundsPrivate(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public Rectangle getBoundsPrivate() {
		return getBounds();
	}

	public void emulateActivation(boolean activate) {
	}

}
