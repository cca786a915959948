package com.syveza.ajaxswing.gui;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.InvocationEvent;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Pushed on top of the agent's event queue, so it dispatches every event of the agent. Emulated
 * input is posted to it as chains: an event scheduled after another is posted only once that
 * one has been dispatched, as if the user had pressed and released a button one after the
 * other. Callers wait for a chain with isEmpty(), or until a modal dialog blocks it.
 */
public class SchedulingEventQueue extends EventQueue {

	/** event already posted -> event to post once it is dispatched */
	private final Map<AWTEvent, AWTEvent> scheduled = new IdentityHashMap<AWTEvent, AWTEvent>();

	/** event being dispatched now, on the dispatch thread */
	private AWTEvent current;

	/** posted by clearEvents: input events dispatched before it arrives are dropped */
	private volatile AWTEvent clearMark;

	/**
	 * Every clear mark shares this runnable, because a mark is recognised by identity and has
	 * nothing to run.
	 */
	private static final Runnable NOTHING = new Runnable() {
		public void run() {
		}
	};

	private volatile boolean blocked;
	private volatile boolean processingFileDownload;

	public SchedulingEventQueue() {
	}

	/**
	 * Posts next once after has been dispatched. Chains are built back to front, and only the
	 * first event of a chain is posted by the caller.
	 */
	public void scheduleEvent(AWTEvent next, AWTEvent after) {
		synchronized (scheduled) {
			// Keys compare by identity, so equal but distinct events stay separate. Scheduling a
			// second event after the same one replaces the first.
			scheduled.put(after, next);
		}
	}

	/**
	 * When a dispatch starts while another is still running (a modal dialog pumping events inside
	 * it), the chain of the suspended event goes on at once rather than after the dialog closes.
	 */
	protected void dispatchEvent(AWTEvent event) {
		if (clearMark != null) {
			if (event == clearMark) {
				clearMark = null;
				return;
			}
			// Only input events are dropped. Invocations and other events still run while a mark
			// is pending.
			if (event instanceof InputEvent)
				return;
		}

		AWTEvent outer = current;
		// release removes the map entry, so when the outer dispatch finishes its finally finds
		// nothing and never posts the successor twice.
		if (outer != null)
			release(outer);

		current = event;
		try {
			super.dispatchEvent(event);
		} finally {
			current = outer;
			release(event);
		}
	}

	private void release(AWTEvent after) {
		AWTEvent next;
		synchronized (scheduled) {
			next = scheduled.remove(after);
		}
		if (next != null)
			postEvent(next);
	}

	/**
	 * True when no event is queued and no scheduled event is still waiting for its turn.
	 */
	public boolean isEmpty() {
		synchronized (scheduled) {
			if (!scheduled.isEmpty())
				return false;
		}
		// The event being dispatched is not counted, so this can be true while the last event of a
		// chain is still running.
		return peekEvent() == null;
	}

	/**
	 * Drops the scheduled chains and the mouse and key events queued so far. Other events
	 * (invocations, window and focus events) are still dispatched, since code may wait for them.
	 */
	public void clearEvents() {
		synchronized (scheduled) {
			scheduled.clear();
		}
		// With nothing queued there is nothing to drop, so no mark is posted.
		if (peekEvent() != null) {
			AWTEvent mark = new InvocationEvent(this, NOTHING);
			// Set before posting, so the mark is already known when the dispatch thread takes it.
			clearMark = mark;
			postEvent(mark);
		}
	}

	/**
	 * Blocked means a modal dialog is up: waiting for the queue to empty is pointless then.
	 */
	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * True while the application is preparing a file for download; emulated actions wait for it.
	 * Nothing marks such a download yet, so it stays false.
	 */
	public boolean isProcessingFileDownload() {
		return processingFileDownload;
	}
}
