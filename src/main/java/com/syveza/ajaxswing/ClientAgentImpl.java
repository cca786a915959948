/*
 * RMI server object that exposes a client agent to remote callers and forwards nearly every call
 * to an HTMLClientAgent subclass built in the constructor. Construction can start the application
 * straight away when the router.preloadApp property is true, and counts the instance in a JVM-wide
 * static counter. Request and rendering calls ping JVMProcess before the delegate runs, and they
 * log and rethrow AjaxSwingException. Shutdown, whether called directly or triggered when RMI
 * reports no remaining remote references, lowers the counter and stops the delegate at most once.
 */
package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.AgentInitData;
import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ClientAgentRemote;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.core.HttpResponseData;
import com.syveza.ajaxswing.rendering.html.HTMLClientAgent;
import com.syveza.core.TraceMgr;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.List;
import java.util.Locale;

public class ClientAgentImpl extends UnicastRemoteObject implements ClientAgentRemote, Unreferenced  {

    /**
     * Assigned once in the constructor; every remote method below forwards to it.
     */
    protected ClientAgent delegate;
    /**
     * Stays null when the constructor receives a null name.
     */
    protected String agentName;

    /**
     * Adds nothing to HTMLClientAgent beyond passing name and appName to its constructor.
     */
    class ClientAgentDelegate extends HTMLClientAgent {
            public ClientAgentDelegate(String name, String appName) throws Exception {
                super(name, appName);
            }
    }

    protected boolean hasShutdown;

    public ClientAgentImpl(String name, String appName) throws Exception {

        TraceMgr.trace(this, "Instantiating stand alone client agent for app " + appName, 3);

        // Built first because the preload setting is read from the delegate's own properties.
        delegate = new ClientAgentDelegate(name, appName);

        // preload the application if configured
        if (delegate.getProps().getBooleanProperty("router.preloadApp", false)){
            // Starts the application during construction, before init has been called on this
            // agent.
            delegate.runApp(true);
        }

        if (name != null) agentName = name;

        // Reached only if the delegate and any preload succeeded, so a failed construction leaves
        // the count unchanged.
        instancesCount++;

        TraceMgr.trace(this, "Initialization complete, instances in JVM = " + instancesCount, 2);
    }


    public void init(AgentInitData parms, HttpRequestData request) throws Exception, RemoteException {
            try {
                // The same exception is rethrown after logging, so remote callers still receive
                // the original failure.
                delegate.init(parms, request);
            } catch (Exception x) {
                TraceMgr.trace(this, "Failed to initialize", x);
                throw x;
            }
    }

    public boolean isDownloadAllowed(String fileName)
                        throws RemoteException {
            return delegate.isDownloadAllowed(fileName);
    }

    public void removeDownloadFileName(String fileName) {
            delegate.removeDownloadFileName(fileName);
    }

    public void denyDownload(String fileName) {
            delegate.denyDownload(fileName);
    }

    public void denyDownload(File file) {
            delegate.denyDownload(file);
    }

    public void runApp(boolean waitForInitLock) throws AjaxSwingException, RemoteException {
            delegate.runApp(waitForInitLock);
    }

    /**
     * Raised by each completed constructor and lowered once per agent by shutdown.
     */
    public static int instancesCount;

    public synchronized void shutdown() {
            // The hasShutdown flag, checked and set under this object's lock, makes this
            // idempotent. unreferenced and explicit calls both land here, yet the counter drops
            // and the delegate shuts down only once.
            if (!hasShutdown) {
                hasShutdown = true;

                instancesCount--;

                TraceMgr.trace(this, "shutdown, remaining instances in JVM = " + instancesCount, 2);


                // Runs while this object's lock is held, after the counter has already dropped.
                delegate.shutdown();
            }
    }

    public HttpResponseData processHttpRequest(HttpRequestData request)
                    throws Exception, RemoteException {
            try {
                // The ping happens before the delegate sees the request, so a request that then
                // fails has still pinged.
                JVMProcess.getInstance().ping();
                HttpResponseData output = delegate.processHttpRequest(request);
                TraceMgr.newLine();
                return output;
            } catch (AjaxSwingException x) {
                TraceMgr.trace(this, "Failed to process a request", x);
                TraceMgr.newLine();
                throw x;
            }
    }

    public HttpResponseData renderWindows(HttpRequestData request)
                    throws Exception, RemoteException {
            try {
                JVMProcess.getInstance().ping();
                // Same flow as processHttpRequest, but the delegate renders windows instead.
                HttpResponseData output = delegate.renderWindows(request);
                TraceMgr.newLine();
                return output;
            } catch (AjaxSwingException x) {
                TraceMgr.trace(this, "Failed to process a request", x);
                TraceMgr.newLine();
                throw x;
            }
        
    }

    /**
     * Called by the RMI runtime once no remote client holds a reference, which releases the agent
     * without an explicit shutdown call.
     */
    public void unreferenced() {

            TraceMgr.trace(this, "unreferenced");

            shutdown();
    }

    public void ping() throws RemoteException {
            // Touches only JVMProcess; the delegate is not involved.
            JVMProcess.getInstance().ping();
    }

    public long getSessionTimeout()
                    throws RemoteException {
            // This and the remaining accessors pass straight through to the delegate with no extra
            // logic.
            return delegate.getSessionTimeout();
    }

    public void setSessionTimeout(long sessionTimeout)
                    throws RemoteException {
            delegate.setSessionTimeout(sessionTimeout);
    }

    public String getExitPage()
                    throws RemoteException {
            return delegate.getExitPage();
    }

    public void setExitPage(String sessionExitPage)
                    throws RemoteException {
            delegate.setExitPage(sessionExitPage);
    }

    public Locale getUserLocale() {
            return delegate.getUserLocale();
    }

    public AjaxSwingProperties getProps() {
            return delegate.getProps();
    }

    public void setUserLocale(Locale userLocale) {
            delegate.setUserLocale(userLocale);
    }

    public String getBrowserLocale() {
            return delegate.getBrowserLocale();
    }

    public void setBrowserLocale(String browserLocale) {
            delegate.setBrowserLocale(browserLocale);
    }

    public void setFontCalibrationData(String fontData) {
            delegate.setFontCalibrationData(fontData);
    }

    public double getFontCalibrationData(String fontFamily, int fontSize,
                                         boolean bold) {
            return delegate.getFontCalibrationData(fontFamily, fontSize, bold);
    }

    public boolean shouldChangeSessionId()
                    throws RemoteException {
            return delegate.shouldChangeSessionId();
    }

    public void setShouldChangeSessionId(boolean changeSessionId)
                    throws RemoteException {
            delegate.setShouldChangeSessionId(changeSessionId);
    }

    public List getTempFiles()
                    throws RemoteException {
            return delegate.getTempFiles();
    }

    public String getCsrfToken()
                    throws RemoteException {
            return delegate.getCsrfToken();
    }
}
