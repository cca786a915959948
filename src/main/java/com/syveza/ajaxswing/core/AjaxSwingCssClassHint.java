package com.syveza.ajaxswing.core;

import java.awt.RenderingHints;

/**
 * Rendering hint naming the CSS class of what is painted next ("border", "thumb"); null ends
 * it.
 */
public class AjaxSwingCssClassHint extends RenderingHints.Key {

	/**
	 * RenderingHints.Key compares by identity, so callers must use this single instance.
	 */
	private static final AjaxSwingCssClassHint instance = new AjaxSwingCssClassHint();

	private AjaxSwingCssClassHint() {
		// The id differs from those of the other AjaxSwing hint keys, 0x7a5001 and 0x7a5002.
		super(0x7a5003);
	}

	public static AjaxSwingCssClassHint getInstance() {
		return instance;
	}

	/**
	 * Accepts null as well, see the class comment.
	 */
	public boolean isCompatibleValue(Object value) {
		return value == null || value instanceof String;
	}
}
