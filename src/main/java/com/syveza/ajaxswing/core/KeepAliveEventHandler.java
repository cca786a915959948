package com.syveza.ajaxswing.core;

/**
 * Handler of the keep-alive event each request of a client makes, registered with
 * ClientAgent.addKeepAliveEventHandler.
 */
public interface KeepAliveEventHandler {

	/**
	 * Called for every request of the client, whether or not it is user activity.
	 */
	public void handle(ClientAgent agent, HttpRequestData requestData, KeepAliveEvent event);
}
