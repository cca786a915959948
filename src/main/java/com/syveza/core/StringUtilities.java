package com.syveza.core;

import java.util.Properties;

public class StringUtilities
{
	/**
	 * Replaces each ${name} in text with the value of name in values. Unknown names stay as
	 * written; a null text gives null.
	 */
	public static String replaceParameters(String text, Properties values)
	{
		if(text == null)
			return null;

		StringBuilder result = new StringBuilder(text.length());
		int pos = 0;
		while(true)
		{
			int start = text.indexOf("${", pos);
			// An unclosed "${" ends the loop, and the rest of the text is copied as it is.
			int end = start < 0 ? -1 : text.indexOf('}', start + 2);
			if(end < 0)
				break;
			String value = values.getProperty(text.substring(start + 2, end));
			result.append(text, pos, start);
			result.append(value != null ? value : text.substring(start, end + 1));
			// Scanning resumes after the "}", so a substituted value is never scanned for further
			// ${...} references.
			pos = end + 1;
		}
		result.append(text.substring(pos));
		return result.toString();
	}
}
