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
	// set by the router from conf/i18n/ajaxswing_messages*.properties
	String title = attribute(request, "message.session_closed.title");
	if (title == null)
		title = "Application closed";
	String text = attribute(request, "message.session_closed.text");
	if (text == null)
		text = "The application has been closed.";
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= escape(title) %></title>
</head>
<body>
<h1><%= escape(title) %></h1>
<p><%= escape(text) %></p>
<p><a href="<%= escape(applicationURL(request)) %>">Start the application again</a></p>
</body>
</html>
