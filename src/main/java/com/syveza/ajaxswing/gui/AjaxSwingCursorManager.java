package com.syveza.ajaxswing.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;

import sun.awt.GlobalCursorManager;

/**
 * Cursor manager with no native cursor: setting a cursor does nothing, the pointer is never
 * found over any component.
 */
public class AjaxSwingCursorManager extends GlobalCursorManager {

	protected void setCursor(Component comp, Cursor cursor, boolean useCache) {
	}

	/**
	 * Leaves the point as it is: there is no pointer position.
	 */
	protected void getCursorPos(Point p) {
	}

	protected Point getLocationOnScreen(Component comp) {
		// getLocationOnScreen throws for a component that is not showing, so the origin is
		// returned instead.
		return comp.isShowing() ? comp.getLocationOnScreen() : new Point(0, 0);
	}

	protected Component findHeavyweightUnderCursor(boolean useCache) {
		// No heavyweight component is ever under the pointer, so no cursor enter/exit updates
		// happen.
		return null;
	}
}
