package com.syveza.ajaxswing.gui.peer;

import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.AjaxSwingThread;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ThreadManager;
import com.syveza.ajaxswing.gui.AjaxSwingUIManager;
import com.syveza.ajaxswing.gui.SchedulingEventQueue;
import com.syveza.core.TraceMgr;

import java.awt.Dialog;
import java.awt.event.AwtEventHelper;
import java.awt.event.InvocationEvent;
import java.awt.peer.DialogPeer;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Handles dialogs
 */
public class AjaxSwingDialogPeer extends AjaxSwingWindowPeer implements DialogPeer {

	public AjaxSwingDialogPeer(Dialog target) {
		super(target);
		if (target instanceof JDialog) {
			JDialog d = (JDialog) target;
			JRootPane rootPane = d.getRootPane();

			// With the look and feel installed, chooser and message-pane decoration styles are all
			// replaced by FRAME, so these dialogs get the same frame decoration as other windows.
			if (AjaxSwingUIManager.LFInstalled &&
					(rootPane.getWindowDecorationStyle() == JRootPane.COLOR_CHOOSER_DIALOG ||
					rootPane.getWindowDecorationStyle() == JRootPane.FILE_CHOOSER_DIALOG ||
					rootPane.getWindowDecorationStyle() == JRootPane.ERROR_DIALOG ||
					rootPane.getWindowDecorationStyle() == JRootPane.INFORMATION_DIALOG ||
					rootPane.getWindowDecorationStyle() == JRootPane.WARNING_DIALOG ||
					rootPane.getWindowDecorationStyle() == JRootPane.QUESTION_DIALOG)) {
				rootPane.setWindowDecorationStyle(JRootPane.FRAME);
			} else if (d.isUndecorated() && AjaxSwingUIManager.LFInstalled) {
				// Undecorated dialogs get no decoration at all.
				rootPane.setWindowDecorationStyle(JRootPane.NONE);
			} else if (rootPane != null && AjaxSwingUIManager.LFInstalled && rootPane.getWindowDecorationStyle() != JRootPane.PLAIN_DIALOG ) {
				// Any remaining style other than PLAIN_DIALOG is forced to FRAME; PLAIN_DIALOG is
				// left as it is.
				rootPane.setWindowDecorationStyle(JRootPane.FRAME);
			}
		}
	}

	public void setTitle(String title) {
	}

	public void setResizable(boolean resizeable) {
	}

	public void show() {
		TraceMgr.trace(this,"show, t = " + Thread.currentThread());
		super.show();

		//When we have an invocation originated Modal dialog:
		if(((Dialog)target).isModal()) {
			ClientAgent ca = ClientAgent.getCurrentInstance();

			//When modal dialogs are displayed, we query browser to render them;
			//thus, we have to wait for a rendering to occur.
			ca.endOperation();ca.endOperation();
					//That will get us a rendering to occur (one only as
					//dialog)

			// In case monitoring is set to non-zero we force a monitorAsychronousUpdate:
			int monitorDuration = ca.getProps().getIntProperty("agent.monitorAsynchronousUpdates.duration",0);
			// Only a positive duration forces a browser update; the default of 0 leaves the update
			// flag unchanged.
			if(monitorDuration > 0 ) {
				ca.setUpdateBrowser(true);
			}

			// Block our own thread when a dialog was "opened".
			AjaxSwingThread myThread = getMyThread();
			if(myThread == null) {//OPEN DIALOG on a third party thread?
			    // A dialog opened from a thread with no AjaxSwingThread of its own uses the
			    // group's prime thread, registered for this peer so that thread is the one blocked
			    // below.
			    myThread = ca.getAjaxSwingThreadGroup().getPrimeThread();
			    ThreadManager.setMyThread(this, myThread);
			}

			SchedulingEventQueue q = ClientAgent.getCurrentInstance().getSchedulingEventQueue();
			boolean swingClient = true;

			// a save file chooser that is not browsed on the server-side must not block the swing events.
			if (isSaveFileChooser((Dialog)target) && !AjaxSwingUIManager.isServerSideBrowsingEnabled(ca, (Dialog) target)) {
				swingClient = false;
			}
			// Blocking the scheduling queue and this peer's thread is what makes show() act
			// modally. hide() unblocks both.
			if (q != null && swingClient) {
				q.setBlocked(true) ;
			}

			if(myThread != null) {
				myThread.setBlocked(true);
			}

			// Runs last, after the blocks are in place, so a rendering-phase waiter is woken
			// instead of hanging.
			preventDeadlockOnRendering(ca);
		}
	}

