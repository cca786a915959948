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
	 * @return 	true if request was handled during pre-processing
	 */
	public boolean preProcessRequest(HttpServletRequest request, HttpServletResponse response);
	
	/**
	 * Plugin method executed for post-processing an HTTP request.
	 *
	 * @param 	request 	HTTP request
	 * @param 	response 	HTTP response 
	 * @param 	ad 			AppDesc for the application
	 * @param 	cli 		ClientAgentRemote Proxy to a client
	 * @param	context		HTTP request data
	 * @return 	true if request was handled during post-processing 
	 * @throws 	Exception	general error
	 */
	public boolean postProcessRequest(HttpServletRequest request, HttpServletResponse response,
		 AppDesc ad, ClientAgentRemote cli, HttpRequestData context) throws Exception;

	/**
	 * Plugin method executed on an HTTP response.
	 *
	 * @param 	request 	HTTP request
	 * @param 	response 	HTTP response
	 * @param 	ad 			AppDesc for the application
	 * @param 	cli 		ClientAgentRemote Proxy to a client
	 * @param	httpQuery	HTTP request data
	 * @param	httpHero	HTTP response data
	 * @return 	true if response was handled
	 * @throws 	Exception	general error
	 */
	public boolean processResponse(HttpServletRequest request, HttpServletResponse response,
		 AppDesc ad, ClientAgentRemote cli, HttpRequestData httpQuery,
		 HttpResponseData httpHero) throws Exception;
}
