package com.syveza.ajaxswing.servlet;

import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.AjaxSwingPropertiesManager;
import com.syveza.ajaxswing.core.AjaxSwingSecurityManager;
import com.syveza.ajaxswing.core.ClientAgentRemote;
import com.syveza.ajaxswing.core.LicenseManager;
import com.syveza.core.TraceMgr;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Description of one application the router serves: its properties, temp folder and client
 * agents (keyed by the client id kept in the HTTP session), and the manager that expires idle
 * sessions.
 */
public class AppDesc {

	/** Applications the router serves at most; set by LicenseManager. */
	public static int APPS_LIMIT = 3;

	/** Concurrent clients per application at most; set by LicenseManager. */
	public static int CONNECTIONS_LIMIT = 5;

	/**
	 * Sets the edition up from the licence data.
	 */
	public static void initLicense() {
		LicenseManager.initInstance(AjaxSwingSecurityManager.initLicense(false));
	}

	protected String appName;

	protected AjaxSwingProperties props;

	/** The application's temp folder (downloads, uploads); set by the router. */
	public String tempDirPath;

	/** Requests left to process; at 0 every request throws. Negative: no limit. */
	public int evalRequests = -1;

	/** Client agents by client id. */
	public Hashtable<Integer, ClientAgentRemote> agents = new Hashtable<Integer, ClientAgentRemote>();

	protected SessionInactivityManager sessionManager;

	public AppDesc(String appName) throws Exception {
		this.appName = appName;
		props = AjaxSwingPropertiesManager.getInstance().getAppProperties(appName);
		// The properties are read once, here; the session timeout is in seconds, with a default of
		// 300.
		sessionManager = new SessionInactivityManager(this,
				props.getIntProperty(AjaxSwingProperties.ROUTER_SESSION_TIMEOUT, 300));
	}

	public AjaxSwingProperties getProps() {
		return props;
	}

	public String getAppName() {
		return appName;
	}

	/** Whether the agents run in the router's JVM (router.inProcess). */
	public boolean isInProcess() {
		// Defaults to true when router.inProcess is not set.
		return props.getBooleanProperty(AjaxSwingProperties.ROUTER_IN_PROCESS, true);
	}

	public String getTempDirPath() {
		return tempDirPath;
	}

	public ClientAgentRemote getAgent(Object clientId) {
		// Hashtable.get throws on a null key, hence this check; a key that is not an Integer finds
		// nothing.
		if (clientId == null)
			return null;
		return agents.get(clientId);
	}

	public void addAgent(Integer clientId, ClientAgentRemote agent) {
		// Hashtable rejects a null id with NullPointerException before the session manager is
		// told.
		agents.put(clientId, agent);
		sessionManager.actionPerformed(clientId);
	}

	public void removeAgent(Integer clientId) {
		agents.remove(clientId);
		// Without this, the session manager would still report the removed client as expired
		// later.
		sessionManager.remove(clientId);
	}

	/**
	 * The agents, as they were at the call.
	 */
	public Iterator getAgents() {
		// Copying the values lets callers iterate while agents are added or removed without
		// ConcurrentModificationException.
		return new ArrayList<ClientAgentRemote>(agents.values()).iterator();
	}

	public int getAgentsCount() {
		return agents.size();
	}

	public SessionInactivityManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * Called when the client's session has been idle for router.sessionTimeout seconds.
	 */
	public void sessionExpired(Object clientId) {
		// This runs on the session manager's timer thread, after that manager has released its
		// lock.
		TraceMgr.trace(this, "Session expired for " + appName + ", client id = " + clientId);
	}

	@Override
	public String toString() {
		return "AppDesc[" + appName + ", agents = " + agents.size() + "]";
	}
}
