package com.syveza.ajaxswing.i18n;

import com.syveza.core.TraceMgr;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class handle I18N messages mapped to javascript.
 */
public class I18NRenderUtils {
	/**
	 * Caches the loaded resource bundles per Locale.
	 */
	static ConcurrentHashMap<Locale, ResourceBundle> cache = new ConcurrentHashMap<Locale, ResourceBundle>();	


	/**
	 * Generate JavaScript code that initializes custom object representing the I18N
	 * resources whose keys start with "javascript.".
	 **/
	public static String generateJavascriptHeader(Locale userLocale) {
		StringBuilder sb = new StringBuilder();

		// Bundles are cached per locale for the life of the class; reloadResourceBundles does not
		// clear this map.
		ResourceBundle rb = cache.get(userLocale);
		if(rb==null) {
			rb = ResourceBundle.getBundle(I18NUtils.BASE_NAME, userLocale, I18NUtils.getClassLoader());
			cache.put(userLocale, rb);
		}

		// getKeys also lists keys that come from parent bundles.
		Enumeration<String> en = rb.getKeys();
		String key = null;
		sb.append("var messageBundle = new Object();\n");


		while(en.hasMoreElements()) {
			key = en.nextElement();
			if(key.startsWith("javascript.")) {
				// Values go in as string literals; for example javascript.ok=Say "yes" gives
				// messageBundle["javascript.ok"]="Say \"yes\"";
				sb.append(String.format("messageBundle[\"%s\"]=\"%s\";\n", key, StringEscapeUtils.escapeEcmaScript(rb.getString(key))));
			}
		}

		// %S prints the language in upper case.
		TraceMgr.trace(String.format("generateJavascriptHeader for %S locale", userLocale.getLanguage()), 4);
		return sb.toString();
	}


}
