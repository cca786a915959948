package com.syveza.ajaxswing.rendering.html.positioned;

import com.syveza.ajaxswing.ServletUtils;
import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.rendering.Document;
import com.syveza.ajaxswing.rendering.html.HTMLPageRenderer;
import com.syveza.core.TraceMgr;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * This class is responsible for rendering HTML
 */
public class AjaxPageRenderer extends HTMLPageRenderer {
	
	@Override
	public Document createDocument() throws Exception {
		return new AjaxPage();
	}

	/**
	 * Including exception to client so it shows it when production mode is disabled
	 * @param agent
	 * @param status
	 * @param ex
	 * @throws Exception
	 */
	@Override
	public void redirectToStandardPage(ClientAgent agent, int status, Throwable ex) throws Exception {
		// The page may be null. Defaults then come from the init data (docs URL + "/Light_docs")
		// and a new ObjectMapper.
		AjaxPage page = (AjaxPage) agent.getHTMLPage();
		if (ex != null) {
			String errorMessage = "";
			// Details are sent only when productionMode is explicitly false, and the default is
			// true. An AjaxSwingException contributes only its message, while other exceptions
			// give the full exception text.
			if(!agent.getProps().getBooleanProperty("agent.productionMode", true)) {
				if (ex instanceof AjaxSwingException) {
					errorMessage = ex.getMessage();
				} else {
					errorMessage = TraceMgr.getExceptionText("Failed with exception", ex);
				}
			}
			agent.getResponseData().setErrorMessage(errorMessage);
		}
		if (agent.getExitPage() != null) {
			agent.getProps().setProperty("html.exitPageURL", agent.getExitPage());
		}
		String themeDocsUrls = (page == null) ? agent.getInitData().getDocsURL() + "/Light_docs" : page.getThemeDocsURL();
		String redirectURL = ServletUtils.getStandardPageURL(status, themeDocsUrls, agent.getProps(), agent.getUserLocale());
		agent.getResponseData().setRedirectURL(redirectURL);
		String submitURL = (page == null) ? agent.getInitData().getSubmitURL() : page.getSubmitURL();
		agent.getResponseData().setSubmitURL(submitURL);
		agent.getResponseData().setStatus(status);			

		// The client receives a JSON body holding the redirect URL, encoded as UTF-8 bytes.
		AjaxResponse response = new AjaxResponse();
		response.setRedirectURL(redirectURL);
		ObjectMapper serializer = (page == null) ? new ObjectMapper() : page.getJsonSerializer();
		agent.getResponseData().setHtmlPageBytes(serializer.writeValueAsString(response).getBytes("UTF8"));
		if (TraceMgr.getCutoffLevel() >= 6) {
			TraceMgr.trace(this, "Redirecting to standard page with URL " + redirectURL, 6);
		}
	}
}
