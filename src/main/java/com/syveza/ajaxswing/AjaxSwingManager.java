package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.ClientAgent;

import java.util.HashMap;

public class AjaxSwingManager {

    // we don't want to instantiate it, this is just a service class
    private AjaxSwingManager() {}


    /**
     * Call this method if you need to run a long operation in the current session.
     * See also the usage notes for the <code>endOperation</code> method.
     * 
     * No effect if AjaxSwing is not running.
     */
    public static void beginOperation() {
        // Every entry point checks isAjaxSwingRunning first, so an application running outside
        // AjaxSwing can call these helpers and they simply return without touching ClientAgent.
        if (!isAjaxSwingRunning()) return;
        ClientAgent.getCurrentInstance().beginOperation();
    }

    /**
     * Call this method when the long operation started with <code>beginOperation</code> completes.
     * 
     * No effect if AjaxSwing is not running.
     */
    public static void endOperation() {
        if (!isAjaxSwingRunning()) return;
        ClientAgent.getCurrentInstance().endOperation();
    }

    /**
     * Ends the long operation started with <code>beginOperation</code>;
     * <code>endAfterNextModalDialog</code> is passed on to the current client agent.
     * 
     * No effect if AjaxSwing is not running.
     * 
     * @param endAfterNextModalDialog
     */
    public static void endOperation(boolean endAfterNextModalDialog) {
        if (!isAjaxSwingRunning()) return;
        ClientAgent.getCurrentInstance().endOperation(endAfterNextModalDialog);
    }


    /**
     * 
     * Opens the supplied URL in a new Tab or Window (if the browser is set up to show links in tabs)
     */
    public static void openInNewTab(String url) {
        if (!isAjaxSwingRunning()) return;
        ClientAgent.getCurrentInstance().openInNewTab(url);
    }

    /**
     * Returns the client number of the current session.
     *
     * If AjaxSwing is not running or the client agent cannot be reached, a zero is returned.
     *
     * @return int
     */
    public static int getClientId() {
        if (!isAjaxSwingRunning()) return 0;

        // Any failure while reaching the agent is logged and reported as 0. That is the same value
        // returned when AjaxSwing is not running, so 0 does not tell the two cases apart.
        try {
            ClientAgent agent = ClientAgent.getCurrentInstance();
            return agent.getClientId();
        } catch (Throwable x) {
            x.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns true if AjaxSwing system is properly installed and running
     *
     * @return boolean
     */
    public static boolean isAjaxSwingRunning() {
        // Throwable is caught so that a missing class, whether reported as an exception or a
        // linkage error, yields false. isToolkitInstalled is only reached once the class is known
        // to load.
        try {
            // make sure AjaxSwing classes are on the class path
            Class.forName("com.syveza.ajaxswing.core.ClientAgent");
        } catch (Throwable x) {
            return false;
        }
        return ClientAgent.isToolkitInstalled();
    }

    /**
     * Returns a map of HTTP request parameters
     *
     * @return HashMap
     */
    public static HashMap getRequestParameters(){
        // Unlike the helpers above, this has no isAjaxSwingRunning guard, so call it only while
        // AjaxSwing is running.
        return ClientAgent.getCurrentInstance().getRequestData().getParams();
    }

    /**
     * A single listener is held for the whole JVM. Setting one replaces the previous one, and null
     * is stored as given.
     */
    private static AjaxSwingSessionListener sessionListener;

    public static void setAjaxSwingSessionListener(AjaxSwingSessionListener newSessionListener) {
        sessionListener = newSessionListener;
    }

    public static AjaxSwingSessionListener getAjaxSwingSessionListener() {
        return sessionListener;
    }

    /**
     * Asks the current client agent to change the session id.
     *
     * Returns false if the request could not be made.
     */

   public static boolean changeSessionId() {
       // There is no running check here. Any failure, including class loading, is caught and
       // reported as false.
       try {
           ClientAgent.getCurrentInstance().setShouldChangeSessionId(true);
       } catch (Throwable x){
           x.printStackTrace();
           return false;
       }
       return true;
   }
}
