package com.syveza.ajaxswing.rendering;

import com.syveza.ajaxswing.core.ClientAgent;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * State of the page shown to one client: its agent and renderer, title, render context, page
 * properties, a pending redirect and whether a partial (JSON) update may be sent. Observers are
 * told when the page is reset.
 */
public abstract class AbstractDocument extends Observable implements Document {
	protected RenderContext context = new RenderContext();

	private ClientAgent agent;
	private AbstractDocumentRenderer documentRenderer;
	private Map props = new HashMap();
	private String title;
	private String redirectURL;
	/**
	 * Starts true, so a new page allows partial updates until a request turns them off.
	 */
	private boolean partialUpdateAllowed = true;

	public RenderContext getRenderContext() {
		return context;
	}

	public ClientAgent getClientAgent() {
		return agent;
	}

	/**
	 * Sets the agent. A page that no renderer has initialised yet is reset here, which lets the
	 * agent's renderer initialise it (v4 handler, component renderers, a fresh response) before
	 * its first render.
	 */
	public void setClientAgent(ClientAgent agent) {
		this.agent = agent;
		// Once a renderer has initialised the page, later agents are only stored. So is a null
		// agent, or one without a page renderer.
		if (agent != null && documentRenderer == null && agent.getPageRenderer() != null) {
			reset(true);
		}
	}

	public AbstractDocumentRenderer getDocumentRenderer() {
		return documentRenderer;
	}

	public void setDocumentRenderer(AbstractDocumentRenderer documentRenderer) {
		this.documentRenderer = documentRenderer;
	}

	/**
	 * Properties kept with the page by renderers, e.g. the snapshot files of the page.
	 */
	public Map getProps() {
		return props;
	}

	/**
	 * Prepares the page for the next render; the pending redirect is dropped.
	 */
	public void reset(boolean complete) {
		// Both full and partial resets drop the redirect; complete makes no difference here.
		redirectURL = null;
	}

	public void beforeRender() {
	}

	public void afterRender() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The URL of the web application's documents (server and context path), as the router sent it.
	 */
	public String getDocsURL() {
		// Needs an agent to be set first.
		return agent.getInitData().getDocsURL();
	}

	public String getThemeName() {
		// With no html.theme property, the theme docs URL ends in "/Light_docs".
		return agent.getProps().getProperty("html.theme", "Light");
	}

	/**
	 * The docs URL of the theme, <code>&lt;docsURL&gt;/&lt;theme&gt;_docs</code>.
	 */
	public String getThemeDocsURL() {
		return getDocsURL() + "/" + getThemeName() + "_docs";
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	public boolean isPartialUpdateAllowed() {
		return partialUpdateAllowed;
	}

	public void setPartialUpdateAllowed(boolean partialUpdateAllowed) {
		this.partialUpdateAllowed = partialUpdateAllowed;
	}

	/**
	 * Marks a component to be sent (true) or not sent (false) with the next partial update
	 * whatever its hash says. Pages without partial updates ignore it.
	 */
	public void setComponentDirty(Component component, boolean dirty) {
	}
}
