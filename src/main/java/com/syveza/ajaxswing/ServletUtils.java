/*
 * Builds the URL of the exit page or error page for a response status, taking it from the app's
 * properties when set and otherwise from docsPath, then appending locale and appName query
 * parameters.
 */
package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.AjaxSwingPropertiesManager;
import com.syveza.ajaxswing.core.HttpResponseData;
import com.syveza.core.AppProperties;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ServletUtils
{
	public static String getStandardPageURL(int status, String docsPath, AppProperties props, Locale locale) {
		String url = null;
		
		if( status == HttpResponseData.STATUS_EXIT ) {
			if( props != null ) {
				url = props.getProperty("html.exitPageURL");
			} else {
				// With no properties the exit page falls back under Windows_docs, e.g. docsPath
				// "/docs" gives "/docs/Windows_docs/exit.jsp".
				docsPath += "/Windows_docs";
			}
			if( url == null ) {
				url = docsPath + "/exit.jsp" ;
			}			
		} else {
			if (props == null) { 
				props = AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
			}
			url = props.getProperty("html.errorPageURL");
			if( url == null ) {
				url = docsPath + "/error.jsp";
			}
		}

		if (props == null) {
			props = AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
		}
		if( locale == null ) {
			locale = Locale.getDefault();
		}		
		url += String.format("?%s=%s&appName=%s", 
			props.getProperty("http.url.locale", "locale"),
			locale.toString(),
			StringUtils.isEmpty(props.getAppName()) ? "" : props.getAppName());

		return url;
	}
}
