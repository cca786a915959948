package com.syveza.ajaxswing.servlet;

import com.syveza.core.TraceMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expires the idle client sessions of one application: each client action restarts the client's
 * idle time, and a client idle for the timeout is passed to AppDesc.sessionExpired.
 */
public class SessionInactivityManager {

	protected final AppDesc appDesc;

	/** Idle time allowed, in ms; 0 or less: sessions never expire. */
	protected final long timeout;

	/** Time of the last action of each client. */
	protected final Map<Integer, Long> lastActions = new HashMap<Integer, Long>();

	protected Timer timer;

	/**
	 * @param timeoutSeconds idle time after which a session expires; 0 or less: never
	 */
	public SessionInactivityManager(AppDesc appDesc, int timeoutSeconds) {
		this.appDesc = appDesc;
		// The 1000L makes the multiplication long, so large second counts cannot overflow int; 300
		// s gives 300000 ms.
		this.timeout = timeoutSeconds * 1000L;
	}

	/**
	 * The client did something: its idle time starts again.
	 */
	public synchronized void actionPerformed(Integer sessionId) {
		// When timeout is disabled, nothing is tracked and no timer is ever started.
		if (sessionId == null || timeout <= 0)
			return;
		lastActions.put(sessionId, Long.valueOf(System.currentTimeMillis()));
		if (timer == null) {
			// The period is a tenth of the timeout, kept within 1 to 10 s: 300000 ms gives 10000,
			// and 5000 ms gives 1000.
			long period = Math.min(Math.max(timeout / 10, 1000), 10000);
			// A daemon timer does not keep the JVM alive. It is created on the first action.
			timer = new Timer("Session timeout of " + appDesc.getAppName(), true);
			timer.schedule(new TimerTask() {
				public void run() {
					expireIdleSessions();
				}
			}, period, period);
		}
	}

	/**
	 * Stops watching the client (its agent is gone).
	 */
	public synchronized void remove(Integer sessionId) {
		lastActions.remove(sessionId);
	}

	protected void expireIdleSessions() {
		List<Integer> expired = new ArrayList<Integer>();
		// Callbacks run after the lock is released, so sessionExpired can call back into this
		// manager.
		synchronized (this) {
			long now = System.currentTimeMillis();
			for (Iterator<Map.Entry<Integer, Long>> i = lastActions.entrySet().iterator(); i.hasNext();) {
				Map.Entry<Integer, Long> entry = i.next();
				if (now - entry.getValue().longValue() >= timeout) {
					expired.add(entry.getKey());
					// The entry is dropped, so each idle spell is reported once; a later action
					// adds it again.
					i.remove();
				}
			}
		}
		for (Integer sessionId : expired) {
			// An exception escaping TimerTask.run would cancel the Timer and stop all later expiry
			// checks.
			try {
				appDesc.sessionExpired(sessionId);
			} catch (Throwable x) {
				TraceMgr.trace(this, "Failed to expire session " + sessionId, x);
			}
		}
	}
}
