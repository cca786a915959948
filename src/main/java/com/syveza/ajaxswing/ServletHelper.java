package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.AgentInitData;
import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.AjaxSwingPropertiesManager;
import com.syveza.ajaxswing.core.AjaxSwingSecurityManager;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ClientAgentFactory;
import com.syveza.ajaxswing.core.ClientAgentRemote;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.core.HttpResponseData;
import com.syveza.ajaxswing.i18n.I18NKeys;
import com.syveza.ajaxswing.i18n.I18NUtils;
import com.syveza.ajaxswing.rendering.TemplateEngine;
import com.syveza.ajaxswing.rendering.html.HTMLClientAgent;
import com.syveza.ajaxswing.rendering.html.positioned.AjaxResponse;
import com.syveza.ajaxswing.servlet.AjaxSwingServlet;
import com.syveza.ajaxswing.servlet.AppDesc;
import com.syveza.ajaxswing.v4.utils.ImageUtils;
import com.syveza.core.TraceMgr;
import com.syveza.core.util.FontCalibration;
import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.template.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class contains all necessary subsidiary functions for the servlet
 */
public final class ServletHelper implements AjaxSwingServlet {

	protected String  sourceEncoding;
	protected ServletContext servletContext;
	protected int filteredRequestsAllowed=29;
	protected int filteredRequestsDec=-1;
	protected RouterRequestFilter requestFilter;
	public FileUploadHandler fileUploadHandler;
	protected static Hashtable appDescs;
	protected static ServletHelper instance;

	static {
		appDescs=new Hashtable();
	}

	public static final String APP_NAME="appName";
	public static final String PROPS_FILE_NAME="propsFileName";

	private volatile Thread removeTempFileThread;

	
	protected static final Pattern calibrationDataPattern=Pattern.compile("^(?>[\\w\\d]+?,\\d+\\.?\\d*,\\d+\\.?\\d*;)*::(?>[\\w\\d]+?,\\d+\\.?\\d*,\\d+\\.?\\d*;)*$");

	protected ServletHelper(ServletContext servletContext) throws Exception {
		this.servletContext=servletContext;

		AjaxSwingProperties defaultProps=AjaxSwingPropertiesManager.getInstance().getAppProperties("default");

		String sourceEncoding=defaultProps.getProperty("router.characterEncoding");
		
		AppDesc.initLicense();

		if(sourceEncoding==null)
			sourceEncoding=System.getProperty("file.encoding");
		this.sourceEncoding=sourceEncoding;
		TraceMgr.trace(this,"Source encoding set to "+this.sourceEncoding,4);
		
		if(!AjaxSwingSecurityManager.LIMIT_MODE)
			filteredRequestsDec=0;
		
		String requestFilterClass=AjaxSwingPropertiesManager.getInstance().getAppProperties("default").getProperty("router.requestFilterClass");
		if(requestFilterClass!=null){
			ClassLoader classLoader=Thread.currentThread().getContextClassLoader();
			if (classLoader == null)
				classLoader = this.getClass().getClassLoader();
			if (classLoader == null)
				classLoader = ClassLoader.getSystemClassLoader();
			TraceMgr.trace(this,"Loading request filter class "+requestFilterClass+" with class loader "+classLoader);
			Class cls=classLoader.loadClass(requestFilterClass);
			Object requestFilter=cls.newInstance();
			if(requestFilter instanceof RouterRequestFilter){
				this.requestFilter=(RouterRequestFilter)requestFilter;
			}else{
				TraceMgr.trace(this,"ERROR: request filter class "+requestFilter+" does not implement interface RouterRequestFilter");
			}
		}

		// The cleanup thread is always created but only started when agent.cleanupTempFiles is
		// "afterTime". With the default "session", it stays unstarted and shutdown skips it.
		removeTempFileThread=new TemporaryFileRemover(this,appDescs);
		if("afterTime".equals(AjaxSwingPropertiesManager.getInstance().getAppProperties("default").getProperty("agent.cleanupTempFiles","session"))){
			removeTempFileThread.setPriority(Thread.MIN_PRIORITY);
			removeTempFileThread.start();
		}
		
	}

	
	/**
	
	 Helper servlet specific method. It returns the value for a parameter passed
	 in the HTTP request from the browser, assuming that the codepage passed was
	 UTF-8. In the non-English environment if the source specified in
	 router.characterEncoding is wrong on the servlet side, the value passed
	 from the browser won't be restored correctly
	  */
	public String getParameterValue(HttpServletRequest request,String name) throws Exception {

		String value=request.getParameter(name);
		return decodeValue(value);
	}


	/**
	
	 Helper servlet specific method. It returns the array of values for a
	 parameter passed in the HTTP request from the browser, assuming that the
	 codepage passed was UTF-8. In the non-English environment if the source
	 specified in router.characterEncoding is wrong on the servlet side, the
	 values passed from the browser won't be restored correctly
	
	 */
	public String[] getParameterValues(HttpServletRequest request,String name) throws Exception {

		String[] values=request.getParameterValues(name);

		// getParameterValues returns null for an absent name, so this method expects the name to
		// be present.
		for(int i=0;i<values.length;i++){
			values[i]=decodeValue(values[i]);
		}

		return values;
	}

	/**
	 * Re-reads the servlet-decoded string's bytes in sourceEncoding and decodes them as UTF-8.
	 * This undoes a container that decoded UTF-8 form data in another charset. If sourceEncoding
	 * does not match the container's decoding, non-ASCII text comes out garbled. Null and empty
	 * input are returned as they are.
	 */
	public String decodeValue(String value) throws Exception {
		if(value!=null && value.length()!=0){
			// getBytes with an unknown sourceEncoding throws UnsupportedEncodingException from
			// here, outside the try. The catch below only covers the UTF8 decoding.
			byte[] bytes=value.getBytes(sourceEncoding);
			try {
				return new String(bytes,"UTF8");
			} catch (UnsupportedEncodingException x ) {
				TraceMgr.trace(this,"Failed to decode the value sent by the browser using encoding " +
								 sourceEncoding + ". Specify the proper encoding in the application properties file using " +
								 "router.characterEncoding",x);
				return value;
			}
		}else{
			return value;
		}

	}


	public void shutdown() {
		TraceMgr.trace(this,"shutting down applications, num = "+appDescs.size(),3);
		
		// The field is cleared before interrupting, so the thread can see it has been asked to
		// stop.
		if(removeTempFileThread!=null && removeTempFileThread.isAlive()){
			Thread tmp=removeTempFileThread;
			removeTempFileThread=null;
			tmp.interrupt();
		}

		//shutdown all client agents
		shutdownAllAgents();
		//now shutdown the factory
		ClientAgentFactory.getInstance().shutdown();
		
		AjaxSwingSecurityManager.setCheckExit(false);
		
		TraceMgr.trace(this,"shutdown complete",3);
	}


	public void shutdownAllAgents(){

		//go through every out-of-process appDesc and close every agent
		Iterator apps=appDescs.values().iterator();

		while(apps.hasNext()){
			AppDesc appDesc=(AppDesc)apps.next();
			// In-process applications are skipped. Only agents of applications running in another
			// process are shut down here, with no session id.
			if(appDesc.isInProcess())
				continue;
			Iterator agents=appDesc.getAgents();

			TraceMgr.trace(this,"shutdown, shutting down application " + appDesc.getAppName()+", agents = "+appDesc.getAgentsCount());

			while(agents.hasNext()){
				TraceMgr.trace(this,"shutdown, shutting down next agent...");
				ClientAgentRemote agent=(ClientAgentRemote)agents.next();
				shutdownAgent(appDesc,null,agent);
			}

		}
	}

	/**

	 This method is called by the servlet and processes the request sent from
	 the browser client. It loads all necessary resources for the application
	 the client asks for, including all of the client agents, properties,
	 mappings, remote references to the processing objects. The actual creation
	 of the client agent is implemented in the ClientAgentFactory class


	 */

	public void processHttpRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		ClientAgentRemote agent=null;
		AppDesc appDesc=null;
		
		// A filter can stop processing before any response headers are set. A false from
		// preProcessRequest means the filter has produced the response itself.
		if (getRequestFilter() != null)
			if(!getRequestFilter().preProcessRequest(request,response))
				return;
		
		// Set before any output so that every later getWriter call encodes as UTF-8.
		response.setContentType("text/html; charset=UTF-8");
		
