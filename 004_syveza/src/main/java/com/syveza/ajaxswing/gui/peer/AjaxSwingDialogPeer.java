package com.syveza.ajaxswing.gui.peer;

import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.AjaxSwingThread;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ThreadManager;
import com.syveza.ajaxswing.gui.SchedulingEventQueue;
import com.syveza.core.TraceMgr;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.AwtEventHelper;
import java.awt.event.InvocationEvent;
import java.awt.peer.DialogPeer;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRootPane;

/**
 * Handles dialogs
 */

public class AjaxSwingDialogPeer extends AjaxSwingWindowPeer implements DialogPeer
{

  public AjaxSwingDialogPeer(Dialog target)
  {
    super(target);
    if (target instanceof JDialog) {
      JDialog jDialog = (JDialog) target;
      JRootPane rootPane = jDialog.getRootPane();
      // With the library's look and feel installed, the option-pane and chooser decoration styles
      // are replaced by FRAME. The getRootPane result is used here without the null check done in
      // the last branch.
      if(com.syveza.ajaxswing.gui.AjaxSwingUIManager.LFInstalled && 
          (rootPane.getWindowDecorationStyle() == JRootPane.COLOR_CHOOSER_DIALOG || 
          rootPane.getWindowDecorationStyle() == JRootPane.FILE_CHOOSER_DIALOG ||
          rootPane.getWindowDecorationStyle() == JRootPane.INFORMATION_DIALOG ||
          rootPane.getWindowDecorationStyle() == JRootPane.ERROR_DIALOG ||
          rootPane.getWindowDecorationStyle() == JRootPane.QUESTION_DIALOG ||
          rootPane.getWindowDecorationStyle() == JRootPane.WARNING_DIALOG))
      {
        rootPane.setWindowDecorationStyle(JRootPane.FRAME);
      } else if(jDialog.isUndecorated() && com.syveza.ajaxswing.gui.AjaxSwingUIManager.LFInstalled)
      {
        rootPane.setWindowDecorationStyle(JRootPane.NONE);
      } else if (rootPane != null
          && com.syveza.ajaxswing.gui.AjaxSwingUIManager.LFInstalled
          && rootPane.getWindowDecorationStyle()!= JRootPane.PLAIN_DIALOG)
        rootPane.setWindowDecorationStyle(JRootPane.FRAME);
    }
  }

  public void setTitle(String title)
  {
  }

  public void setResizable(boolean resizeable)
  {
  }

  public void show()
  {
    TraceMgr.trace(this, "show, t = " + Thread.currentThread());

    super.show();

    // Only modal dialogs block. Modeless dialogs just become visible and return.
    if (((Dialog) target).isModal()) {

      ClientAgent clientAgent = ClientAgent.getCurrentInstance();

      // The two endOperation calls end the operation counts of the current request, so the browser
      // can receive the dialog even while the caller stays blocked inside show.
      clientAgent.endOperation();
      clientAgent.endOperation();

      int duration = clientAgent.getProps().getIntProperty(
          "agent.monitorAsynchronousUpdates.duration", 0);

      // When asynchronous update monitoring is configured with a positive duration, the browser is
      // flagged to pull the change.
      if (duration > 0) {        
        clientAgent.setUpdateBrowser( true );    
      }

      // Thread lookup happens after super.show(), which has already bound the prime thread; the
      // fallback covers the case where that binding is missing.
      AjaxSwingThread myThread = getMyThread();
      if (myThread == null) {
        // fall back to the prime thread of the agent
        myThread = clientAgent.getAjaxSwingThreadGroup().getPrimeThread();
        ThreadManager.setMyThread(this, myThread);
      }

      SchedulingEventQueue eventQueue = ClientAgent.getCurrentInstance()
          .getSchedulingEventQueue();

      // A save file chooser leaves the scheduling queue unblocked unless server-side browsing is
      // enabled for this dialog.
      boolean isSaveFileChooser = isSaveFileChooser((Dialog) target)
          && !com.syveza.ajaxswing.gui.AjaxSwingUIManager.isServerSideBrowsingEnabled( clientAgent, (Dialog) target );

      // set the blocking flag
      if (eventQueue != null && !isSaveFileChooser)
        eventQueue.setBlocked(true);

      if (myThread != null)
        myThread.setBlocked(true);
      // Runs last, after the blocking flags are set, so that a dialog opened while rendering can
      // release the waiting renderer.
      preventDeadlockOnRendering(clientAgent);
    }
  }

  private boolean isSaveFileChooser(Dialog target)
  {
    if (target instanceof javax.swing.JDialog) {
      JDialog dialog = (JDialog) target;
      if (dialog.getContentPane().getComponentCount() > 0
          && dialog.getContentPane().getComponent(0) instanceof JFileChooser) {
        JFileChooser fileChooser = (JFileChooser) dialog.getContentPane()
            .getComponent(0);
        if (fileChooser.getDialogType() == JFileChooser.SAVE_DIALOG)
          return true;
      }
    }
    return false;
  }

  /**
   * If a modal dialog opens while a trapped invocation event from the render phase still has a
   * waiter, that waiter would never wake. An exception is recorded on the agent and every thread
   * waiting on the notifier is released.
   */
  protected void preventDeadlockOnRendering(ClientAgent clientAgent)
  {
    InvocationEvent applierThreadEvent = clientAgent.getEventQueue()
        .getTrappedInvocationEvent();
    // Skipped entirely when the session marks the current call as the main invoke.
    if (Boolean.TRUE
        .equals(clientAgent.getSession().get("clientAgent.mainInvoke")))
      return;
    if (applierThreadEvent != null) {
      InvocationEvent applierEvent = applierThreadEvent;
      if (AwtEventHelper.getInvocationEventNotifier(applierEvent) != null) {
        Object notifier = AwtEventHelper
            .getInvocationEventNotifier(applierEvent);
        if (notifier != null) {
          TraceMgr
              .trace(
                  this,
                  "WARNING: Illegal state: application can NOT display modal dialogs during rendering phase",
                  2);
          Thread.dumpStack();
          clientAgent
              .setException(new AjaxSwingException(
                  "Illegal state: application can NOT display modal dialogs during rendering phase"));
          synchronized (notifier) {
            notifier.notifyAll();
          }
        }
      }
    }
  }

  /**
   * The thread must be fetched before super.hide(), because the window hide clears the thread
   * binding.
   */
  public void hide()
  {
    TraceMgr.trace(this, "hide, t = " + Thread.currentThread());
    AjaxSwingThread thread = getMyThread();
    super.hide();
    if (((Dialog) target).isModal()) {
      if (thread != null)
        thread.setBlocked(false);
      SchedulingEventQueue eventQueue = ClientAgent.getCurrentInstance()
          .getSchedulingEventQueue();
      // Unlike show, this ignores server-side browsing, so the two checks can disagree for save
      // choosers.
      boolean isSaveFileChooser = isSaveFileChooser((Dialog) target);
      if (eventQueue != null && !isSaveFileChooser) {
        final SchedulingEventQueue finalQueue = eventQueue;
        // The queue is set back to blocked only after pending events have run, because the call is
        // deferred to the event dispatch thread.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
            finalQueue.setBlocked(true);
          }
        });
      }
    }

    TraceMgr.trace(this, "hide() return...");
  }

  @Override
  public void blockWindows(List<Window> toBlock) {
  }

}
