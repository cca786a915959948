/*
 * Forwards the older escaping calls to inherited lang3 methods, so callers keep these names while
 * lang3 does the work.
 */
package org.apache.commons.lang;

public class StringEscapeUtils extends org.apache.commons.lang3.StringEscapeUtils {
	/**
	 * Maps to the HTML 3 entity set, not the larger HTML 4 set.
	 */
	public static String escapeHtml(String input) {
		return escapeHtml3(input);
	}

	public static String escapeJavaScript(String input) {
		return escapeEcmaScript(input);
	}

	public static String unescapeJavaScript(String jsText) {
		return unescapeEcmaScript(jsText);
	}
}
