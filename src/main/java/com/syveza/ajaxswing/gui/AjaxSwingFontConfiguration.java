package com.syveza.ajaxswing.gui;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import sun.awt.FontConfiguration;
import sun.font.SunFontManager;

/**
 * Font configuration used when no platform one is wanted or found: every component font maps to
 * the font manager's default font file, which is taken to cover every character.
 */
public class AjaxSwingFontConfiguration extends FontConfiguration {

	public AjaxSwingFontConfiguration(SunFontManager fm) {
		super(fm);
	}

	public AjaxSwingFontConfiguration(SunFontManager fm, boolean preferLocaleFonts, boolean preferPropFonts) {
		super(fm, preferLocaleFonts, preferPropFonts);
	}

	public String getFallbackFamilyName(String fontName, String defaultFallback) {
		// The caller's fallback is returned as is, whatever the font.
		return defaultFallback;
	}

	protected void initReorderMap() {
		// An empty map means no fonts are reordered.
		reorderMap = new HashMap<String, Object>();
	}

	/**
	 * "default": the encoder comes from getDefaultFontCharset.
	 */
	protected String getEncoding(String awtFontName, String characterSubsetName) {
		return "default";
	}

	protected Charset getDefaultFontCharset(String fontName) {
		// Every font encodes through UTF-8.
		return StandardCharsets.UTF_8;
	}

	protected String getFaceNameFromComponentFontName(String componentFontName) {
		// No face names are given, so fonts are found by file alone.
		return null;
	}

	protected String getFileNameFromComponentFontName(String componentFontName) {
		// Every component font resolves to this one file.
		return fontManager.getDefaultFontFile();
	}
}
