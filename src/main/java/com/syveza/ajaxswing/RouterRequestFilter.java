package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.ClientAgentRemote;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.core.HttpResponseData;
import com.syveza.ajaxswing.servlet.AppDesc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for a HTTP request filter;<br>
 * Allows to implement custom HTTP request handler
 *
 */
public interface RouterRequestFilter
{
	/**
	 * Plugin method executed before processing an HTTP request.
	 *
	 * @param 	request 	HTTP request
	 * @param   response	HTTP response
	 * @return 	false if the request was handled here (the router stops processing it)
	 */
	public boolean preProcessRequest(HttpServletRequest request, HttpServletResponse response);
	
	/**
	 * Plugin method executed for post-processing an HTTP request.
	 *
	 * @param 	request 	HTTP request
	 * @param 	response 	HTTP response 
	 * @param 	ad 			AppDesc for the application
	 * @param 	cli 		ClientAgentRemote Proxy to a client
	 * @param	requestData	HTTP request data
	 * @return 	false if the request was handled here (the router stops processing it)
	 * @throws 	Exception	general error
	 */
	public boolean postProcessRequest(HttpServletRequest request, HttpServletResponse response,
		 AppDesc ad, ClientAgentRemote cli, HttpRequestData requestData) throws Exception;

	/**
	 * Plugin method executed on an HTTP response.
	 *
	 * @param 	request 	HTTP request
	 * @param 	response 	HTTP response
	 * @param 	ad 			AppDesc for the application
	 * @param 	cli 		ClientAgentRemote Proxy to a client
	 * @param	requestData	HTTP request data
	 * @param	responseData	HTTP response data
	 * @return 	false if the response was written here (the router sends nothing more)
	 * @throws 	Exception	general error
	 */
	public boolean processResponse(HttpServletRequest request, HttpServletResponse response,
		 AppDesc ad, ClientAgentRemote cli, HttpRequestData requestData,
		 HttpResponseData responseData) throws Exception;
}
