package com.syveza.ajaxswing.core;

import java.io.File;
import java.io.Serializable;
import java.util.TimeZone;

/**
 * What the router tells a new client agent about the browser and the web application; filled from
 * the initialization request and passed to ClientAgent.init (over RMI for agents in another JVM).
 */
public class AgentInitData implements Serializable {

	/**
	 * Objects of this class cross RMI, so both sides must agree on this value and the fields.
	 */
	private static final long serialVersionUID = 1L;

	/** Browser ids as the router detects them from the User-Agent header. */
	public static final int BROWSER_UNKNOWN = 0;
	public static final int BROWSER_MOZILLA = 1;
	public static final int BROWSER_MSIE = 2;
	/**
	 * The ids are not contiguous; 3 is unassigned and, like any other unlisted id, gives "Unknown"
	 * from getBrowserName.
	 */
	public static final int BROWSER_SAFARI = 4;
	public static final int BROWSER_CHROME = 5;

	public int browserID;
	public float browserVersion;
	public boolean inProcess;
	/** Agents the application had when this one was created. */
	public int agentsCount;
	public int clientId;
	public int clientWidth;
	public int clientHeight;
	/** Browser's offset from GMT now, in minutes. */
	public int gmtOffest;
	public boolean gmtHasDaylight;
	/** Zone matching the browser's offsets, or null. */
	public TimeZone gmtTimeZone;
	public String submitURL;
	public String servletContextPath;

	protected String docsURL;
	protected String webappRealPath;
	protected String locale;
	protected String errorMessage;
	protected String errorMessageTitle;
	protected String errorMessageAutoRefreshText;
	protected int errorRefreshTime;

	/**
	 * Only these four fields are set here; the rest stay null or 0 until the public fields and
	 * setters are filled.
	 */
	public AgentInitData(int browserID, float browserVersion, boolean inProcess, int agentsCount) {
		this.browserID = browserID;
		this.browserVersion = browserVersion;
		this.inProcess = inProcess;
		this.agentsCount = agentsCount;
	}

	public static String getBrowserName(int browserID) {
		switch (browserID) {
		case BROWSER_MOZILLA:
			return "Mozilla";
		case BROWSER_MSIE:
			return "MSIE";
		case BROWSER_SAFARI:
			return "Safari";
		case BROWSER_CHROME:
			return "Chrome";
		default:
			return "Unknown";
		}
	}

	/**
	 * docsURL has no setter of its own, so it is always set together with submitURL.
	 */
	public void setURLs(String submitURL, String docsURL) {
		this.submitURL = submitURL;
		this.docsURL = docsURL;
	}

	public String getSubmitURL() {
		return submitURL;
	}

	public String getDocsURL() {
		return docsURL;
	}

	public String getWebappRealPath() {
		return webappRealPath;
	}

	public void setWebappRealPath(String webappRealPath) {
		this.webappRealPath = webappRealPath;
	}

	/**
	 * The web application's temp folder, with a trailing separator.
	 */
	public String getTempDirPath() {
		// Example: "/srv/app" on Unix gives "/srv/app/temp/". If webappRealPath was never set,
		// string concatenation yields "null/temp/".
		return webappRealPath + File.separator + "temp" + File.separator;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessageTitle() {
		return errorMessageTitle;
	}

	public void setErrorMessageTitle(String errorMessageTitle) {
		this.errorMessageTitle = errorMessageTitle;
	}

	public String getErrorMessageAutoRefreshText() {
		return errorMessageAutoRefreshText;
	}

	public void setErrorMessageAutoRefreshText(String errorMessageAutoRefreshText) {
		this.errorMessageAutoRefreshText = errorMessageAutoRefreshText;
	}

	public int getErrorRefreshTime() {
		return errorRefreshTime;
	}

	public void setErrorRefreshTime(int errorRefreshTime) {
		this.errorRefreshTime = errorRefreshTime;
	}
}
