/*
 * Servlet that receives HTTP traffic and passes it to a shared ServletHelper. Startup first
 * resolves ajaxswing.home, from the system property or else the servlet init parameter, and sets
 * up the root directory and log file. It then obtains the helper for the servlet context and
 * initializes ClientAgentFactory with it, in that order. GET and POST both end in doPost, which
 * refuses work unless startup finished, forwards to the helper and traces the elapsed time.
 * destroy shuts the helper down.
 */
package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.ClientAgentFactory;
import com.syveza.ajaxswing.core.JVMFactory;
import com.syveza.core.TraceMgr;
import com.syveza.core.Utilities;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AjaxSwingRouter extends HttpServlet {

    public static final String PROPS_FILE_NAME = "propsFileName";

    public static class InProcessJVMFactory extends JVMFactory       {
        public  InProcessJVMFactory()	throws Exception	{}
    }

    /**
     * Becomes true only when init reaches its last line, so any failure in initHome or helper
     * setup leaves doPost rejecting every request.
     */
    protected boolean initSuccessful = false;

    protected ServletHelper helper;

    //Initialize global variables
    @Override
    public void init(ServletConfig config) throws ServletException {

        super.init(config);

        log("init for " + this);

        // Must come before the TraceMgr calls that follow, since it sets the root directory and
        // log file name they write with.
        initHome(config);

        TraceMgr.trace(this, "init", 3);

        try {
            //Initialize ServletHelper and ClientAgentFactory

            helper = ServletHelper.getInstance(getServletContext());

            // Needs the helper just obtained, so the two steps cannot be swapped.
            ClientAgentFactory.init(helper);

        } catch (ServletException x) {
            // A ServletException passes through unchanged; any other Throwable is logged and
            // wrapped so the container still sees a ServletException.
            throw x;
        } catch (Throwable x) {
            TraceMgr.trace(this, "Failed to initialize", x);
            throw new ServletException("Failed to initialize AjaxSwing", x);
        }

        TraceMgr.trace(this, "init complete", 3);
        TraceMgr.newLine();

        initSuccessful = true;

    }

    private void initHome(ServletConfig config) throws ServletException {
        // read ajaxswing.home from a system property first
        String ajaxSwingHome = System.getProperty("ajaxswing.home");

        // if system property is not set or blank, fall back to the servlet parameter
        if (ajaxSwingHome == null || ajaxSwingHome.trim().length() == 0){
            // A blank system property counts as unset, so a value of "  " falls through to the
            // init parameter.
            ajaxSwingHome = config.getInitParameter("ajaxswing.home");
        }

        // did not find ajaxswing.home neither as a system property, nor a servlet parameter
        // warn the user and fail initialization
        if (ajaxSwingHome == null || ajaxSwingHome.trim().length() == 0) {
            System.out.println("Initialization property ajaxswing.home is not specified. Use -Dajaxswing.home=dir switch to java command line");
            // Aborts init before the helper exists, so nothing below runs and initSuccessful stays
            // false.
            throw new ServletException("Initialization property ajaxswing.home is not specified. Use -Dajaxswing.home=dir switch for java command line or define a servlet parameter for AjaxSwingRouter");
        }

        // make the found value available as a system property

        System.setProperty("ajaxswing.home", ajaxSwingHome);

        // The chosen value has just been published as the system property, so later readers see it
        // even when it came from the init parameter.
        Utilities.setRootDir(ajaxSwingHome);
        TraceMgr.setLogFileName("ajaxswing.log");
        TraceMgr.trace("Initialized AjaxSwing logger with ajaxswing.home=" + ajaxSwingHome, 3);
    }

    //Clean up resources
    @Override
    public void destroy() {
        // The helper owns the request-handling resources, so it is shut down before the base
        // servlet cleanup.
        helper.shutdown();

        super.destroy();
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The base class dispatches by HTTP method to doGet or doPost; the trace newline then
        // separates each request's output.
        super.service(req, resp);

        TraceMgr.newLine();
    }

    //Handle GET and POST requests
    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {
        // GET is handled exactly like POST.
        doPost(request, response);
    }

    //Handle GET and POST requests
    @Override
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {

        long startTime = System.currentTimeMillis();

        // The cutoff check avoids building the trace string unless level 5 tracing is on.
        if (TraceMgr.getCutoffLevel() >= 5) TraceMgr.trace(this, "doPost, path = " + request.getPathInfo() + ", characterEncoding = " + request.getCharacterEncoding());

        // Guards against a servlet whose init failed part way and left helper unset.
        if (!initSuccessful) throw new ServletException("Invalid state, AjaxSwing was not initialized. See log files for details.");

        helper.processHttpRequest(request, response);

        if (TraceMgr.getCutoffLevel() >= 3) {
            long processTime = (System.currentTimeMillis() - startTime);
            // Seconds use integer division, so 2500 ms prints as "2 s. (2500 ms.)".
            TraceMgr.trace(this, "doPost completed in " + (processTime / 1000) + " s. (" + processTime + " ms.)", 3);
        }
    }

    //Get Servlet information
    @Override
    public String getServletInfo() {
        return "AjaxSwing.AjaxSwingRouter is a service servlet used to forward HTTP request to applications, web-enabled through AjaxSwing";
    }

}
