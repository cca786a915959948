package com.syveza.ajaxswing.gui;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InvocationEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * The repaint manager of one client agent. Nothing is painted to a screen: windows are painted
 * into HTML when a page is rendered, so dirty regions are not painted here. With
 * agent.monitorAsynchronousUpdates.updateOnRepaint, a repaint between requests tells the browser
 * to ask for an update. Components in need of layout are validated on the agent's own dispatch
 * thread, not on the JVM's.
 */
public class AjaxSwingRepaintManager extends RepaintManager {

	protected ClientAgent agent;
	protected boolean updateOnRepaint;

	/**
	 * Validate roots that are waiting, each at most once. This list is also the lock for
	 * validationPending.
	 */
	private final List<Container> invalidRoots = new ArrayList<Container>();
	/**
	 * True while one validation event is posted but has not yet run, so a burst of invalidations
	 * posts a single event.
	 */
	private boolean validationPending;

	private final Runnable validation = new Runnable() {
		public void run() {
			validateInvalidComponents();
		}
	};

	public AjaxSwingRepaintManager(ClientAgent agent) {
		this.agent = agent;
		// Read once here; the setting stays fixed for this manager's lifetime.
		this.updateOnRepaint = agent.getProps().getBooleanProperty("agent.monitorAsynchronousUpdates.updateOnRepaint", false);
		// paint straight into the given graphics, never through a back buffer
		setDoubleBufferingEnabled(false);
	}

	/**
	 * Queues the component's validate root (a visible, displayable one inside a window) for
	 * validation on the agent's event queue.
	 */
	public void addInvalidComponent(JComponent invalidComponent) {
		ClientAgent agent = this.agent;
		// With no agent, or before the agent has a queue, the default RepaintManager handling is
		// used.
		EventQueue queue = agent != null ? agent.getEventQueue() : null;
		if (queue == null) {
			super.addInvalidComponent(invalidComponent);
			return;
		}

		Container root = getValidateRoot(invalidComponent);
		// Components under a cell renderer pane, or outside a shown window, are never queued.
		if (root == null)
			return;

		synchronized (invalidRoots) {
			if (!invalidRoots.contains(root))
				invalidRoots.add(root);
			if (validationPending)
				return;
			validationPending = true;
		}
		// Posted outside the lock, so the queue is never called while invalidRoots is held.
		queue.postEvent(new InvocationEvent(this, validation));
	}

	public void removeInvalidComponent(JComponent component) {
		synchronized (invalidRoots) {
			invalidRoots.remove(component);
		}
		super.removeInvalidComponent(component);
	}

	public void validateInvalidComponents() {
		List<Container> roots;
		synchronized (invalidRoots) {
			// Copy and reset under the lock; a root added while validation runs starts a new
			// event.
			roots = new ArrayList<Container>(invalidRoots);
			invalidRoots.clear();
			validationPending = false;
		}
		for (int i = 0; i < roots.size(); i++)
			roots.get(i).validate();

		// The superclass pass handles components queued by the fallback in addInvalidComponent.
		super.validateInvalidComponents();
	}

	/**
	 * The nearest validate root of c, or null when c is inside a cell renderer pane or the root is
	 * hidden or not inside a displayable window.
	 */
	private static Container getValidateRoot(Component c) {
		Container root = null;
		// The first loop finds the nearest validate root. The second loop requires that root and
		// every ancestor up to a Window to be visible and displayable.
		for (; c != null; c = c.getParent()) {
			if (c instanceof CellRendererPane)
				return null;
			if (c instanceof Container && ((Container) c).isValidateRoot()) {
				root = (Container) c;
				break;
			}
		}
		for (Component p = root; p != null; p = p.getParent()) {
			if (!p.isVisible() || !p.isDisplayable())
				return null;
			if (p instanceof Window)
				return root;
		}
		return null;
	}

	public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
		repainted();
	}

	public void addDirtyRegion(Window window, int x, int y, int w, int h) {
		repainted();
	}

	private void repainted() {
		ClientAgent agent = this.agent;
		// Only between requests, and only when the flag is not already set.
		if (updateOnRepaint && agent != null && !agent.isRequestActive() && !agent.shouldUpdateBrowser())
			agent.setUpdateBrowser(true);
	}

	public void shutdown() {
		TraceMgr.trace(this, "shutdown", 6);
		// After this call, addInvalidComponent falls back to the superclass and repaints no longer
		// flag the browser.
		agent = null;
		synchronized (invalidRoots) {
			invalidRoots.clear();
		}
	}
}
