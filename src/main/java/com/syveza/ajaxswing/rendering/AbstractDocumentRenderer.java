package com.syveza.ajaxswing.rendering;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.v4.render.ComponentRenderer;
import com.syveza.ajaxswing.v4.render.DefaultJFileChooserProcessor;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.awt.Window;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the windows of a client agent into a document. Component renderers are looked up by
 * class name, walking up the superclasses; components without one get the default renderer.
 */
public abstract class AbstractDocumentRenderer {
	public static boolean LIMIT_MODE = true;

	/**
	 * Stays null unless a subclass sets it. Lookups for unregistered classes then return null.
	 */
	protected ComponentRenderer defaultComponentRenderer;

	/**
	 * Keyed by fully qualified class name, as Class.getName returns it.
	 */
	private Map<String, ComponentRenderer> componentRenderers = new HashMap<String, ComponentRenderer>();

	public abstract Document createDocument() throws Exception;

	public abstract Document renderDocument(ClientAgent agent, List<Window> windows) throws Exception;

	/**
	 * Sends the browser to a standard page (status 1 error, 2 exit) instead of a rendered one.
	 */
	public abstract void redirectToStandardPage(ClientAgent agent, int status, Throwable ex) throws Exception;

	/**
	 * Makes the document this renderer's and sets up the component renderers; runs before the
	 * document's first render and after each reset.
	 */
	public void initializeDocument(Document document) {
		((AbstractDocument) document).setDocumentRenderer(this);
		// Filled only once per renderer, so initializing again after a reset keeps the same
		// chooser renderer.
		if (componentRenderers.isEmpty()) {
			// file choosers are shown as an upload form
			ComponentRenderer chooserRenderer = new DefaultJFileChooserProcessor();
			chooserRenderer.initialize();
			componentRenderers.put("javax.swing.JFileChooser", chooserRenderer);
		}
	}

	/**
	 * Records the window as the one being rendered; subclasses render its content.
	 */
	protected void renderWindow(Document document, Window window) throws Exception {
		// The level is checked first, so the message string is built only when level 8 tracing is
		// on.
		if (TraceMgr.getCutoffLevel() >= 8)
			TraceMgr.trace(this, "Rendering window " + window.getName(), 8);
		((AbstractDocument) document).getRenderContext().setWindowContainer(window);
	}

	public ComponentRenderer getComponentRenderer(Component comp) {
		return getComponentRenderer(comp.getClass());
	}

	/**
	 * The renderer of the class or its nearest superclass that has one, else the default renderer.
	 */
	public ComponentRenderer getComponentRenderer(Class cls) {
		// Walks superclasses only, not interfaces. A subclass of JFileChooser finds the
		// JFileChooser renderer.
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			ComponentRenderer renderer = componentRenderers.get(c.getName());
			if (renderer != null)
				return renderer;
		}
		return defaultComponentRenderer;
	}

	/**
	 * The renderer registered for exactly this class name, or null.
	 */
	public ComponentRenderer getComponentRenderer(String className) {
		// An exact match only, with no superclass walk and no default.
		return componentRenderers.get(className);
	}
}
