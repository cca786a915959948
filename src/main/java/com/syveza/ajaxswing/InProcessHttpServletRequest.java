/*
 * Subclass that builds the same request snapshot as HttpServletRequestImpl, passing the request
 * and the data level unchanged.
 */
package com.syveza.ajaxswing;

import javax.servlet.http.HttpServletRequest;

public class InProcessHttpServletRequest extends HttpServletRequestImpl {
    
    public InProcessHttpServletRequest(HttpServletRequest request, String requestDataLevel) {
        super(request, requestDataLevel);
    }
}
