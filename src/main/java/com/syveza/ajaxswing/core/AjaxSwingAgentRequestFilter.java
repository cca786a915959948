/*
 * Each of the four calls goes to the delegate when one is set; otherwise it returns a neutral
 * result, so request handling and rendering go on unchanged. setDelegate can swap or clear the
 * delegate.
 */
package com.syveza.ajaxswing.core;

import java.util.List;

/**
 * The filter every agent has; it passes each call to the filter set as delegate, if any.
 */
public class AjaxSwingAgentRequestFilter implements AgentRequestFilter {

	protected AgentRequestFilter delegate;

	public AjaxSwingAgentRequestFilter() {
	}

	public void setDelegate(AgentRequestFilter delegate) {
		this.delegate = delegate;
	}

	public HttpResponseData preProcessRequest(ClientAgent agent) {
		// Null tells the agent to process the request itself.
		if (delegate == null)
			return null;
		return delegate.preProcessRequest(agent);
	}

	public void postProcessRequest(ClientAgent agent, HttpResponseData responseData) {
		if (delegate != null)
			delegate.postProcessRequest(agent, responseData);
	}

	public void preRenderWindows(ClientAgent agent, List windows) {
		if (delegate != null)
			delegate.preRenderWindows(agent, windows);
	}

	public String postRenderWindows(ClientAgent agent, List windows, String html) {
		// Without a delegate the rendered HTML is sent as is, even when a failed render left it
		// null.
		if (delegate == null)
			return html;
		return delegate.postRenderWindows(agent, windows, html);
	}
}