	/**
	 * True only for a JDialog whose first content-pane component is a JFileChooser in SAVE_DIALOG
	 * mode. An empty content pane or any other layout gives false.
	 */
	private boolean isSaveFileChooser(Dialog target) {
		if (target instanceof JDialog) {
			JDialog jdialog = (JDialog)target;
			if (jdialog.getContentPane().getComponentCount() > 0 && jdialog.getContentPane().getComponent(0) instanceof JFileChooser) {
				JFileChooser fileChooser = (JFileChooser) jdialog.getContentPane().getComponent(0);
				if (fileChooser.getDialogType() == JFileChooser.SAVE_DIALOG) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * If a trapped invocation event has a notifier, records an exception on the agent and wakes
	 * the notifier's waiters. Only a session value of Boolean.TRUE for clientAgent.mainInvoke
	 * skips this; an absent or other value does not.
	 */
	protected void preventDeadlockOnRendering(ClientAgent ca) {
		InvocationEvent trappedEv = ca.getEventQueue().getTrappedInvocationEvent();
		if(Boolean.TRUE.equals(ca.getSession().get("clientAgent.mainInvoke"))) {
			//legitimate, and the server is waiting. skip!
			return;
		}

		if (trappedEv != null) {
		  if(AwtEventHelper.getInvocationEventNotifier(trappedEv)!=null){
			  Object wclient = AwtEventHelper.getInvocationEventNotifier(trappedEv);
			  if (wclient != null) {
				  TraceMgr.trace(this, "WARNING: Illegal state: application can NOT display modal dialogs during rendering phase", TraceMgr.DEFAULT_WARNING_LEVEL);
				  Thread.dumpStack();
				  ca.setException(new AjaxSwingException("Illegal state: application can NOT display modal dialogs during rendering phase"));
				  //To avoid client-side deadlock, we notify the event here and awake the client thread.
				  //Once Browser wants to render again control will get back to server and it will invoke
				  //endOperation which we be translated by agent-context into a pending exception
				  //report to the newly notified waiting event.

				  synchronized (wclient) {
					  // notifyAll must be called while holding the notifier's monitor, or it
					  // throws IllegalMonitorStateException.
					  wclient.notifyAll();
				  }
			  }
		  }
		}
	}

	/**
	 * The thread must be fetched before super.hide(), because the window hide clears the thread
	 * binding.
	 */
	public void hide() {
		TraceMgr.trace(this,"hide, t = " + Thread.currentThread());
		AjaxSwingThread myThread = getMyThread();
		super.hide();

		if(((Dialog)target).isModal()) {
			if(myThread != null) {
				myThread.setBlocked(false);
			}

			SchedulingEventQueue q = ClientAgent.getCurrentInstance().getSchedulingEventQueue();
			boolean swingClient = true;
			// As in show(), a save file chooser that is not browsed on the server-side did not block the queue.
			if (isSaveFileChooser((Dialog)target) && !AjaxSwingUIManager.isServerSideBrowsingEnabled(ClientAgent.getCurrentInstance(), (Dialog) target)) {
				swingClient = false;
			}


			if (q!=null && swingClient){
				final SchedulingEventQueue eventQueue = q;
				// The queue is unblocked later on the event dispatch thread, not during hide()
				// itself.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						eventQueue.setBlocked(false);
					}
				});
			}
		}
		TraceMgr.trace(this,"hide() return...");
	}

	public void blockWindows(List<java.awt.Window> list) {

	}

}
