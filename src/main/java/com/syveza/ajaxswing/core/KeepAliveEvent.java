package com.syveza.ajaxswing.core;

import java.util.Date;

/**
 * Made for each request a client sends. Only the dates are taken from the previous event, so
 * events do not chain up.
 */
public class KeepAliveEvent {

	protected Date date;
	protected boolean userActivity;
	protected Date previousDate;
	protected Date lastUserActivityDate;

	/**
	 * @param date time of the request
	 * @param previous the client's previous event, or null
	 * @param userActivity false for requests the page makes by itself (ping, refresh, update)
	 */
	public KeepAliveEvent(Date date, KeepAliveEvent previous, boolean userActivity) {
		this.date = date;
		this.userActivity = userActivity;
		// Only the dates are copied, so the previous event can be collected; with no previous
		// event both dates stay null.
		if (previous != null) {
			previousDate = previous.getDate();
			lastUserActivityDate = previous.getLastUserActivityDate();
		}
		// Runs after the copy, so a user request replaces the inherited date with its own time.
		if (userActivity)
			lastUserActivityDate = date;
	}

	public Date getDate() {
		return date;
	}

	public boolean isUserActivity() {
		return userActivity;
	}

	/** Time of the previous request, or null for the first one. */
	public Date getPreviousDate() {
		return previousDate;
	}

	/** Time of the last request that was user activity, or null if none was. */
	public Date getLastUserActivityDate() {
		return lastUserActivityDate;
	}
}
