package com.syveza.ajaxswing.i18n;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.core.AppProperties;
import com.syveza.core.TraceMgr;
import com.syveza.core.Utilities;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Util methods for I18N support
 */
@SuppressWarnings("nls")
public class I18NUtils {
	public static final String BASE_NAME = "i18n.ajaxswing_messages";
	private static ClassLoader classLoader = null;

	/**
	 * Creates and caches class loader using the conf folder.
	 */
	public static ClassLoader getClassLoader() {
		// Built lazily on first use; if the conf path gives a malformed URL, null is returned and
		// the next call tries again.
		if(classLoader==null){
			try {
				classLoader = createI18NClassLoader();
			} catch (MalformedURLException e) {
				e.printStackTrace(); //TODO: Better handling of exception
			}
		}
		return classLoader;
	}

	/**
	 * Returns the message for the given key in the given locale
	 */
	public static String getMessage(I18NKeys key, Locale userLocale) {
		// Looks the bundle up on every call; a key with no entry makes getString throw
		// MissingResourceException.
		ResourceBundle rb = ResourceBundle.getBundle(BASE_NAME, userLocale, getClassLoader());
		return rb.getString(key.getKey());
	}

	/** 
	 * Returns the browser locale set for this client.
	 */
	public static Locale getPreferredBrowserLocale (HttpServletRequest request) {
		// Take the first language listed in the Accept-Language header.
		String acceptLanguage = request.getHeader("Accept-Language");
		// A missing header gives a null locale, which callers must handle.
		String targetLocale = getPreferredLanguage(acceptLanguage);
		if (targetLocale != null) {
			return createLocale(targetLocale);
		}
		TraceMgr.trace("WARNING! Browser locale is NULL", 6);
		return null;
	}

	/** 
	 * Gets request locale first taking in consideration the property ("agent.useBrowserLocale") and second os configuration.
	 * Logic:
	 * 1. Read property agent.useBrowserLocale (which is false by default).
	 * 2. If agent.useBrowserLocale=true the return browserLocale if set.
	 * 2. Otherwise return agent.defaultLocale (if set)
	 * 3. Otherwise return OS default locale.
	 * */
	public static Locale getApplicationLocale(AppProperties props, HttpServletRequest request) {
		Boolean useBrowserlocale = props.getBooleanProperty("agent.useBrowserLocale", false);
		Locale browserLocale = getPreferredBrowserLocale(request);
		Locale targetLocale  = null;
		// The browser locale is used only when the property is true and the header gave a value;
		// otherwise agent.defaultLocale is used, falling back to the JVM default.
		if(useBrowserlocale && browserLocale!=null) {
			targetLocale = browserLocale;
		} else {
			// Locale.toString gives forms like en_US, which createLocale parses back.
			String localeStr = props.getProperty("agent.defaultLocale", Locale.getDefault().toString());
			targetLocale = createLocale(localeStr);
		}
		TraceMgr.trace(String.format("useBrowserlocale = %s, browserLocale = %s, targetLocale = %s", useBrowserlocale, browserLocale, targetLocale),10);
		return targetLocale;
	}

	/**
	 * This method parses the "Accept-Language" string passed as parameter in order and gets the prefferrred Language of
	 * the browser
	 * @param acceptLanguageHeader
	 * @return preffered language of the browser
	 */
	public static String getPreferredLanguage(String acceptLanguageHeader){		
		if(acceptLanguageHeader != null)
		{
			// Only the first entry is kept and its q weight is not stripped: "fr-CH, fr;q=0.9"
			// gives "fr-CH", and "fr;q=0.8,en" gives "fr;q=0.8". An empty header gives "", and a
			// header of only commas gives null.
			String[] locales = acceptLanguageHeader.split(",");
			if (locales.length > 0) {
				TraceMgr.trace(String.format("Preferred Browser Locale is %S", locales[0]),10);
				return locales[0];
			}
		}
		TraceMgr.trace("WARNING! Browser locale is NULL", 6);
		return null;
	}

	/**
	 * This method gets the prefferrred Language of the browser from the accept-language header of the client request.
	 * @param clientAgent
	 * @return preffered language of the browser
	 */
	public static String getPrefferedLanguage(ClientAgent clientAgent){
		String preferredLanguage = getPreferredLanguage(clientAgent.getRequestData().getHeaders().get("accept-language"));
		TraceMgr.trace(String.format("Preffered Browser Language is %s", preferredLanguage), 10);
		return preferredLanguage;
	}

	/**
	 * Creates a ClassLoader for resources located in the conf folder
	 */
	public static ClassLoader createI18NClassLoader() throws MalformedURLException{
		File file = new File(Utilities.getConfDir()) ;
		// Bundles then resolve as i18n/ajaxswing_messages*.properties under the conf directory.
		return new URLClassLoader(new URL[]{file.toURL()});
	}
    
    /**
     * Creates locale based on a string like: en, or en_US, or en_US_something.
     * @param localeStr
     * @return
     */
    public static Locale createLocale(String localeStr) {
    	
        if(localeStr == null) {
        	return null;
        } else {
        	// HTML escaping runs before the split, so characters such as & or < end up as entities
        	// inside the locale parts.
        	localeStr = StringEscapeUtils.escapeHtml(localeStr);
        }
        
        Locale result = null;
        // "en-US" becomes "en_US", which splits into language en and country US.
        localeStr = localeStr.replace('-', '_');
        String [] params = localeStr.split("_");
        switch(params.length) {
	        case 1:
	            result = new Locale(params[0]);
	            break;
	        case 2:
	            result = new Locale(params[0], params[1]);
	            break;
	        case 3:
	            result = new Locale(params[0], params[1], params[2]);
	            break;
	        // More than three parts keeps only the first three: "en_US_a_b" gives variant a.
	        default: 
	            result = new Locale(params[0], params[1], params[2]);
        }
        return result;
    }

	/**
	 * Drops the cached class loader so resource bundles are loaded again.
	 */
	public static void reloadResourceBundles() {
		// The next getClassLoader call builds a new loader, so getMessage reads the files again.
		classLoader = null;
	}




}
