package com.syveza.ajaxswing.core;

import java.awt.Component;
import java.awt.RenderingHints;

/**
 * Rendering hint that brackets the painting of one component on an HTML graphics: a Component
 * value opens the component's element, null closes it.
 */
public class AjaxSwingComponentHint extends RenderingHints.Key {

	/**
	 * RenderingHints.Key compares by identity, so callers must use this single instance rather
	 * than a new key.
	 */
	private static final AjaxSwingComponentHint instance = new AjaxSwingComponentHint();

	private AjaxSwingComponentHint() {
		// The AjaxSwing hint keys use ids 0x7a5001 to 0x7a5003, one per hint class.
		super(0x7a5001);
	}

	public static AjaxSwingComponentHint getInstance() {
		return instance;
	}

	/**
	 * Accepts null as well, see the class comment.
	 */
	public boolean isCompatibleValue(Object value) {
		return value == null || value instanceof Component;
	}
}
