package com.syveza.ajaxswing.v4.render;

import com.syveza.ajaxswing.core.ActionData;
import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.core.NameUtils;
import com.syveza.ajaxswing.v4.ComponentGraphics;

import java.awt.Component;

/**
 * Renders a component as an iframe whose source is its "url" client property, and passes
 * "/iframe/" actions to the two overridable hooks below.
 */
public class DefaultIFrameProcessor implements ComponentRenderer, ComponentUpdater {

	public void initialize() {
	}

	public void renderComponent(ComponentGraphics g, Component comp) throws Exception {
		g.append("<iframe ");
		g.append("width=\" ");
		g.append(comp.getWidth());
		g.append("\" ");

		g.append("height = \" ");
		g.append(comp.getHeight());
		g.append("\" ");

		g.append("src = \"");
		String url = AjaxSwingProperties.getClientProperty(comp, "url");
		g.append(url);
		g.append("\"");

		// Carries the component's name into the markup, tying the iframe element to its component.
		g.append(" ajsParentWindow=\"");
		g.append(NameUtils.getComponentName(comp));
		g.append("\" ");

		g.append("></iframe>");
	}
	
	public boolean updateComponent(ActionData action, HttpRequestData data) throws Exception {
		if (action.getActionString().startsWith("/iframe/")) {
			// Any "/iframe/" action not ending in "/loaded" goes to processCustomEvent.
			if(action.getActionString().endsWith("/loaded")) {
				processLoadedEvent(action);
			} else {
				processCustomEvent(action);
			}
		}
		// Always returns false, whether or not a hook ran.
		return false;
	}
	
	/**
	 * This method is invoked when iframe sends scripted message to the controller.
	 * By implementing this method you can invoke custom code to process message sent by iframe.
	 * 
	 * @param action action passed by sender
	 */
	public void processCustomEvent(ActionData action) {
	}
	
	/**
	 * This method is invoked when iframe sends 'loaded' event to the controller.
	 * By implementing this method you can invoke custom code to process event sent by iframe.
	 */
	public void processLoadedEvent(ActionData action) {
	}

}
