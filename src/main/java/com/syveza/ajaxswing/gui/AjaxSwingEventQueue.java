package com.syveza.ajaxswing.gui;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.core.TraceMgr;

import java.awt.AWTEvent;
import java.awt.AWTHelper;
import java.awt.EventQueue;
import java.awt.event.InvocationEvent;

/**
 * The event queue of one client agent; every GUI operation of the agent's application is posted
 * to it. It must be created on a thread of the agent's thread group: its dispatch thread is
 * started in the group of the creating thread, which is how dispatch threads find their agent.
 */
public class AjaxSwingEventQueue extends EventQueue {

	protected ClientAgent agent;

	private volatile boolean trapInvocationEvent;
	private volatile InvocationEvent trappedInvocationEvent;
	private volatile boolean shutdown;

	public AjaxSwingEventQueue(ClientAgent agent) {
		this.agent = agent;
	}

	public ClientAgent getClientAgent() {
		return agent;
	}

	/**
	 * While trapping is on, the first InvocationEvent posted is kept (the render's
	 * invokeAndWait), so that a modal dialog shown during rendering can wake its waiter. Events
	 * posted after shutdown are dropped, so the dispatch thread is not started again.
	 */
	public void postEvent(AWTEvent event) {
		// The shutdown check comes before trapping, so a dropped event is never trapped.
		if (shutdown) {
			TraceMgr.trace(this, "Event posted after shutdown is dropped: " + event, 8);
			return;
		}
		// Only the first InvocationEvent is trapped; later ones pass untrapped until
		// setTrapInvocationEvent clears the slot.
		if (trapInvocationEvent && trappedInvocationEvent == null && event instanceof InvocationEvent)
			trappedInvocationEvent = (InvocationEvent) event;

		super.postEvent(event);
	}

	/**
	 * Turns trapping on or off; either way the previously trapped event is forgotten.
	 */
	public void setTrapInvocationEvent(boolean trap) {
		// The slot is cleared before trapping is switched on, so an event posted in between is
		// still kept.
		trappedInvocationEvent = null;
		trapInvocationEvent = trap;
	}

	/**
	 * The trapped event while it is being dispatched, else null. Only a modal dialog shown inside
	 * the render keeps it from ending; a dialog shown by an earlier event (the render then starts
	 * while the dialog opens) runs the render in its own event loop.
	 */
	public InvocationEvent getTrappedInvocationEvent() {
		InvocationEvent event = trappedInvocationEvent;
		// The event is matched by identity with the one being dispatched on the calling thread.
		// Once its dispatch ends, or on another thread, the result is null.
		return event != null && EventQueue.getCurrentEvent() == event ? event : null;
	}

	/**
	 * Stops the dispatch thread (which a pushed queue took over too) and refuses further events.
	 */
	public void shutdown() {
		TraceMgr.trace(this, "shutdown", 6);
		// The flag is set before dispatching stops, so events posted meanwhile are dropped instead
		// of restarting the thread.
		shutdown = true;
		trappedInvocationEvent = null;
		AWTHelper.stopDispatching(this);
	}
}
