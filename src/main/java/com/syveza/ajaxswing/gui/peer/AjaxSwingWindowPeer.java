/*
 * Window peer that turns the window's show, hide, front/back and bounds calls into calls on a
 * client agent's UI manager and event queue, not on a native window. show registers this peer with
 * the current agent and that agent's prime thread, and hide clears both registrations. toFront and
 * toBack find the agent through the registered thread. Many of the remaining WindowPeer methods
 * have empty bodies.
 */
package com.syveza.ajaxswing.gui.peer;

import com.syveza.ajaxswing.core.AjaxSwingThread;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ClientAgentManager;
import com.syveza.ajaxswing.core.ThreadManager;
import com.syveza.core.TraceMgr;

import java.awt.AWTHelper;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.peer.WindowPeer;

import javax.swing.JWindow;

/**
 * UI Delegate implementation that handles windows
 */

public class AjaxSwingWindowPeer extends AjaxSwingContainerPeer implements WindowPeer
{

  public AjaxSwingWindowPeer(Window target)
  {
    super(target);
    if(target instanceof JWindow) {
      JWindow window = (JWindow)target;
      window.getRootPane();
    }
  }

  public void toFront()
  {
    TraceMgr.trace(this, "toFront", 6);
    // If no thread is registered, toFront falls back to the agent registered for this peer,
    // whereas toBack then does nothing.
    AjaxSwingThread tmpThread = getMyThread();
    if (tmpThread != null)
      tmpThread.getClientAgent().getUIManager().windowToFront((Window) target);
    else if (target instanceof Window)
      ClientAgentManager.getMyAgent(this).getUIManager()
          .windowToFront((Window) target);
  }

  public void toBack()
  {
    TraceMgr.trace(this, "toBack", 6);
    AjaxSwingThread tmpThread = getMyThread();
    if (tmpThread != null)
      tmpThread.getClientAgent().getUIManager().windowToBack((Window) target);
  }

  public void show()
  {
    TraceMgr.trace(this, "show");
    
    ClientAgent agent = ClientAgent.getCurrentInstance();
    // The thread and the agent are both registered before showWindow, so the lookups in toFront,
    // toBack and hide can find them afterwards.
    ThreadManager.setMyThread(this, agent
        .getAjaxSwingThreadGroup().getPrimeThread());
    TraceMgr.trace(this, "show, my thread = " + getMyThread() + ", agent = " + agent);
    int duration = agent.getProps().getIntProperty(
        "agent.monitorAsynchronousUpdates.duration", 0);

    // The property defaults to 0, which leaves the agent's browser-update flag untouched; any
    // positive duration switches it on.
    if (duration > 0) {
      agent.setUpdateBrowser( true );
    }
    
    ClientAgentManager.setMyAgent(this, agent);
    agent.getUIManager().showWindow((Window) target);
    
  }

  public void hide()
  {
    TraceMgr.trace(this, "hide");
    ClientAgent agent = ClientAgentManager.getMyAgent(this);
    TraceMgr.trace(this, "hide, my thread = " + ThreadManager.getMyThread(this) + ", agent = " + agent);
    
    // This fallback covers a peer that was never registered by show, so hideWindow still reaches
    // an agent.
    if( agent==null )
      agent = ClientAgent.getCurrentInstance();
    agent.getUIManager().hideWindow((Window) target);
    
    // Clearing both registrations after hiding makes toBack a no-op until show runs again.
    ClientAgentManager.clearMyAgent(this);
    ThreadManager.setMyThread(this, null);
  }

  public void setBounds(int x, int y, int width, int height, int operation)
  {
    /**
     * We need to semantically intercept resizing and moving
     */
    boolean resized = getDelegate().getWidth() != width
        || getDelegate().getHeight() != height;
    boolean moved = getDelegate().getX() != x || getDelegate().getY() != y;
    // Both flags are computed from the delegate's bounds before super.setBounds runs. For example,
    // a delegate at (0,0,100,50) given (0,0,120,50) sets resized but not moved, so only
    // COMPONENT_RESIZED is posted.
    super.setBounds(x, y, width, height, operation);
    if (resized || moved) {
      // Lookup the event queue
      EventQueue eventQueue = null;
      ClientAgent agent = ClientAgent.getCurrentInstance();
      if (agent != null) {
        eventQueue = agent.getEventQueue();
      } else {
        // Without a current agent, the queue is looked up for the calling thread; if none is
        // found, no events are posted.
        eventQueue = AWTHelper.getEventQueue(Thread.currentThread());
      }

      // create events and fire them
      if (resized && eventQueue != null) {
        ComponentEvent e = new ComponentEvent(getTarget(),
            ComponentEvent.COMPONENT_RESIZED);
        eventQueue.postEvent(e);
      }

      if (moved && eventQueue != null) {
        ComponentEvent e = new ComponentEvent(getTarget(),
            ComponentEvent.COMPONENT_MOVED);
        eventQueue.postEvent(e);
      }
    }
  }

  public int handleFocusTraversalEvent(KeyEvent keyevent)
  {
    TraceMgr.trace(this, "handleFocusTraversalEvent");
    // Returns 0 when the event is not a traversal key: not Tab, from a TextArea, or carrying
    // modifiers other than Shift.
    if (keyevent.getKeyCode() != KeyEvent.VK_TAB
        || keyevent.getSource() instanceof TextArea)
      return 0;
    // Any modifier bit besides Shift, such as Ctrl+Tab, yields 0.
    if ((keyevent.getModifiers() & ~InputEvent.SHIFT_MASK) > 0)
      return 0;
    int id = keyevent.getID();
    if (id == KeyEvent.KEY_RELEASED || id == KeyEvent.KEY_TYPED)
      return 1;
    // A Tab press returns 2 and a Shift+Tab press returns 3; Tab release and typed events return
    // 1.
    return keyevent.isShiftDown() ? 3 : 2;
  }

  public AjaxSwingThread getMyThread()
  {
    return ThreadManager.getMyThread(this);
  }

  public boolean requestWindowFocus()
  {
    // Reports success without requesting focus anywhere.
    return true;
  }

  public void updateAlwaysOnTop()
  {
  }

  public void updateFocusableWindowState()
  {
  }

  public void setAlwaysOnTop(boolean alwaysOnTop)
  {
  }

  public void setModalBlocked(Dialog blocker, boolean blocked)
  {
  }

  public void updateIconImages()
  {
    }

  public void updateMinimumSize()
  {
  }

  public void setOpacity(float opacity)
  {
  }

  public void setOpaque(boolean isOpaque)
  {
  }

  public void updateWindow(BufferedImage backBuffer)
  {
  }


  public void repositionSecurityWarning()
  {
  }


  public void updateWindow()
  {
  }
  
    @Override
    public void updateAlwaysOnTopState() {
        TraceMgr.trace(this, "updateAlwaysOnTopState");
        // Passes the target's current flag to setAlwaysOnTop, whose body here is empty.
        setAlwaysOnTop( ((Window)target).isAlwaysOnTop());
    }
    
}
