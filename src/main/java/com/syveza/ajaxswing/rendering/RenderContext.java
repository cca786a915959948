package com.syveza.ajaxswing.rendering;

import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

/**
 * State of one render: the error message to show on the page, the windows blocked by a modal
 * dialog (keyed by their hash code) and the window being rendered.
 */
public class RenderContext {
	public String errorMessage;
	public String errorMessageTitle;
	public String errorMessageAutoRefreshText;
	public int errorRefreshTime;
	/**
	 * Public so renderers fill it directly. Keys must be Integer window hash codes to match
	 * wasWindowBlocked.
	 */
	public Map<Integer, Integer> blockedWindows = new HashMap<Integer, Integer>();

	private Container window;

	public boolean wasWindowBlocked(Integer windowHash) {
		return blockedWindows.containsKey(windowHash);
	}

	/**
	 * The window (or other top container) whose content is being rendered, or null.
	 */
	public Container getWindow() {
		return window;
	}

	public void setWindowContainer(Container window) {
		this.window = window;
	}

	/**
	 * Drops the error message, the blocked windows and the current window.
	 */
	public void reset() {
		errorMessage = null;
		errorMessageTitle = null;
		errorMessageAutoRefreshText = null;
		// Zero, the same as in a new context.
		errorRefreshTime = 0;
		// Cleared rather than replaced, so anyone holding the map sees it empty.
		blockedWindows.clear();
		window = null;
	}
}
