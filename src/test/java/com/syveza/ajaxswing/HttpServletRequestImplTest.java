package com.syveza.ajaxswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The serializable copy of a request that agents in another JVM get (router.httpRequestDataLevel). */
public class HttpServletRequestImplTest {

	/** A request with the parameter a=1 and the header Accept: text/html. */
	static HttpServletRequest request() {
		Map<String, String[]> params = Map.of("a", new String[] { "1" });
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameterMap": return params;
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getHeaderNames": return Collections.enumeration(List.of("Accept"));
					case "getHeaders": return Collections.enumeration(List.of("text/html"));
					case "getHeader": return "text/html";
					case "getDateHeader": throw new IllegalArgumentException();
					case "getIntHeader": throw new NumberFormatException();
					case "getAttributeNames": case "getLocales": return Collections.emptyEnumeration();
					default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == long.class ? 0L
							: method.getReturnType() == boolean.class ? false : null;
					}
				});
	}

	@Test
	public void infoLevelAnswersLookupsAsARequestWithoutThem() {
		HttpServletRequestImpl info = new HttpServletRequestImpl(request(), "info");
		assertNull(info.getAttribute("x"));
		assertNull(info.getHeaders("Accept"));
		assertEquals(-1, info.getDateHeader("Accept"));
		assertEquals(-1, info.getIntHeader("Accept"));
	}

	@Test
	public void debugLevelCopiesTheRequest() {
		HttpServletRequestImpl debug = new HttpServletRequestImpl(request(), "debug");
		assertEquals("1", debug.getParameter("a"));
		assertEquals("text/html", debug.getHeader("Accept"));
		assertEquals(-1, debug.getDateHeader("If-Modified-Since"));
		assertEquals(-1, debug.getIntHeader("Content-Length"));
		// each call enumerates from the start
		for (int i = 0; i < 2; i++) {
			Enumeration<?> names = debug.getParameterNames();
			assertTrue(names.hasMoreElements());
			assertEquals("a", names.nextElement());
		}
	}
}
