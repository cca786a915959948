package com.syveza.ajaxswing.core;

import java.awt.RenderingHints;

/**
 * Rendering hint whose String value is appended to the HTML output as is; null appends nothing.
 */
public class AjaxSwingAppendHtmlHint extends RenderingHints.Key {

	/**
	 * RenderingHints.Key compares by identity, so callers must use this single instance.
	 */
	private static final AjaxSwingAppendHtmlHint instance = new AjaxSwingAppendHtmlHint();

	private AjaxSwingAppendHtmlHint() {
		// The id differs from those of the other AjaxSwing hint keys, 0x7a5001 and 0x7a5003.
		super(0x7a5002);
	}

	public static AjaxSwingAppendHtmlHint getInstance() {
		return instance;
	}

	/**
	 * Accepts null as well, see the class comment.
	 */
	public boolean isCompatibleValue(Object value) {
		return value == null || value instanceof String;
	}
}
