package com.syveza.ajaxswing.gui;

import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.core.TraceMgr;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * The stub of applets run by AjaxSwing. One instance serves every agent: the values come from
 * the applet.* properties of the agent of the calling thread.
 */
public class AjaxSwingAppletStub implements AppletStub, AppletContext {

	/**
	 * The instance holds no state, so sharing it is possible. Every value is read per call from
	 * the calling thread's agent.
	 */
	private static final AjaxSwingAppletStub instance = new AjaxSwingAppletStub();

	public static AppletStub getInstance() {
		return instance;
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * applet.documentBase, else the working folder.
	 */
	public URL getDocumentBase() {
		return getURL(AjaxSwingProperties.APPLET_DOCUMENT_BASE, null);
	}

	/**
	 * applet.codeBase, else the document base.
	 */
	public URL getCodeBase() {
		// The code base falls back first to the document base and then to the working folder.
		return getURL(AjaxSwingProperties.APPLET_CODE_BASE, getDocumentBase());
	}

	private URL getURL(String key, URL defaultURL) {
		String value = ClientAgent.getCurrentInstance().getProps().getProperty(key);
		try {
			// Values that are blank or only whitespace count as unset, and set values are trimmed.
			if (value != null && value.trim().length() > 0)
				return new URL(value.trim());
			return defaultURL != null ? defaultURL : new File(System.getProperty("user.dir")).toURI().toURL();
		} catch (Exception x) {
			TraceMgr.trace(this, "Invalid URL in " + key + ": " + value, x, 2);
			// A malformed URL is traced and the default returned. For the document base that
			// default is null, not the working folder.
			return defaultURL;
		}
	}

	/**
	 * applet.param.&lt;name&gt;
	 */
	public String getParameter(String name) {
		// The name is appended as given: getParameter("lang") reads applet.param.lang.
		return ClientAgent.getCurrentInstance().getProps().getProperty(AjaxSwingProperties.APPLET_PARAM + name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * The applet has resized itself already; its frame keeps its size.
	 */
	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet>emptyList());
	}

	/**
	 * The document is opened in a new browser tab.
	 */
	public void showDocument(URL url) {
		ClientAgent.getCurrentInstance().openInNewTab(url.toString());
	}

	public void showDocument(URL url, String target) {
		// The target is ignored, so every document opens in a new tab.
		showDocument(url);
	}

	public void showStatus(String status) {
		// Status text goes only to the trace log, at level 6.
		TraceMgr.trace(this, "Applet status: " + status, 6);
	}

	/**
	 * Streams are never kept, so getStream always returns null.
	 */
	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}
}
