package com.syveza.ajaxswing.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Http Request data object
 */
public class HttpRequestData implements Serializable {

	
	protected HashMap params;
	protected long requestId;
	protected boolean newSession;
	/**
	 * Defaults to empty so the equalsIgnoreCase checks see no action rather than null.
	 */
	protected String action = "";
	protected String errorMessage;
	protected String appName;
	protected boolean disableAjax;
	protected boolean hasClientChanges;
	protected boolean reloadPage;
	protected Map<String, String> headers;
	protected Object httpRequest;
	
	public static final String ACCEPT_LANGUAGE_HEADER = "accept-language";
	
	public boolean isReloadPage() {
		return reloadPage;
	}

	public void setReloadPage(boolean reloadPage) {
		this.reloadPage = reloadPage;
	}

	/**
	 * Sets the request parameters
	 */
	public void setParams(HashMap params) {
		this.params = params;
	}

	public HashMap getParams() {
		return params;
	}


	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	/**
	 * True if this is the first request creating a new agent
	 */
	public boolean isNewSession() {
		return newSession;
	}

	public void setNewSession(boolean newSession) {
		this.newSession = newSession;
	}

	/**
	 * @return Returns the app name parsed out from the original URL.
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName The app name parsed out from the original URL to set.
	 */
	public void setAppName(String appName) {
		// Stored lower case so app names compare case-insensitively; a null name throws
		// NullPointerException.
		this.appName = appName.toLowerCase();
	}
	
	/**
	 * @return Returns the action parameter parsed from the original URL.
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param action The action parameter parsed from the original URL to set.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	public boolean isFastSubmit () {
		// Only presence of the parameter matters, not its value; params must be set first or this
		// throws.
		return getParams().get("__FastSubmit")!=null;
	}
	
	public boolean isActionPing () {
		return "ping".equalsIgnoreCase(getAction());
	}

	public boolean isActionRefresh () {
		return "refresh".equalsIgnoreCase(getAction());
	}

	public boolean isActionResize () {
		// Prefix match so action values such as "resize" followed by extra text still count as
		// resize.
		return getAction()!=null && getAction().startsWith("resize");
	}
	
	public String getErrorMessage () {
		return errorMessage;
	}

	/**
	 * @param errorMessage The errorMessage to set.
	 */
	public void setErrorMessage (String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Object getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(Object httpRequest) {
		this.httpRequest = httpRequest;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
	
	public boolean isCalibrateRequest() 
	{
	  // Null-checks params, unlike isFastSubmit; the value must be exactly "true", case-sensitive.
	  return getParams()!=null 
               && getParams().containsKey("calibrate")
               && getParams().get("calibrate").equals("true");	
	}
	
}
