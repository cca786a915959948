package com.syveza.ajaxswing.core;

import java.awt.RenderingHints;

/**
 * Rendering hint with the Integer index of the character to underline in the next drawn string
 * (a mnemonic); null clears it.
 */
public class AjaxSwingUnderlineCharAtHint extends RenderingHints.Key {

	/**
	 * RenderingHints.Key refuses a second key of the same class and number, so only this one
	 * instance may exist.
	 */
	private static final AjaxSwingUnderlineCharAtHint instance = new AjaxSwingUnderlineCharAtHint();

	private AjaxSwingUnderlineCharAtHint() {
		super(0x7a5004);
	}

	public static AjaxSwingUnderlineCharAtHint getInstance() {
		return instance;
	}

	/**
	 * Accepts null as well, see the class comment.
	 */
	public boolean isCompatibleValue(Object value) {
		return value == null || value instanceof Integer;
	}
}
