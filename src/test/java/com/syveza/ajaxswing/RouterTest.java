/*
 * Checks the router's first steps for an app. It checks the initializing page with its form action
 * and csrfToken, a 403 for an init post without the session's token, the servlet context path the
 * agent sees, and a redirect to error.jsp for an init post whose URL has an action after the app
 * name.
 */
package com.syveza.ajaxswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

import com.syveza.ajaxswing.core.ClientAgent;

public class RouterTest {

	public static class App {
		/**
		 * Set in main from the agent's init data and read by theAgentKnowsTheContextPath.
		 */
		static volatile String contextPath;

		public static void main(String[] args) {
			contextPath = ClientAgent.getCurrentInstance().getInitData().servletContextPath;
			JFrame frame = new JFrame("Router test");
			frame.setSize(200, 100);
			frame.setVisible(true);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		RouterServer.addApp("routertest", App.class, "");
	}

	@Test
	public void answersTheInitializingPage() throws Exception {
		HttpResponse<String> page = new RouterServer.Browser().get("/apps/routertest");
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("action=\"" + RouterServer.url("/apps/routertest") + "\""));
		assertNotNull(RouterServer.find(page.body(), "name=\"csrfToken\" value=\"([^\"]+)\""));
	}

	@Test
	public void refusesAnInitializationWithoutItsToken() throws Exception {
		RouterServer.Browser browser = new RouterServer.Browser();
		browser.get("/apps/routertest");
		// This session has had the initializing page, but the post carries no token.
		assertEquals(403, browser.post("/apps/routertest", "AjaxSwingInitData", "1024,768").statusCode());
		// nor one from a session that never got the initializing page
		assertEquals(403, new RouterServer.Browser().post("/apps/routertest", "AjaxSwingInitData", "1024,768", "csrfToken", "x").statusCode());
	}

	@Test
	public void theAgentKnowsTheContextPath() throws Exception {
		new RouterServer.Browser().open("routertest");
		// RouterServer deploys the web app under the context path /ajaxswing.
		assertEquals("/ajaxswing", App.contextPath);
	}

	@Test
	public void refusesAnInitializationUrlWithAnAction() throws Exception {
		RouterServer.Browser browser = new RouterServer.Browser();
		String page = browser.get("/apps/routertest").body();
		String token = RouterServer.find(page, "name=\"csrfToken\" value=\"([^\"]+)\"");
		// The token is valid, but /refresh follows the app name; the 302 is seen as is, since
		// Browser never follows redirects.
		HttpResponse<String> answer = browser.post("/apps/routertest/refresh", "AjaxSwingInitData", "1024,768", "csrfToken", token);
		assertTrue(answer.statusCode() + " " + answer.headers().map(), answer.statusCode() == 302
				&& answer.headers().firstValue("Location").get().contains("error.jsp"));
	}
}