		try {
			
			HttpRequestData requestData = new HttpRequestData();
			
			/* Parse the request and retrieve the application name,
			   since that is how the application is identified in the router mode */
			parseAppNameAndAction(request, requestData);

			/* Get the application description object */
			appDesc = getAppDesc(request, requestData.getAppName());

			/* Get the client agent and check if the request is to download a file.
			 * If so, stream the file back to the browser */
			agent = getClientAgent(appDesc, request, requestData, response);
			String downloadFileName=request.getParameter("downloadFileName");
			if(agent!=null && downloadFileName!=null){
				String csrfToken=request.getParameter("csrfToken");
				
				// The file name parameter is re-decoded from ISO-8859-1 bytes as UTF-8, which
				// recovers non-ASCII names from containers that decode parameters as Latin-1.
				downloadFileName=new String(downloadFileName.getBytes("8859_1"),"UTF8");

				// Downloads require the token the agent holds. It is compared before the file name
				// is checked or resolved against the temp directory.
				if(csrfToken==null || !csrfToken.equals(agent.getCsrfToken())){
					TraceMgr.trace("CSRF Token missing or not equal for download request: "+csrfToken
								   ,TraceMgr.DEFAULT_WARNING_LEVEL);
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "CSRF Token missing");
					return;
				}
				
				if (agent.isDownloadAllowed(downloadFileName)) {

					// Only the name approved by isDownloadAllowed is joined to the application's
					// temp directory, so downloads are served from that directory.
					downloadFileName = appDesc.getTempDirPath() + File.separatorChar + downloadFileName;

					// When streaming returns false (file missing in production mode), processing
					// continues as a normal request.
					if (streamDownload(request, response, agent, downloadFileName))
						return;
				}
			}

			// Agent-requested session id rotation happens before request data is read, so the rest
			// of this request already runs under the new id.
			if (agent != null && agent.shouldChangeSessionId()) {
				request.changeSessionId();
				agent.setShouldChangeSessionId(false);
			}

			/* Parse the request parameters into the request data object */
			processRequestData(appDesc, request, requestData);

			/*Verify CSRF token for a new agent*/
			if(requestData.isNewSession()){				
				//regenerate session id to prevent session fixation
				request.changeSessionId();	
				//CsrfToken verification				
				Object csrfTokenFromSession=getSessionAttribute(request.getSession(false),"csrfToken");
				Object csrfTokenFromRequest=request.getParameter("csrfToken");

				// With no token stored in the session (no initializing page was given to it), a
				// fresh one is generated, which no request can match, so the request is refused
				// below. The accepted token is copied into the request params for the new agent.
				if(csrfTokenFromSession==null){
					TraceMgr.trace("CSRF Token from session is missing, and generate new CSRF token for session"
								   ,TraceMgr.DEFAULT_WARNING_LEVEL);
					csrfTokenFromSession=createToken();
				}
				
				// A request without a token is refused with 403.
				if(csrfTokenFromRequest==null){
					TraceMgr.trace("CSRF Token missing on request"
								   ,TraceMgr.DEFAULT_WARNING_LEVEL);
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "CSRF Token missing");
					return;
				}

