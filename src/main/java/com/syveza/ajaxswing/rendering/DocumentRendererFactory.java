package com.syveza.ajaxswing.rendering;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.rendering.html.positioned.AjaxPageRenderer;

/**
 * Hands out the document renderer of a client agent.
 */
public class DocumentRendererFactory {
	private static final DocumentRendererFactory instance = new DocumentRendererFactory();

	public static DocumentRendererFactory getInstance() {
		return instance;
	}

	/**
	 * Each agent gets its own renderer, since a renderer keeps the agent's v4 handler.
	 */
	public AbstractDocumentRenderer createDocumentRenderer(ClientAgent agent) {
		// The agent is not consulted; every call makes a new AjaxPageRenderer.
		return new AjaxPageRenderer();
	}
}
