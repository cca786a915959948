package com.syveza.ajaxswing.core;

/**
 * Handler of a request parameter, registered on the agent by parameter name with
 * ClientAgent.addURLParamHandler; called when a full page is rendered and the request holds the
 * parameter.
 */
public interface URLParameterHandler {

	/**
	 * The name is the one the handler was registered under, so one handler may serve several
	 * names.
	 */
	public void handle(ClientAgent agent, HttpRequestData requestData, String name, Object value);
}
