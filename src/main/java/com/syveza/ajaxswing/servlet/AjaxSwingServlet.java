package com.syveza.ajaxswing.servlet;

/**
 * The servlet side of the router (implemented by ServletHelper), as handed to ClientAgentFactory.
 */
public interface AjaxSwingServlet {
}
