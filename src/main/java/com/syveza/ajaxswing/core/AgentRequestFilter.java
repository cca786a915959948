package com.syveza.ajaxswing.core;

import java.util.List;

/**
 * Filter of the requests a client agent processes; a class named by agent.requestFilterClass
 * implementing it is loaded by the agent.
 */
public interface AgentRequestFilter {

	/**
	 * Called before the agent processes a request.
	 *
	 * @return the response to send instead of processing the request, or null to go on
	 */
	public HttpResponseData preProcessRequest(ClientAgent agent);

	/**
	 * Called after each request, also a failed one.
	 */
	public void postProcessRequest(ClientAgent agent, HttpResponseData responseData);

	/**
	 * Called on the event thread before the windows are rendered.
	 */
	public void preRenderWindows(ClientAgent agent, List windows);

	/**
	 * Called on the event thread after the windows are rendered (also after a failed render, when
	 * the windows and the HTML may be null).
	 *
	 * @return the HTML to send
	 */
	public String postRenderWindows(ClientAgent agent, List windows, String html);
}