				if(!csrfTokenFromRequest.equals(csrfTokenFromSession)){					
					TraceMgr.trace("CSRF Token from session mismatch token from request "+csrfTokenFromRequest
								   ,TraceMgr.DEFAULT_WARNING_LEVEL);
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "CSRF Token is wrong");
					return;
				}

				requestData.getParams().put("csrfToken",csrfTokenFromRequest);
				
				initNewAgent(appDesc,agent,request,response,requestData);
			}

			// Calibration requests only write the font calibration page and never reach the
			// agent's normal request processing.
			if(requestData.isCalibrateRequest() && agent!=null){
				// The graphics environment properties are installed only once per JVM, using the
				// first agent that asks for calibration.
				if(!ClientAgent.isGraphicsEnvironmentPropertiesInstalled())
					ClientAgent.installGraphicsEnvironmentProperties(agent.getProps(),agent);

				FontCalibration fontCalibration=new FontCalibration();
				String calibrationHTML=fontCalibration.getGeneratedHTML();
				response.getWriter().append(calibrationHTML);
			}else{
				String fontCalibrationData=request.getParameter("FontCalibrationData");
				if(StringUtils.isNotBlank(fontCalibrationData)){
					// "::" is the calibration data with both halves empty, which the browser sends
					// when calibration produced nothing. It is logged and otherwise ignored.
					if("::".equals(fontCalibrationData)){
						TraceMgr.trace(this,"ERROR: request on /apps/FontCalibration doesn't get the response."+
									   "It may couse the problems with text content displaying.",1);
					}else{					
						// The pattern is two semicolon-terminated lists of "name,number,number;"
						// entries split by "::". For example, "Arial,7.5,12;::Arial,8,13;"
						// matches. Anything else is refused with 400 before it reaches the agent.
						if(!calibrationDataPattern.matcher(fontCalibrationData).matches()){
							TraceMgr.trace(this,"Parameter FontCalibrationData doesn't match pattern."+
										   "FontCalibrationData = "+fontCalibrationData,TraceMgr.DEFAULT_WARNING_LEVEL);
							response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter FontCalibrationData has a wrong format");
							return;
						} 
						TraceMgr.trace(this,"FontCalibrationData = "+fontCalibrationData);
						agent.setFontCalibrationData(fontCalibrationData);
					}
				}
				doProcessHttpRequest(request,response,agent,appDesc,requestData);
			}

			configureResponse(request, response);

			// filteredRequestsDec is -1 only in LIMIT_MODE, so the budget of 29 counts down once
			// per successful request. Otherwise it stays fixed.
			filteredRequestsAllowed+=filteredRequestsDec;
			if(requestFilter != null && filteredRequestsDec != 0){
				TraceMgr.trace("There are only [" + filteredRequestsAllowed +"] requests left to be filtered by " +
						requestFilter.getClass().getName(),TraceMgr.DEFAULT_CUTOFF_LEVEL);
			}
			
			// At exactly zero the filter is dropped for the life of this helper. With a zero
			// decrement the count never reaches zero, so the filter is never dropped that way.
			if(filteredRequestsAllowed==0){
				if(requestFilter != null){
					TraceMgr.trace(requestFilter.getClass().getName() +
							" filter will be working anymore due to Free license limitations.");
				}
				requestFilter=null;
			}
			
		} catch (Throwable x) {
			try {
				// Any failure, including Errors, goes through the error-page path. Only a failure
				// of that path itself is rethrown, wrapped as a RuntimeException.
				handleRequestException(request, response, appDesc, agent, x);
			} catch (Exception x1) {
				throw new RuntimeException(x1);
			}
		}
	}

	protected void configureResponse(HttpServletRequest request, 
									 HttpServletResponse response) {

		// Disable caching of the response
		response.setHeader("Expires", 
				"Sat, 6 May 1995 12:00:00 GMT");
		response.setHeader("Cache-Control", 
				"no-store, no-cache, must-revalidate");
		response.addHeader("Cache-Control", 
				"post-check=0, pre-check=0");
		
		// HTTP 1.0
		response.setHeader("Pragma", "no-cache");

		response.setHeader("X-UA-Compatible", "IE=edge");
	}


	/**

	 This method passes the error message back to the browser and redirects the
	 browser to the error page.


	 */

	protected void handleRequestException(HttpServletRequest request,
			HttpServletResponse response, 
			AppDesc appDesc, ClientAgentRemote clientAgent,
			Throwable x) throws Exception {

		TraceMgr.trace(this, "Failed to process a request for session = "
				+ request.getSession(), x, 1);

		String errorMessage = null;

		// Production mode defaults to true when the property is missing. In that case the error
		// text is left empty so no exception details reach the browser.
		boolean productionMode=false;

		if(appDesc!=null){
			productionMode=appDesc.getProps().getBooleanProperty("agent.productionMode",true);
		}else{
			AjaxSwingProperties props=AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
			productionMode=props.getBooleanProperty("agent.productionMode",true);
		}

		if(!productionMode){

			errorMessage = TraceMgr.getExceptionText(
					"Failed to process request", x);

			//encode potentially vulerable characters
			errorMessage = StringEscapeUtils.escapeHtml(errorMessage);
			
			if (x != null) {
				StringWriter wr = new StringWriter();
				x.printStackTrace(new PrintWriter(wr));
				errorMessage += "<pre>" + StringEscapeUtils.escapeHtml(wr.toString()) + "</pre>";
			}

		}else{
			// An empty string and not null keeps the session attribute set, so the error page
			// redirect still works.
			errorMessage = ""; // this will allow us to properly redirect in the case of exception yet in production mode
		}

		/*Pass the error message to the error page via HttpSession*/
		setSessionAttribute(request.getSession(), "ajaxswing.errorMessage",errorMessage);

		String submitURL=getSubmitURL(appDesc, request, response);


		/*Set the "ajaxswing.submitURL" attribute that will be passed to the page
		 explaining that session has expired. Everything in the page submitted
		 triggers the request that returns the same page, so the component does
		 not disappear, just the error message comes up and the submit URL
		 attribute points to the real URL of the page, not just to the servlet */
		setSessionAttribute(request.getSession(), "ajaxswing.submitURL",submitURL);

		
				
		String redirectURL = null;

		if (appDesc != null) {
			redirectURL = appDesc.getProps().getProperty("html.errorPageURL");
			if (redirectURL == null) {
				Locale definedLocale = null;
				if (clientAgent != null) {
					definedLocale = clientAgent.getUserLocale();
				}
				if (definedLocale == null) {
					definedLocale = I18NUtils.getApplicationLocale(appDesc.getProps(), request);
				}
				// Standard page 1 is the error page. The agent's locale is preferred, then the
				// application locale for the request.
				redirectURL = ServletUtils.getStandardPageURL(HttpResponseData.STATUS_ERROR,getThemeDocsURL(request,appDesc), appDesc.getProps(), definedLocale);
			}
		}else{
			redirectURL = ServletUtils.getStandardPageURL(HttpResponseData.STATUS_ERROR,getThemeDocsURL(request,appDesc),null,null);
		}

		HttpResponseData responseData = new HttpResponseData(HttpResponseData.STATUS_INTERNAL_REDIRECT);
		responseData.setRedirectURL(redirectURL);
		responseData.setErrorMessage(errorMessage);

		forwardToURL(responseData, request, response,appDesc);
	}

	private void doProcessHttpRequest(HttpServletRequest request,
			HttpServletResponse response, ClientAgentRemote agent, AppDesc appDesc, HttpRequestData requestData)
			throws Exception {
		
		if(getRequestFilter()!=null)
			if(!getRequestFilter().postProcessRequest(request,response,appDesc,agent,requestData))
				return;
			
		// if this request is for an initialized agent,
		// pass request data to the client agent and get back the response

		if (agent != null) {
			
			String locale = request.getParameter(appDesc.getProps().getProperty("http.url.locale", "locale"));

			if (!requestData.isNewSession()) {
				// For existing sessions, Ajax submits and local-file uploads must carry
				// __csrfToken equal to the agent's token. Otherwise the request is refused with
				// 403 before the agent sees it.
				if (requestData.isFastSubmit() || requestData.getParams().get("upload.localFile") != null) {
					Object csrfToken = requestData.getParams().get("__csrfToken");
					// agent.getCsrfToken() is dereferenced, so every agent reaching this check
					// must hold a token.
					if (!agent.getCsrfToken().equals(csrfToken)) {
						TraceMgr.trace("CSRF Token missing or not equal in doProcessHttpRequest: " + csrfToken, TraceMgr.DEFAULT_WARNING_LEVEL);
						response.sendError(HttpServletResponse.SC_FORBIDDEN, "CSRF Token missing");
						return;
					}
				}
			}
						
			// Extract the user locale from the request and set it as user locale for the remote agent			
			if (locale != null) {
				agent.setUserLocale(I18NUtils.createLocale(locale));
			}

			// Send the full request data parameters to the client agent for the processing
			if (!delegateRequestToClientAgent(request, response, appDesc, agent, requestData)) {
				return;
			}
		} else {
				
			/* 
			 * Evaluate the incoming request parameters. If this is an autosubmit
			 * event or ping request, the session has expired and we forward the
			 * browser to the expired session page.
			 */			
			if (!"router.autoSubmit".equals(requestData.getAction()) && !"ping".equals(requestData.getAction())) {
				
				/* If the URL to the page that will initialize the application UI
				 is provided in the properties, redirect the browser to it,
				 otherwise write the default initializing page */
				String initializationURL = appDesc.getProps().getProperty(
						"html.initializationPageURL");

				if (TraceMgr.getCutoffLevel() >= 6)
					TraceMgr.trace(this,
							"Initializing new client agent using URL "
									+ initializationURL, 6);

				if (initializationURL == null) {
					writeInitializingPage(request, response, appDesc, agent, requestData.getAppName());

				} else {
					HttpResponseData responseData = new HttpResponseData(HttpResponseData.STATUS_INTERNAL_REDIRECT);
					responseData.setRedirectURL(initializationURL);
					forwardToURL(responseData, request, response, appDesc);
				}
			} else {
		
				TraceMgr.trace(this, "Autoupdate for expired session",3);

				String submitURL=getSubmitURL(appDesc, request, response);

				/*Set the "ajaxswing.submitURL" attribute that will be passed to the page
				 explaining that session has expired. Everything in the page submitted
				 triggers the request that returns the same page, so the component does
				 not disappear, just the error message comes up and the submit URL
				 attribute points to the real URL of the page, not just to the servlet */

				setSessionAttribute(request.getSession(), "ajaxswing.submitURL", submitURL);

				String redirectURL = null;

				if (appDesc != null) {
					Locale applicationLocale = I18NUtils.getApplicationLocale(appDesc.getProps(), request);

					redirectURL = ServletUtils.getStandardPageURL(
							HttpResponseData.STATUS_EXIT,
							getThemeDocsURL(request, appDesc),
							appDesc.getProps(),
							applicationLocale
					);

					/* Add the request attributes/session attributes with session closed info */
					setSessionAttribute(request.getSession(), I18NKeys.MESSAGE_SESSION_CLOSED_TITLE.getKey(), I18NUtils.getMessage(I18NKeys.MESSAGE_SESSION_CLOSED_TITLE, applicationLocale));
					setSessionAttribute(request.getSession(), I18NKeys.MESSAGE_SESSION_CLOSED_TEXT.getKey(), I18NUtils.getMessage(I18NKeys.MESSAGE_SESSION_CLOSED_TEXT, applicationLocale));
					
					// Dropping the application key from the session makes the next request start a
					// new agent.
					removeSessionAttribute(request.getSession(), appDesc.getAppName());
				}
				else {
					AjaxSwingProperties defaultProps = AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
					Locale targetLocale = I18NUtils.getApplicationLocale(defaultProps, request);

					// Standard page 2 is the session-closed page.
					redirectURL = ServletUtils.getStandardPageURL(
						HttpResponseData.STATUS_EXIT,
						getDocsURL(appDesc, request),
						defaultProps,
						targetLocale
					);
				}
				HttpResponseData responseData = new HttpResponseData(HttpResponseData.STATUS_INTERNAL_REDIRECT);
				responseData.setRedirectURL(redirectURL);

				forwardToURL(responseData, request, response,appDesc);
			}
		}
	}

	/**
	 * Generates the initializing page
	 */
	private void writeInitializingPage(HttpServletRequest request,
									   HttpServletResponse response,
									   AppDesc appDesc,
									   ClientAgentRemote agent,
									   String appName) throws Exception {
		/* Set the data model. We need to pass a map to the template with
		 * components we need.
		 */
		String submitURL = getSubmitURL(appDesc, request, response);

		/*Retain query string in the URL if any*/
		if(request.getQueryString()!=null)
			submitURL+="?"+request.getQueryString().replace("\"","%22");

		//CSRF (Cross site request forgery) protection token
		Object csrfToken = getSessionAttribute(request.getSession(false),"csrfToken");
		// An existing String token in the session is reused, so reloading the initializing page
		// keeps the token that the later initialization request will be compared against.
		if (csrfToken==null || !(csrfToken instanceof String)){
			csrfToken= createToken();
		} else {
			TraceMgr.trace("Reuse CSRF Token from session to reinitializtion page");
		}
		// getSession(false) is used here, so this relies on the session created by getClientAgent
		// earlier in the same request.
		setSessionAttribute(request.getSession(false),"csrfToken",csrfToken);

		Map<String, Object> page = new HashMap<>();
		page.put("submitURL", submitURL);
		page.put("themeDocsURL", getThemeDocsURL(request, appDesc));
		page.put("docsURL", getDocsURL(appDesc, request));
		page.put("i18nkeys", getAllMessages(request, appDesc, agent));
		/* Add the CSRF Token to the request so it eventually gets sent back to the
		 server to verify the session has been properly initialized */
		page.put("csrfToken", csrfToken);

		Map<String, Object> root = new HashMap<>();
		root.put("request", request);
		root.put("page", page);
		root.put("props", appDesc.getProps());

		String templateName = appDesc.getProps().getProperty("html.template.initializing", "default-page/initializing.html");
		if (TraceMgr.getCutoffLevel() >= 6)
			TraceMgr.trace(this, "Using initialization template " + templateName + " with submitURL " + submitURL, 6);

		/* Process the template. Using a string writer for inner buffering
		before the actual I/O writing with response writer */
		StringWriter writer = new StringWriter(2000);
		// Buffering into a StringWriter means a template error throws before anything is written
		// to the response.
		Template template = TemplateEngine.getInstance().getConfiguration().getTemplate(templateName);
		template.process(root, writer);
		response.getWriter().println(writer.toString());
	}

	/** Create the token for the session
     * @return the token.
     */
    private static String createToken() {
        // Produces 20 characters drawn from 62 letters and digits using SecureRandom.
        final Random random = new SecureRandom();
        int length=20;
        final char[] chars = "0123456789QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm".toCharArray();
        StringBuilder token= new StringBuilder();
        while (length-- != 0) {
            token.append(chars[random.nextInt(chars.length)]);
        }
        return token.toString();
    }

	/**
	 * Get all messages from properties
	 */
	private Map<String, String> getAllMessages(HttpServletRequest request, AppDesc appDesc, ClientAgentRemote agent) throws RemoteException {
		Locale userLocale = null;
		// Locale priority: the agent's locale, then the locale URL parameter, then the application
		// locale.
		String localeFromUrl = request.getParameter(appDesc.getProps().getProperty("http.url.locale", "locale"));
		if (agent != null) {
			userLocale = agent.getUserLocale();
		} else if (localeFromUrl != null) {
			userLocale = I18NUtils.createLocale(localeFromUrl);
		} else {
			userLocale = I18NUtils.getApplicationLocale(appDesc.getProps(), request);
		}
		Map<String, String> i18nkeys = new HashMap<>();
		for (I18NKeys key : I18NKeys.values()) {
			i18nkeys.put(key.getKey(), I18NUtils.getMessage(key, userLocale));
		}
		return i18nkeys;
	}


	protected void forwardToURL(HttpResponseData responseData, HttpServletRequest request, HttpServletResponse response, AppDesc appDesc) throws Exception {
		String targetURL=responseData.getRedirectURL();
		String themeDocsURL = getThemeDocsURL(request, appDesc);
		String currentURL=request.getRequestURL().toString();

		// The current URL and theme URL are stored both as request attributes and in the session,
		// so either a forward or a redirect can read them.
		request.setAttribute("ajaxswing.submitURL",currentURL);
		setSessionAttribute(request.getSession(),"ajaxswing.submitURL",currentURL);

		request.setAttribute("ajaxswing.themeDocsURL", themeDocsURL);
		setSessionAttribute(request.getSession(),"ajaxswing.themeDocsURL", themeDocsURL);

		if(targetURL.startsWith("/")){
			/*Convert relative URL to absolute URL*/

			int slash=currentURL.indexOf("//");

			if(slash!=-1){
				slash=currentURL.indexOf("/",slash+2);
				if(slash!=-1)
					targetURL=currentURL.substring(0,slash)+targetURL;
			}
		}

		// For status 3, the submit and theme URLs plus the original query string are appended as
		// parameters, because a redirect may land in a new session that lacks the session
		// attributes.
		if(responseData.getStatus()==HttpResponseData.STATUS_INTERNAL_REDIRECT){
			if(targetURL.indexOf("?")>=0)
				targetURL+="&";
			else
				targetURL+="?";

			/*Pass the submitURL as parameter to forward to be able to recover it
			 * in the beginning of at the next client request. Otherwise this URL
			 * will be lost in a new session, as redirection doesn't store the
			 * attributes in the session.*/

			targetURL+="ajaxswing.submitURL=";
			targetURL+=currentURL;
			targetURL+="&ajaxswing.themeDocsURL=";
			targetURL+=themeDocsURL;
			if(request.getQueryString()!=null && request.getQueryString().length()>0)
				targetURL+="&"+request.getQueryString();
		}
		targetURL=response.encodeRedirectURL(targetURL);
		String htmlPage=responseData.getHtmlPage();


		// Ajax submits cannot follow an HTTP redirect. They receive either the prepared HTML or a
		// JSON AjaxResponse carrying the redirect URL, which the browser follows itself.
		boolean wasAjaxSubmit="true".equals(request.getParameter("__FastSubmit"));
		if(wasAjaxSubmit){
			TraceMgr.trace(this,"Redirecting via Ajax to "+targetURL,5);
			// getHtmlPage() is dereferenced here, so an Ajax redirect expects a non-null page
			// string.
			if(htmlPage.length()>0){
				response.getWriter().println(htmlPage);
			}else{
				AjaxResponse ajaxResponse = new AjaxResponse();
				ajaxResponse.setRedirectURL(targetURL);
				response.getWriter().println(new ObjectMapper().writeValueAsString(ajaxResponse));
			}
		}else{
			TraceMgr.trace(this,"Redirecting via browser to "+targetURL,5);
			response.sendRedirect(targetURL);
		}
		
	}


	protected static String getDocsURL(AppDesc appDesc, HttpServletRequest request) {
		String docsURL=null;

		if(appDesc!=null)
			docsURL=appDesc.getProps().getProperty("html.docsURL");

		if(docsURL==null || docsURL.length()==0)
			docsURL=getServerURL(request);

		return docsURL;
	}
	
	protected String getThemeDocsURL(HttpServletRequest request, AppDesc appDesc) {

		String theme="Light_docs";

		if(appDesc!=null)
			theme=appDesc.getProps().getProperty("html.theme")+"_docs";
		
		return getDocsURL(appDesc,request)+"/"+theme;
	}

	/**

	 This method takes the incoming parameters from the request and passes them
	 to the client agent. Once the client agent processes them, it returns the
	 HTML page to be sent back, or nothing if the attribute for this html page
	 wasn't set (this is when the redirect takes place instead of the page
	 sending)

	 */
	protected boolean delegateRequestToClientAgent(HttpServletRequest request,
			HttpServletResponse response, AppDesc appDesc,
			ClientAgentRemote agent, HttpRequestData data) throws Exception,
			AjaxSwingException, RemoteException, IOException {

		
		HttpSession session=request.getSession();

		Integer sessionId=(Integer)getSessionAttribute(session,appDesc.getAppName());

		String keepSessionAlive=getParameterValue(request,"keepSessionAlive");
		
		// Any value except "false", including a missing parameter, counts as activity and keeps
		// the session alive.
		if(!"false".equals(keepSessionAlive))
			appDesc.getSessionManager().actionPerformed(sessionId);

		HttpResponseData responseData;
		
		try {
			
			responseData = agent.processHttpRequest(data);
			
			
		} catch (ConnectException e) {

			// On ConnectException the call is retried exactly once after yielding. A second
			// failure propagates.
			Thread.yield();

			/*
			 * The connection may have been reset, retry the operation once.
			 */
			responseData = agent.processHttpRequest(data);

			TraceMgr.trace(this,"Succeeded to reconnect to RMI",3);
		} catch (UnmarshalException e) {
			TraceMgr.trace(this,"Unmarshalling failed",4);
			throw e;
		}

		// processResponse returning false means the filter has written the response itself, so
		// nothing more is sent here.
		if(getRequestFilter()!=null)
			if(!getRequestFilter().processResponse(request,response,appDesc,agent,data,responseData))
				return false;

		if (responseData.getRedirectURL() != null) {

			TraceMgr.trace(this,"Redirecting to "+responseData.getRedirectURL(),6);
			
			/*Set the errorMessage and submitURL in the session object*/
			if(responseData.getErrorMessage()!=null &&
					!appDesc.getProps().getBooleanProperty("agent.productionMode",true))
				setSessionAttribute(session,"ajaxswing.errorMessage",responseData.getErrorMessage());

			if(responseData.getSubmitURL()!=null)
				setSessionAttribute(session,"ajaxswing.submitURL",responseData.getSubmitURL());
			
			copyResponseParameters(responseData,request);

			forwardToURL(responseData, request, response,appDesc);
		} else {
			//set the content of the page
			response.getWriter().println(responseData.getHtmlPage());
		}

		// Status 2 (client exited): the app key is removed, the session id is rotated and the
		// agent is shut down after the page has already been written.
		if(responseData.getStatus()==HttpResponseData.STATUS_EXIT){
			//The client has exited
			TraceMgr.trace(this,"Client has exited, cleanup the session");

			removeSessionAttribute(session,appDesc.getAppName());
			request.changeSessionId();
			if(agent!=null)
				shutdownAgent(appDesc, sessionId, agent);
		}

		return true;
	}



	protected void copyResponseParameters(HttpResponseData responseData, HttpServletRequest request) {

		Iterator keys=responseData.getParams().keySet().iterator();

		while(keys.hasNext()){
			String key=(String)keys.next();

			request.setAttribute(key,responseData.getParams().get(key));
		}
	}

	/**

	 This method implements a mechanism to stream files available for download
	 from the server to the browser.

	 The full file name for the local file used for download is provided to
	 this method

	 */
	protected boolean streamDownload(HttpServletRequest request,
			HttpServletResponse response, ClientAgentRemote agent,
			String fileName) throws Exception {

		File file = null;

		try {
			TraceMgr.trace(this,"Streaming file for download "+fileName,1);

			file=new File(fileName);

			if(!file.exists() || file.isDirectory()){
				if(!agent.getProps().getBooleanProperty("agent.productionMode",true))
					throw new AjaxSwingException("Internal error in streamDownload, file doesn't exist or is directory: "+fileName);
				else{
					TraceMgr.trace(this,"Internal error in streamDownload, file doesn't exist or is directory: "
							,new AjaxSwingException("Internal error in streamDownload, file doesn't exist: "+fileName),1);
					return false;
				}
			}

			// The length is cast to int, so the reported Content-Length only holds for files under
			// 2 GB.
			int contentLength=(int)file.length();

			//set the content type
			response.setContentType("application/octet-stream"); // to force Save As dialog

			// set the content-disposition header to response the file name
			
			String fileNameRaw=file.getName();
			
			/*For MSIE, name of the attachment has to be encoded properly*/
			if(request.getHeader("User-Agent").indexOf("MSIE")!=-1 && fileNameRaw!=null)
				try {
					fileNameRaw=URLEncoder.encode(fileNameRaw,"UTF-8").replaceAll("\\+"," ");
				} catch (UnsupportedEncodingException ex) {
					/* UTF8 should never be unsupported */
				}

			response.setHeader("Content-disposition","attachment; filename=\""+fileNameRaw+"\"");

			if(request.getHeader("User-Agent").indexOf("MSIE")!=-1){
				response.setHeader("pragma","");
				response.setHeader("Cache-Control","");
			}else
				response.setHeader("Cache-Control","max-age=600");

			TraceMgr.trace(this,"Content length = "+contentLength,6);
			// An empty file is sent as a single space with length 1 so the browser still starts
			// the download.
			if(contentLength==0){
				TraceMgr.trace(this,"Stream dummy value instead of an empty file to make sure download begins",1);
				response.setContentLength(1);
				OutputStream os=response.getOutputStream();
				os.write(32);
				os.close();
			}else{
				response.setContentLength(contentLength);

				ServletOutputStream outStream = null;

				FileInputStream in = null;

				try {

					in = new FileInputStream(file);

					outStream = response.getOutputStream();

					copyInputToOutput(in,outStream);

				} finally {
					if (in != null) {
						in.close();
					}
					if (outStream != null) {
						outStream.close();
					}
				}
			}

		}finally{
			// The download permission is revoked in every case, including errors, so each approved
			// file can be fetched only once.
			if(file!=null)
				agent.denyDownload(file);
		}

		return true;
	}


	public static long copyInputToOutput(InputStream input, OutputStream output)
	throws IOException {
		byte[] buffer = new byte[4096];
		long count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}


	/**
	 * This method takes the HTTP request, HTTP response and AppDesc objects,
	 * and returns the URL value where the new state of the application has to
	 * be submitted to. The source of this value is either the properties value
	 * or the current value of the request URL
	 */

	public String getSubmitURL(AppDesc appDesc, HttpServletRequest request,
			HttpServletResponse response) {
		String submitURL=null;

		if(request!=null){
			if(appDesc!=null)
				submitURL=appDesc.getProps().getProperty("html.submitURL");
			if(submitURL == null){
				submitURL=request.getRequestURL().toString();
			}
		}
		return submitURL;
	}




	public String getDocsRealPath(AppDesc appDesc, HttpServletRequest request)
	throws Exception {


		String path=appDesc.getProps().getProperty("html.docsRealPath");

		if(path==null)
			path=servletContext.getRealPath("");

		if(path==null)
			TraceMgr.trace(this, "*** WARNING *** The path to the AjaxSwing documents within webserver public documents could not be automatically set. Use html.docsRealPath setting to provide the path explicitly",3);
		else
			path=new File(path).getCanonicalPath();

		return path;
	}



	public static String getServerURL(HttpServletRequest request){

		StringBuffer buf=new StringBuffer(100);

		String scheme=request.getScheme();

		int port=request.getServerPort();

		buf.append(scheme);

		buf.append("://");

		buf.append(request.getServerName());

		if((scheme.equals("http") && port!=80) || (scheme.equals("https") && port!=443)){
			buf.append(':');
			buf.append(port);
		}

		try {
			if(request.getContextPath()!=null && request.getContextPath().length()>0)
				buf.append(request.getContextPath());
		} catch (Throwable e) {
			//some hosts fail on getContextPath
		}
		return buf.toString();
	}


	/**

	 This method copies the request parameters and headers (or the uploaded
	 data) into the request data object and validates the request id.
	 

	 @param appDesc Application description.
	 @param request The HTTP request data parsed.
	 @param requestData The request data object to be populated with the request data.
	 @throws Exception if cannot get the HTTP request parameter(s).

	 */
	public void processRequestData(AppDesc appDesc, HttpServletRequest request, HttpRequestData requestData) throws Exception {

		/*Check if this is a multipart request. If so, process it as such*/
		if(fileUploadHandler.isMultipartContent(request))
			fileUploadHandler.handleUpload(appDesc,request,requestData);
		else{
			copyRequestParameters(request,requestData);
			copyRequestHeaders(request,requestData);
		}

		// evalRequests counts down once per processed request. When it reaches exactly 0, every
		// later request throws here. The decrement happens after the upload and parameter copy, so
		// the data is already parsed when the limit hits.
		if(appDesc.evalRequests==0)
			throw new AjaxSwingException("Evaluation version is limited to the number of requests it can process. Please register to obtain the full-featured version. Visit us at http://acme-software.example to obtain more information. Thank you for using AjaxSwing!");
		else
			appDesc.evalRequests--;
		
		// Request ids are only checked for ongoing sessions on ordinary actions. New sessions,
		// refresh, ping and requests with no parameters at all skip the check. The empty-parameter
		// case lets FastSubmit be detected.
		if(!requestData.isNewSession()
				&& !"refresh".equals(requestData.getAction())
				&& !"ping".equals(requestData.getAction())
				&& requestData.getParams().size()!=0 /* Allow this hole for autodetection of FastSubmit*/
				){

			/*Ensure that the request id is present. If not, perform the refresh
			 * action instead of the intended action to reset the UI to original state. */
			
			String id=(String)requestData.getParams().get("__RequestId");
			
			// Upload posts carry no __RequestId, so a fixed "1" is substituted to avoid the
			// refresh fallback below.
			if(requestData.getParams().get("upload.localFile")!=null)
				id="1";

			if(!requestData.isFastSubmit()){

				//Resync the state
				if(id==null){
					requestData.setAction("refresh");
					String message=appDesc.getProps().getProperty("message.browser_state_resynchronized");

					if(message!=null)
						requestData.setErrorMessage(message);

					TraceMgr.trace(this,"Invalid form submitted, no request id is found. Refreshing the page",3);
				}else{
					// A non-numeric id throws NumberFormatException from here, which propagates to
					// the caller's exception handling.
					requestData.setRequestId(Long.parseLong(id));
				}
			}

		}
		


		if(TraceMgr.getCutoffLevel()>=6)
			TraceMgr.trace(this,"Request query string = "+request.getQueryString(),6);

		// A query string triggers a page reload unless it holds only a JSESSIONID token. A string
		// with '&' always triggers a reload, even if it also carries JSESSIONID.
		if(!StringUtils.isEmpty(request.getQueryString())
				/* If this string has only ;JSESSIONID, keep processing*/
				&& (request.getQueryString().indexOf('&')!=-1 ||
						request.getQueryString().toUpperCase().indexOf("JSESSIONID")==-1)){
			/*If there are query string variables, the page has to be reloaded. We set the
			reloadPage attribute to be picked up in processRequest in the client agent*/
			TraceMgr.trace(this,"Setting reloadPage=true because of query string parameters "+request.getQueryString());
			requestData.setReloadPage(true);
		}

		String requestDataLevel=AjaxSwingPropertiesManager.getInstance().getAppProperties("default").getProperty("router.httpRequestDataLevel","none");  

		// In-process agents get the live request. Agents in another process get an
		// InProcessHttpServletRequest built from it at the configured level, since the request
		// itself must cross the process boundary.
		if(!"none".equalsIgnoreCase(requestDataLevel))
			if(appDesc.isInProcess())
				requestData.setHttpRequest(request); //send the real request itself instead of the simplified request
			else
				requestData.setHttpRequest(new InProcessHttpServletRequest(request,requestDataLevel));
	}

	private void copyRequestHeaders(HttpServletRequest request, HttpRequestData data) throws Exception {
		
		HashMap<String, String> headersMap = new HashMap<String, String>();
		
		Enumeration headers=request.getHeaderNames();

		while(headers.hasMoreElements()){
			String name=(String) headers.nextElement();
			String value=null;

			// Only Accept-Language is copied, stored under its lower-case name so lookups do not
			// depend on the header's original case.
			if("Accept-Language".equalsIgnoreCase(name)){ //so far we are interested in the language headers only
				value=request.getHeader(name);
				headersMap.put(name.toLowerCase(),value);
			}
				
		}
		
	        data.setHeaders(headersMap);
		
	}

	private void copyRequestParameters(HttpServletRequest request,HttpRequestData data ) throws Exception {
		
		HashMap paramsMap=new HashMap();

		Enumeration params=request.getParameterNames();

		while(params.hasMoreElements()){ //process all parameters
			//get the next parameter

			String name=(String) params.nextElement();
			String value=null;

			//if it is an action, pass it to the data object

			if(name.equals("__Action")){
				value=request.getParameter(name);

				if(value!=null && value.length()!=0)
					data.setAction(value);

			}else if(name.startsWith("_List_")){
				/*
				 * process lists separately: get all values of the parameter
				 */

				paramsMap.put(name,getParameterValues(request,name));
				value="String[]";
			}else if(name.endsWith("[]")){
				//multiple value parameter
				paramsMap.put(name,getParameterValues(request,name));
			}else{
				/* Retrieve one parameter value; if that fails with a
				 * ClassCastException, retrieve all the values as an array */
				try {
					// The ClassCastException path stores every value of a multi-valued parameter
					// as an array. The value text "String[]" only feeds the trace below.
					value=getParameterValue(request,name);

					paramsMap.put(name,value);
				} catch (ClassCastException x) {
					//parameter that has been passed with more than one value
					paramsMap.put(name,getParameterValues(request,name));
					value="String[]";
				}

			}
			if(TraceMgr.getCutoffLevel()>=6)
				TraceMgr.trace(this," param = "+name+", value = "+value,6);

		}	
		data.setParams(paramsMap);
	}


	/**

	 Retrieves the client agent or creates one
	 */
	public ClientAgentRemote getClientAgent(AppDesc appDesc,
			HttpServletRequest request, HttpRequestData requestData,
			HttpServletResponse response) throws Exception {

		ClientAgentRemote agent;

		// A session is always created here, even when no agent is returned.
		HttpSession session=request.getSession(true);
		Integer sessionId=(Integer)getSessionAttribute(session,appDesc.getAppName());
		
		if(TraceMgr.getCutoffLevel()>=5)
			TraceMgr.trace(this,"getClientAgent for session "+session+", session id = "+ sessionId);

		agent=null;

		if(sessionId!=null)
			agent = appDesc.getAgent(sessionId);


		if(agent==null){
			//	No agent for this session was found, check if this is a
			//	session initialization request. If no, forward back to
			//	the index page such that it initializes the session

			if(request.getParameter("AjaxSwingInitData")==null)
				return null;

			// An initialization request may carry only the application name. Any action in the URL
			// is refused.
			if(requestData.getAction()!=null && requestData.getAction().length()!=0)
				throw new AjaxSwingException("Invalid initialization URL, only application name should be specified, remove additional parameters:" +
						requestData.getAction());
			//Check if the limit of concurrent users has been reached

			if(appDesc.getAgentsCount()>= AppDesc.CONNECTIONS_LIMIT)
				throw new AjaxSwingException("The maximum allowed number of concurrent clients has been reached. Please contact Acme Software at <A HREF=\"http://acme-software.example\">http://acme-software.example</A> to upgrade your edition of AjaxSwing",false);

			if(AjaxSwingManager.getAjaxSwingSessionListener()!=null)
				AjaxSwingManager.getAjaxSwingSessionListener().beforeCreate();

			if(appDesc.isInProcess()){
				if(TraceMgr.getCutoffLevel()>=3)
					TraceMgr.trace(this,"createNewAgent, creating a new client inProcess=true for app " + appDesc.getAppName()+", cur agents = "+appDesc.getAgentsCount(),3);

				agent=createClientAgent(appDesc.getAppName());
			}else{
				if(TraceMgr.getCutoffLevel()>=3)
					TraceMgr.trace(this,"createNewAgent, creating a new client inProcess=false for app " + appDesc.getAppName()+", cur agents = "+appDesc.getAgentsCount(),3);

				String locale = null;

				// The JVM locale is forced only when agent.forceJvmLocale is set. The locale
				// parameter is preferred, then the application locale.
				if(appDesc.getProps().getBooleanProperty("agent.forceJvmLocale",Boolean.FALSE)) {
					locale = request.getParameter(appDesc.getProps().getProperty("http.url.locale", "locale"));
					if(StringUtils.isEmpty(locale)) {
						Locale targetLocale = I18NUtils.getApplicationLocale(appDesc.getProps(), request);
						locale = targetLocale.toString();
					}
				}

				agent=ClientAgentFactory.getInstance().createNewAgent(appDesc.getAppName(),locale);

				if(agent==null)
					throw new AjaxSwingException("Failed to create Client Agent");
			}

			// Marks the agent as new so processHttpRequest runs the token check and initNewAgent.
			// The agent is not registered with appDesc until then.
			requestData.setNewSession(true);

			if(AjaxSwingManager.getAjaxSwingSessionListener()!=null)
				AjaxSwingManager.getAjaxSwingSessionListener().afterCreate(getClientId(agent),agent);
		}else{
			TraceMgr.trace(this,"Found existing agent");
			requestData.setNewSession(false);
			
		}

		return agent;
	}


	/**

	 This method creates the new in-process client agent for the given
	 application.
	 
	 */
	public ClientAgent createClientAgent(String appName) throws Exception {
		return new InProcessClientAgent(appName);
	}


	public static void shutdownAgent(AppDesc appDesc, Integer sessionId,ClientAgentRemote agent) {
		TraceMgr.trace(ServletHelper.class, "shutdownAgent for appDesc " + appDesc + ", sessionId = " + sessionId,4);
		// Shutdown runs under the factory lock, so listener callbacks and agent removal are not
		// interleaved with agent creation done under the same lock.
		synchronized (ClientAgentFactory.getInstance().getLock()) {
			if(AjaxSwingManager.getAjaxSwingSessionListener()!=null)
				AjaxSwingManager.getAjaxSwingSessionListener().beforeDestroy(getClientId(agent),agent);
	
			if (appDesc != null && sessionId != null)
				appDesc.removeAgent(sessionId);
			
			// appDesc is dereferenced here, so callers must pass a non-null appDesc even though
			// the check above allows null.
			ClientAgentFactory.getInstance().shutdownAgent(agent, appDesc.getAppName());
			
			if(AjaxSwingManager.getAjaxSwingSessionListener()!=null)
				AjaxSwingManager.getAjaxSwingSessionListener().afterDestroy(getClientId(agent),agent);
			
			TraceMgr.trace(ServletHelper.class,"shutdownAgent finished", 4);
			TraceMgr.newLine();
		}
	}
	

	public static class InProcessClientAgent extends HTMLClientAgent {

		class ClientAgentDelegate extends HTMLClientAgent {
			public ClientAgentDelegate(String name, String appName) throws Exception {
				super(name, appName);
			}
		}

		public InProcessClientAgent(String appName) throws Exception {
			super(null, appName);
		}

	}

	public class InProcessAppDesc extends AppDesc {
		public InProcessAppDesc(String appName) throws Exception {
			super(appName);
		}
		public void sessionExpired(Object session){
			TraceMgr.trace(this,"Session expired for "+ appName);
			ServletHelper.shutdownAgent(this,(Integer)session,getAgent(session));
		}
	}


	/**

	 This method initializes the client agent for newly created client sessions
	 per request received from the given client and registers the clientId that
	 identifies the client (client session)

	 */
	void initNewAgent(AppDesc appDesc, ClientAgentRemote agent,
			HttpServletRequest request, HttpServletResponse response,
			HttpRequestData requestData) throws Exception {

		AgentInitData initData=getAgentInitData(appDesc,request,response);

		// An explicit locale from the request wins. Otherwise the application locale is used only
		// when the agent has none yet.
		if(!StringUtils.isEmpty(initData.getLocale()))
			//user prefers the specific locale
			agent.setUserLocale(I18NUtils.createLocale(initData.getLocale()));

		if(agent.getUserLocale()==null){
			Locale applicationLocale = I18NUtils.getApplicationLocale(appDesc.getProps(), request);
			agent.setUserLocale(applicationLocale);
			I18NUtils.reloadResourceBundles();
		}

		if(getSessionAttribute(request.getSession(), appDesc.getAppName()) != null)
			TraceMgr.trace("Session expired, starting a new one",6);

		// The client id is the agent's identity hash. It is the key used for both the session
		// attribute and the appDesc agent map.
		Integer clientId = new Integer(getClientId(agent));

		setSessionAttribute(request.getSession(), appDesc.getAppName(),clientId);

		appDesc.addAgent(clientId, agent);

		initData.clientId=clientId;

		String ajaxSwingInitData=request.getParameter("AjaxSwingInitData");

		TraceMgr.trace(this,"AjaxSwingInitData = "+ajaxSwingInitData);

		// AjaxSwingInitData is a comma-separated list: width, height, then optionally the offset
		// now, the two seasonal offsets and two switch instants in epoch millis. For example
		// "1280,720" gives only the size. Once a third field is present, all seven are read, so a
		// shorter list fails here with an index exception.
		String initParams[] = ajaxSwingInitData.split(",");
		initData.clientWidth = Integer.parseInt(initParams[0]);
		initData.clientHeight = Integer.parseInt(initParams[1]);
		
		// With only width and height, the server's default time zone supplies the GMT offset below
		// instead of the browser's.
		if(initParams.length>2){
			/* We need to know GMT offset to be able to calculate some data */
			int offsetNow=Integer.parseInt(initParams[2]);
			
			initData.gmtOffest=offsetNow;

			int offset1=Integer.parseInt(initParams[3]);
			int offset2=Integer.parseInt(initParams[4]);

			// Daylight saving is assumed when the two seasonal offsets sent by the browser differ.
			initData.gmtHasDaylight=offset1!=offset2;
			Date switch1=new Date(Long.parseLong(initParams[5]));
			Date switch2=new Date(Long.parseLong(initParams[6]));
			
			
			try {
				// Browser offsets arrive in minutes and are converted to milliseconds because
				// TimeZone.getOffset works in milliseconds. For example, 120 minutes becomes
				// 7200000. A failure here leaves gmtTimeZone unset rather than failing the whole
				// initialization.
				initData.gmtTimeZone=getTimezone(offsetNow*60*1000, offset1*60*1000, offset2*60*1000, switch1,switch2);
			} catch (Exception ex) {
				TraceMgr.trace("Failed to get host timezone", ex);
			}
			
		}else{			
			try {
				TimeZone tz=TimeZone.getDefault();
				/*Get GMT offset using local TimeZone. If the browser wasn't able to
				 to get the date/time, this is as good as it gets.*/
				initData.gmtOffest=tz.getOffset((new Date()).getTime())/1000/60;
			} catch (Exception ex) {
				TraceMgr.trace("Failed to get host timezone", ex);
			}			
			
		}
		
		/*Set the servlet context path in the InitData*/
		if(servletContext.getMajorVersion()>2 || servletContext.getMajorVersion()==2 && servletContext.getMinorVersion()>=2)
			initData.servletContextPath=request.getContextPath();

		agent.init(initData,requestData);
	}

	
	
	/**
	 * Picks the zone whose winter, summer and current offsets match the browser's. When the
	 * browser sent distinct switch instants, the zone's offset must also change within five
	 * minutes after each of them. The server's default zone is listed first, so it wins any tie
	 * and is also the fallback when nothing matches.
	 */
	private TimeZone getTimezone(int offsetNow, int offsetWinter, int offsetSummer, Date switch1, Date switch2) {
		
		TimeZone result=TimeZone.getDefault();

	        // get all the regions for the said raw offset
	        String[] zones1 = TimeZone.getAvailableIDs(offsetWinter);
	        String[] zones2 = TimeZone.getAvailableIDs(offsetSummer);

        	// The default zone ID always goes in, so the list is never empty and size()==1 only
        	// happens when neither offset has any registered zone.
        	ArrayList<String> zones=new ArrayList<>();
        	zones.add(TimeZone.getDefault().getID());
        	zones.addAll(Arrays.asList(zones1));
        	zones.addAll(Arrays.asList(zones2));

		Calendar cals1=Calendar.getInstance();
		Calendar cals2=Calendar.getInstance();
		cals1.setTime(switch1);
		cals2.setTime(switch2);
	        
        if(zones.size()==1)
        	result=TimeZone.getTimeZone(zones.get(0));

        if(zones.size()>1){
        	result=TimeZone.getTimeZone(zones.get(0));

        	for(int i=0;i<zones.size();i++){
        		TimeZone temp=TimeZone.getTimeZone(zones.get(i));
				//compare offsets in winter/summer and now
        		Date now=new Date();
        		int year=Calendar.getInstance().get(Calendar.YEAR);
        		
        		Calendar cal1=Calendar.getInstance();
        		// Calendar months are zero-based, so 1 is February and 7 is August. These are the
        		// reference winter and summer dates compared against offsetWinter and
        		// offsetSummer.
        		cal1.set(year, 1, 1);
        		Calendar cal2=Calendar.getInstance();
        		cal2.set(year, 7, 1);
	        	if (temp.getOffset(cal1.getTimeInMillis()) == offsetWinter &&
	        			temp.getOffset(cal2.getTimeInMillis()) == offsetSummer &&
						temp.getOffset(now.getTime())==offsetNow){
					//search zone by period
	        		if(switch1.getTime()==switch2.getTime()){
	        			result=temp;
	        			break;
	        		} else {
						//we need to find zone with dates in parameters when daylight saving time starts/stops
						
						//check the offset before and after each switch date
						
						int s1offset1=temp.getOffset(cals1.getTimeInMillis());
						// Probes five minutes past the switch instant. A zone that really switches
						// at that moment reports different offsets before and after it.
						cals1.add(Calendar.MINUTE, 5);
						int s1offset2=temp.getOffset(cals1.getTimeInMillis());
						// cals1 and cals2 are shared across loop iterations, so they are reset to
						// the switch instants after each probe.
						cals1.setTime(switch1);

						int s2offset1=temp.getOffset(cals2.getTimeInMillis());
						cals2.add(Calendar.MINUTE, 5);
						int s2offset2=temp.getOffset(cals2.getTimeInMillis());
						cals2.setTime(switch2);
						
						if (s1offset1 != s1offset2 && s2offset1 != s2offset2) {
							result = temp;
							return result;
						}
					}
				}
			}
		}

		return result;
	}
		
	
	public AgentInitData getAgentInitData(AppDesc appDesc,HttpServletRequest request, HttpServletResponse response) throws Exception {
		int browserID=AgentInitData.BROWSER_UNKNOWN;
		float version=0;
		String sVersion=null;

		try{
			String header =  request.getHeader("User-Agent");
			TraceMgr.trace(this,"Browser User-Agent header: " + header,4);
			TraceMgr.trace(this,"Remote address: " + request.getRemoteAddr(),4);

			int start=-1;

			if(header != null){
				if ((start=header.indexOf("MSIE")) != -1){
					browserID=AgentInitData.BROWSER_MSIE;
					start+="MSIE".length()+1;
				}else if ((start=header.indexOf("Mozilla")) != -1){
					browserID=AgentInitData.BROWSER_MOZILLA;
					start+="Mozilla".length()+1;

					// Chrome is tested before Safari because the code searches for either word
					// after "Mozilla". Checking Safari first would report a Chrome header as
					// Safari.
					if(header.indexOf("Chrome",start)!=-1) {
						//Chrome
						browserID=AgentInitData.BROWSER_CHROME;
					} else if(header.indexOf("Safari",start)!=-1) {
						//Safari
						browserID=AgentInitData.BROWSER_SAFARI;
					}
				}				
			}

			if(start!=-1){
				//read the version

				//get the length first
				int nChars=0;

				// Reads the run of digits and dots right after the browser token plus one
				// separator. For example, "MSIE 8.0;" yields "8.0". Running off the end of the
				// header throws, which the catch below turns into browserID 0 and version 0.
				while(Character.isDigit(header.charAt(start+nChars)) || header.charAt(start+nChars)=='.')
					nChars++;

				if(nChars!=0){ //we've got digits, so read 'em
					sVersion=header.substring(start,start+nChars);
					version=Float.parseFloat(sVersion);
				}
			}


		}catch(Throwable x){ //catch all that can arise here 
			TraceMgr.trace(this,"Failed to detect the browser, User-Agent=" + request.getHeader("User-Agent"),x,1);
		}

		if(TraceMgr.getCutoffLevel()>=5)
			TraceMgr.trace(this,"Browser detected as "+browserID+", version = "+version); 

		AgentInitData initData=new AgentInitData(browserID, version, appDesc.isInProcess(), appDesc.agents.size());
		// Only browserID 1 (plain Mozilla-type) below version 5 gets the old-browser message. The
		// request is still initialized; the message travels in initData.
		if(browserID==AgentInitData.BROWSER_MOZILLA && version<5){
			/*Reject unsupported old browser*/
			Locale defaultApplLocale = I18NUtils.getApplicationLocale(appDesc.getProps(), request);

			initData.setErrorMessage(I18NUtils.getMessage(I18NKeys.MESSAGE_OLD_BROWSER, defaultApplLocale));
			initData.setErrorMessageTitle(I18NUtils.getMessage(I18NKeys.MESSAGE_INTERNAL_ERROR_TITLE, defaultApplLocale));
			initData.setErrorMessageAutoRefreshText(I18NUtils.getMessage(I18NKeys.MESSAGE_INTERNAL_ERROR_AUTOREFRESH, defaultApplLocale));
			initData.setErrorRefreshTime(appDesc.getProps().getIntProperty("router.internal_error.refreshTime", 5));
		}

		String submitURL = getSubmitURL(appDesc,request,response);

		initData.setURLs(response.encodeURL(submitURL) ,getDocsURL(appDesc,request));
		initData.setWebappRealPath(getDocsRealPath(appDesc,request));

		String locale = request.getParameter(appDesc.getProps().getProperty("http.url.locale", "locale"));

		if(!StringUtils.isEmpty(locale))
			initData.setLocale(locale);

		return initData;
	}





	/**
	 * Identity hash codes are not guaranteed unique, so two live agents could share an id.
	 */
	public static int getClientId(ClientAgentRemote agent) {
		return System.identityHashCode(agent);
	}



	public AppDesc getAppDesc(HttpServletRequest request, String appName) throws Exception {

		if(TraceMgr.getCutoffLevel()>=7)
			TraceMgr.trace(this,"getAppDesc for app name = "+appName,7);

		AppDesc appDesc = (AppDesc) appDescs.get(appName);

		if (appDesc == null)
			appDesc = createAppDesc(appName, request);

		return appDesc;
	}


	/**

	 This method parses the incoming HttpServletRequest and restores the
	 application name. For the servlets mapped to /apps/* or /servlet/*
	 template the application name is restored from the URL. For the servlets
	 mapped to something else than /apps/* or /servlet/*, we assume that the
	 application name is just a servlet URI in the URL.
	 */

	public void parseAppNameAndAction(HttpServletRequest request,HttpRequestData data) throws Exception {
		String servletPath=request.getServletPath();

		if(TraceMgr.getCutoffLevel()>=7)
			TraceMgr.trace(this,"parseAppNameAndAction, servletPath = "+servletPath,7);

		// Router-mode URLs take the application name from the path info. Otherwise it comes from
		// the servlet path, skipping a leading /servlet/ or /apps/ segment.
		if(!processRouterMode(request,data)){
			if (servletPath.startsWith("/servlet/") || servletPath.startsWith("/apps/")) {

				int appNameStart=servletPath.indexOf('/',1);

				data.setAppName(servletPath.substring(appNameStart+1));

			} else {
				data.setAppName(servletPath.substring(1));
			}

			String action=request.getPathInfo();

			if(action!=null){
				if(action.startsWith("/"))
					action=action.substring(1);

				data.setAction(action);
			}
		}

		// app cannot be null or empty
		if(data.getAppName()==null || data.getAppName().trim().length()==0)
			throw new AjaxSwingException("Application name should be specified as part of the URL");
	}

	public boolean processRouterMode(HttpServletRequest request, HttpRequestData data) throws Exception {

		if(request.getServletPath().indexOf(AjaxSwingRouter.class.getName())!=-1 ||
			request.getServletPath().equals("/apps")){
			//Parse the path info to get the App Name

			//	domain:port/servlet/AjaxSwingRouter/appName?request

			setDataFromPath(data,request.getPathInfo());
			return true;
		}

		return false;
	}




	/**
	 * Servlet API 2.2 and later use the attribute methods. Older containers fall back to the value
	 * methods.
	 */
	public Object getSessionAttribute(HttpSession session, String name) throws Exception {
		if(servletContext.getMajorVersion()>2 || servletContext.getMajorVersion()==2 && servletContext.getMinorVersion()>=2)
			return session.getAttribute(name);
		else
			return session.getValue(name);

	}


	public void setSessionAttribute(HttpSession session, String name, Object value) {

		if(servletContext.getMajorVersion()>2 || servletContext.getMajorVersion()==2 && servletContext.getMinorVersion()>=2)
			session.setAttribute(name,value);
		else
			session.putValue(name,value);
	}

	public void removeSessionAttribute(HttpSession session, String name) throws Exception {
		if(servletContext.getMajorVersion()>2 || servletContext.getMajorVersion()==2 && servletContext.getMinorVersion()>=2)
			session.removeAttribute(name);
		else
			session.removeValue(name);
	}

	public void setDataFromPath(HttpRequestData data, String path) throws Exception {
		if(path!=null && path.length()!=0){
			// A leading slash is skipped. For example, "/myapp/save" gives app "myapp" and action
			// "save", and "/myapp" gives app only.
			int appNameStart=path.indexOf('/')+1;

			int appNameEnd=path.indexOf('/',appNameStart);

			if(appNameEnd==-1)
				data.setAppName(path.substring(appNameStart));
			else{
				data.setAppName(path.substring(appNameStart,appNameEnd));
				data.setAction(path.substring(appNameEnd + 1));
			}
		}else{
			throw new AjaxSwingException("Incorrect URL passed, path info should be specified");
		}
	}


	public static String getListenerName(String appName) {
		return appName+"Listener";
	}

	/**

	 Creates the application description object. The properties manager should
	 be set up for both cases: the servlet was initialized with application
	 specific init parameters or without them, so the application properties
	 can be just passed as part of the context and requested when needed.
	 */

	protected AppDesc createAppDesc(String appName, HttpServletRequest request)
	throws Exception {

		TraceMgr.trace(this,"createAppDesc, appName = "+appName);

		if(appDescs.size()>= AppDesc.APPS_LIMIT)
			throw new AjaxSwingException("The maximum allowed number of applications has been reached. Please contact Acme Software at <A HREF=\"http://acme-software.example\">http://acme-software.example</A> to upgrade your edition of AjaxSwing",false);

		// Names are stored lower case; getAppDesc gets the name of HttpRequestData, which is lower
		// case already.
		appName=appName.toLowerCase();

		AppDesc appDesc = new InProcessAppDesc(appName);

		initTempDir(appDesc,request);
		String uploadDirPath=appDesc.getProps().getProperty("router.uploadDir",appDesc.tempDirPath);
		// A single upload handler is shared across applications; it reads each request's own
		// application's upload directory, this one only stands in when there is no appDesc.
		fileUploadHandler=new FileUploadHandler(uploadDirPath);
		appDescs.put(appName, appDesc);

		return appDesc;
	}

	/**

	 This method initializes the temporary directory for the web application.
	 The temporary directory is needed for the downloads and uploads for the
	 application. If the temp directory exists, this method removes its
	 subdirectories and the files that ImageUtils allows to delete, otherwise
	 it creates the directory. The temp directory is located in the "temp"
	 subdirectory of the documents real path.

	 */

	protected void initTempDir(AppDesc appDesc, HttpServletRequest request)
	throws Exception {

		String dirPath=getDocsRealPath(appDesc,request);
		File tempDir=new File(dirPath,"temp");

		appDesc.tempDirPath=tempDir.getCanonicalPath();

		TraceMgr.trace(this,"Initializing temporary directory "+appDesc.tempDirPath + ", exists = "+tempDir.exists());
		// Existing temp directories are emptied at start-up. Subdirectories are removed fully, but
		// files are deleted only when ImageUtils.canDelete allows it. One failed deletion is
		// logged and the loop goes on.
		if(tempDir.exists()){
			//If the temp directory exists, it may need to be cleaned up

			File files[]=tempDir.listFiles();

			for(int i=0;i<files.length;i++){
				try {
					TraceMgr.trace(this,"Deleting file "+files[i],6);
					if(files[i].isDirectory())
						deleteDir(files[i]);
					else if(ImageUtils.canDelete(files[i].getName()))
						files[i].delete();
				} catch (Exception x) {
					TraceMgr.trace(this,"Failed to delete temporary file "+files[i],x);
				}
			}
		}else{
			try{
				if(!tempDir.mkdir())
					TraceMgr.trace(this,"Failed to create temporary directory "+tempDir.getCanonicalPath());
			}catch(Exception x){
				TraceMgr.trace(this,"Failed to create temporary directory "+tempDir.getCanonicalPath(),x);
			}
		}
	}

	/**
	 * Recursively deletes the directory which may have children directories
	 * 
	 * @param dir
	 * @return true if successfully deleted, false otherwise
	 */
	protected boolean deleteDir(File dir) {
	    // Deletion stops at the first child that cannot be removed and returns false, leaving the
	    // rest of the tree in place.
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}


	public RouterRequestFilter getRequestFilter(){
		return requestFilter;
	}


	/**
	 * Lazily creates one shared helper. The first context passed wins, and later calls ignore
	 * their argument.
	 */
	public static ServletHelper getInstance(ServletContext servletContext) throws Exception{
		if(instance==null)
			instance=new ServletHelper(servletContext);
		return instance;
	}
	
	
	Thread getRemoveTemporaryFileThread(){
		return removeTempFileThread;
	}


}
