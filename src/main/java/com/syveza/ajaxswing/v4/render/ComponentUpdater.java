package com.syveza.ajaxswing.v4.render;

import com.syveza.ajaxswing.core.ActionData;
import com.syveza.ajaxswing.core.HttpRequestData;

/**
 * Applies a v4 action sent by the browser to its component.
 */
public interface ComponentUpdater {

	/**
	 * Setup hook; the processors in this package keep it empty.
	 */
	public void initialize();

	/**
	 * @return true if the action was handled
	 */
	public boolean updateComponent(ActionData action, HttpRequestData data) throws Exception;
}
