package com.syveza.ajaxswing.core;

/**
 * Handler of fast (Ajax) submits, registered on the agent by action name with
 * ClientAgent.addFastSubmitHandler.
 */
public interface FastSubmitHandler {

	/**
	 * Called with the agent the submit is for and the action name the handler was registered
	 * under.
	 */
	public void handle(ClientAgent agent, HttpRequestData requestData, String action);
}
