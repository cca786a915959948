package com.syveza.ajaxswing.core;

import com.syveza.core.TraceMgr;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class HttpResponseData implements Serializable {

    /**
     * The page is held as UTF-8 bytes so it crosses RMI serialization without charset ambiguity.
     */
    protected byte[] htmlPageBytes;
	protected String submitURL;
	protected String redirectURL;
	protected int status;
	protected String errorMessage;
	protected HashMap params=new HashMap();
	
	public final static int STATUS_OK = 0;
	public final static int STATUS_ERROR = 1;
	public final static int STATUS_EXIT = 2;

	/**
	 * Status codes are compared as plain ints; a new response defaults to STATUS_OK (0).
	 */
	public final static int STATUS_INTERNAL_REDIRECT = 3;

    
	public HttpResponseData() {}
	/**
	 * Creates a new HttpResponseData with a status
	 */
	public HttpResponseData(int status) {
		this.status = status;
	}
	

	/**
	 * Returns the html page
	 * @return html page or an empty string if it was not populated
	 * @throws java.io.UnsupportedEncodingException
	 */
	public String getHtmlPage () throws UnsupportedEncodingException {
        if (htmlPageBytes !=null) {
            return new String (htmlPageBytes,"UTF8"); 
        }
        else {
            // An unset page yields an empty string, never null.
            return new String ();
        }
	}

    /**
     * Stores the html page as UTF-8 bytes
     * @param htmlPage
     */
	public void setHtmlPage (String htmlPage) {
        try {
            // A null page throws NullPointerException here, outside the catch's reach for the
            // fallback.
            this.htmlPageBytes = htmlPage.getBytes("UTF8");
        }
        catch (Exception x) {
            com.syveza.core.TraceMgr.trace(this, "Failed to get bytes from string", x);
            // Fallback
            this.htmlPageBytes = htmlPage.getBytes();
        }
	}

	/**
	 * Gets status of this response
	 * @return status
	 */
	public int getStatus () {
		return status;
	}

	/**
	 * Redirect URL
	 */
	public String getRedirectURL () {
		return redirectURL;
	}

	/**
	 * Set redirect URL
	 */
	public void setRedirectURL (String redirectURL) {
		this.redirectURL = redirectURL;
	}

	/**
	 * Error message
	 */
	public String getErrorMessage () {
		return errorMessage;
	}

	/**
	 * Sets Error message
	 */
	public void setErrorMessage (String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Submit URL
	 */
	public String getSubmitURL () {
		return submitURL;
	}

	/**
	 * Sets submit URL
	 */
	public void setSubmitURL (String submitURL) {
		this.submitURL = submitURL;
	}

	/**
	 * Sets status of this HTTP response
	 */
	public void setStatus (int status) {
		this.status = status;
	}

	/**
	 * Returns the response params
	 */
	public HashMap getParams () {
		return params;
	}

    public byte[] getHtmlPageBytes() {
        return htmlPageBytes;
    }

    public void setHtmlPageBytes(byte[] htmlPageBytes) {
        this.htmlPageBytes = htmlPageBytes;
    }

}
