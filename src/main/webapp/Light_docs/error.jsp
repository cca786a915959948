<%@ page contentType="text/html; charset=UTF-8" %><%!
	/** A request attribute, else a session attribute, as text; null if neither is set. */
	static String attribute(HttpServletRequest request, String name) {
		Object value = request.getAttribute(name);
		HttpSession session = request.getSession(false);
		if (value == null && session != null)
			value = session.getAttribute(name);
		return value == null ? null : value.toString();
	}

	static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/** apps/<appName> of this web application, else ajaxswing.submitURL (http or https only). */
	static String applicationURL(HttpServletRequest request) throws java.io.IOException {
		String appName = request.getParameter("appName");
		if (appName != null && appName.length() != 0)
			return request.getContextPath() + "/apps/" + java.net.URLEncoder.encode(appName, "UTF-8");
		String url = attribute(request, "ajaxswing.submitURL");
		if (url == null)
			url = request.getParameter("ajaxswing.submitURL");
		if (url != null && (url.startsWith("http://") || url.startsWith("https://")))
			return url;
		return request.getContextPath() + "/";
	}
%><%
	// set by the router; already HTML (escaped text, in development mode the stack trace)
	String message = attribute(request, "ajaxswing.errorMessage");
	if (message == null || message.length() == 0)
		message = "The request could not be processed.";
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Error</title>
</head>
<body>
<h1>Error</h1>
<div><%= message %></div>
<p><a href="<%= escape(applicationURL(request)) %>">Back to the application</a></p>
</body>
</html>
