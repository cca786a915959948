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

public class AjaxSwingFramePeer extends AjaxSwingWindowPeer implements
    FramePeer
{

  private int state;
  private boolean undecorate = false;

  public AjaxSwingFramePeer(Frame frame)
  {
    super(frame);
    if (frame.getTitle() != null)
      setTitle(frame.getTitle());
    setResizable(frame.isResizable());
    setState(frame.getExtendedState());
    Image image = frame.getIconImage();
    if (image != null)
      setIconImage(image);
    /**
     * Emulate decoration style of a frame
     */
    ClientAgent agent = ClientAgent.getCurrentInstance();
    // Only the first frame gets undecorated. Once any other undecorated frame exists, this frame
    // keeps its decoration.
    if (agent != null && AjaxSwingUIManager.undecorateFirstFrame) {
      List windows = agent.getUIManager().getWindows();
      // A null window list is treated as empty.
      windows = windows==null ?  new ArrayList() : windows;
      boolean skip = false;
      for (int i=0; i<windows.size(); i++)
        if ( 
            windows.get(i) instanceof Frame &&
            ((Frame)windows.get(i)).isUndecorated() && 
            windows.get(i)!=frame) {
          skip = true;
          break;
        }

      if (!skip) {
        JRootPane rootPane = SwingUtilities.getRootPane(frame);
        if (rootPane != null)
          rootPane.setWindowDecorationStyle(JRootPane.NONE);
        frame.setUndecorated(true);
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        agent.getUIManager().maximizeFrame(frame);
        // Remembered so that show() re-maximizes this frame even if its state has changed since
        // construction.
        undecorate = true;
      }

    }

    if (target instanceof JFrame) {
      JFrame jFrame = (JFrame) target;
      JRootPane rootPane = jFrame.getRootPane();
      if (jFrame.isUndecorated()
          && com.syveza.ajaxswing.gui.AjaxSwingUIManager.LFInstalled)
        rootPane.setWindowDecorationStyle(JRootPane.NONE);
      else if (rootPane != null
          && com.syveza.ajaxswing.gui.AjaxSwingUIManager.LFInstalled
          && rootPane.getWindowDecorationStyle() != JRootPane.FRAME)
        rootPane.setWindowDecorationStyle(JRootPane.FRAME);
    }
  }

  public void show()
  {
    Frame frame = (Frame) getTarget();

    if (undecorate)
      frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

    // Tests the MAXIMIZED_BOTH bits with a mask, so other state bits do not prevent maximizing.
    if ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
      TraceMgr.trace(this, "Maximizing frame");
      ClientAgent agent = ClientAgent.getCurrentInstance();
      if (agent != null) {
        agent.getUIManager().maximizeFrame(frame);
      }
    }
    super.show();
  }

  public void setTitle(String title)
  {
  }

  public void setIconImage(Image im)
  {
  }

  public void setMenuBar(MenuBar mb)
  {
  }

  public void setResizable(boolean resizeable)
  {
  }

  /**
   * Posts WINDOW_STATE_CHANGED synchronously to the target before maximizing or restoring. This
   * requires a current ClientAgent, or a NullPointerException follows.
   */
  public void setState(int state)
  {
    Frame frame = (Frame) target;
    int oldState = frame.getState();
    this.state = state;
    int newState = state;

    WindowEvent changeStateEvent = new WindowEvent(frame,
        WindowEvent.WINDOW_STATE_CHANGED, oldState, newState);

    target.dispatchEvent(changeStateEvent);

    // Exact comparison: a combined state such as MAXIMIZED_BOTH with ICONIFIED restores rather
    // than maximizes.
    if (state == JFrame.MAXIMIZED_BOTH)
      ClientAgent.getCurrentInstance().getUIManager().maximizeFrame(frame);
    else
      ClientAgent.getCurrentInstance().getUIManager().restoreFrame(frame);
  }

  public int getState()
  {
    return state;
  }

  public void setMaximizedBounds(Rectangle bounds)
  {
  }

  public void setBoundsPrivate(int x, int y, int width, int height)
  {
    setBounds(x, y, width, height);
  }

  public Rectangle getBoundsPrivate()
  {
    return getBounds();
  }

  public void emulateActivation(boolean activate)
  {
  }

}
