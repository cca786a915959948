/*
 * Checks the hooks around each request to the router's web app. A router filter set in the default
 * properties marks the response headers, and an agent filter set in the app's properties counts
 * calls and appends a marker to the rendered HTML. The tests also check three more things: that a
 * calibrate post returns the calibration div and that FontCalibrationData reaches the agent, that
 * a German messages file written into conf/i18n is picked by the locale parameter, and that /plain
 * serves a JSP as text while WEB-INF stays hidden. All tests share the one server of RouterServer
 * and the static fields set by App and the filters.
 */
package com.syveza.ajaxswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.net.http.HttpResponse;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

import com.syveza.ajaxswing.core.AgentRequestFilter;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ClientAgentRemote;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.core.HttpResponseData;
import com.syveza.ajaxswing.servlet.AppDesc;

/** The request filters, font calibration, the locale parameter and PlainJSPServlet. */
public class RequestsTest {

	/**
	 * Keeps the agent of its session from main, so a test can read what posted calibration data
	 * set there; each start of App replaces it, so it holds the session started last.
	 */
	public static class App {
		static volatile ClientAgent agent;

		public static void main(String[] args) {
			agent = ClientAgent.getCurrentInstance();
			JFrame frame = new JFrame("Requests test");
			frame.setSize(200, 100);
			frame.setVisible(true);
		}
	}

	/** router.requestFilterClass: marks each of its calls in a header. */
	public static class RouterFilter implements RouterRequestFilter {
		/**
		 * Each of the three hooks sets its own header on the servlet response, which
		 * bothFiltersAreCalled reads from the page's answer.
		 */
		public boolean preProcessRequest(HttpServletRequest request, HttpServletResponse response) {
			response.setHeader("X-Pre", "called");
			return true;
		}

		public boolean postProcessRequest(HttpServletRequest request, HttpServletResponse response, AppDesc ad,
				ClientAgentRemote cli, HttpRequestData requestData) {
			response.setHeader("X-Post", "called");
			return true;
		}

		public boolean processResponse(HttpServletRequest request, HttpServletResponse response, AppDesc ad,
				ClientAgentRemote cli, HttpRequestData requestData, HttpResponseData responseData) {
			response.setHeader("X-Response", "called");
			return true;
		}
	}

	/** agent.requestFilterClass: counts the requests, marks the rendered page. */
	public static class AgentFilter implements AgentRequestFilter {
		/**
		 * Static, so the counts add up over every session and request of this app in the JVM.
		 */
		static volatile int pre, post;

		public HttpResponseData preProcessRequest(ClientAgent agent) {
			pre++;
			return null;
		}

		public void postProcessRequest(ClientAgent agent, HttpResponseData responseData) {
			post++;
		}

		public void preRenderWindows(ClientAgent agent, List windows) {
		}

		/**
		 * The marker goes after the whole rendered HTML, where bothFiltersAreCalled looks for it
		 * in the page body.
		 */
		public String postRenderWindows(ClientAgent agent, List windows, String html) {
			return html + "<!-- agent filter -->";
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// This takes effect only if it is set before the server first starts in this JVM, since
		// RouterServer.start returns at once once home is set.
		RouterServer.defaultProperties = "router.requestFilterClass=" + RouterFilter.class.getName()
				+ "\nrouter.preloadAppSleepTime=0";
		// addApp starts the server if needed, then writes conf/requests.properties naming App as
		// start class and AgentFilter as agent filter.
		RouterServer.addApp("requests", App.class, "agent.requestFilterClass=" + AgentFilter.class.getName());
		// Written after addApp, which makes sure the home folder exists; the quoted value is
		// checked, escaped, in theLocaleParameterPicksItsMessages.
		Files.writeString(RouterServer.home.toPath().resolve("conf/i18n/ajaxswing_messages_de.properties"),
				"message.initializing.title=Die Anwendung startet\njavascript.ok=Sag \"ja\"\n");
	}

	@Test
	public void bothFiltersAreCalled() throws Exception {
		// open gets the initializing page and posts its init data, so the headers checked are
		// those of the answer to that post.
		HttpResponse<String> page = new RouterServer.Browser().open("requests");
		for (String header : new String[] { "X-Pre", "X-Post", "X-Response" })
			assertEquals(header, "called", page.headers().firstValue(header).orElse(null));
		assertTrue(page.body(), page.body().contains("<!-- agent filter -->"));
		assertTrue(AgentFilter.pre > 0 && AgentFilter.post == AgentFilter.pre);
	}

	@Test
	public void calibrationPageAndItsDataReachTheAgent() throws Exception {
		RouterServer.Browser browser = new RouterServer.Browser();
		browser.open("requests");
		String page = browser.post("/apps/requests", "calibrate", "true").body();
		assertTrue(page, page.startsWith("<div id=\"fontCalibrationDiv\">") && page.contains("JLabel standard")
				&& page.contains("JLabel capital"));
		// One entry of font, size and ratio: the post is taken with status 200, and the agent then
		// gives 1.25 for Arial at size 12.
		assertEquals(200, browser.post("/apps/requests", "FontCalibrationData", "Arial,12,1.25;::").statusCode());
		assertEquals(1.25, App.agent.getFontCalibrationData("Arial", 12, false), 0);
		// The same entry without its ratio is answered with 400.
		assertEquals(400, browser.post("/apps/requests", "FontCalibrationData", "Arial,12;::").statusCode());
	}

	@Test
	public void calibrationSkipsTheCommentLinesOfItsFile() throws Exception {
		// The file stays in the shared home for every later test in this JVM.
		Files.writeString(RouterServer.home.toPath().resolve("conf/fontsForCalibration.properties"), "! one font a line\nArial,12\n");
		RouterServer.Browser browser = new RouterServer.Browser();
		browser.open("requests");
		String page = browser.post("/apps/requests", "calibrate", "true").body();
		assertTrue(page, page.contains("JLabel standard"));
	}

	@Test
	public void theLocaleParameterPicksItsMessages() throws Exception {
		// With no session yet, the locale=de get returns the initializing page, whose title comes
		// from the German file.
		String page = new RouterServer.Browser().get("/apps/requests?locale=de").body();
		assertTrue(page, page.contains("<title>Die Anwendung startet</title>"));
		// the page's script gets them as string literals
		RouterServer.Browser browser = new RouterServer.Browser();
		// The locale goes with the init in open, and a later get in the same session returns the
		// page with its script.
		browser.open("requests?locale=de");
		page = browser.get("/apps/requests").body();
		// As page text this reads messageBundle["javascript.ok"]="Sag \"ja\""; so the quotes
		// inside the value come escaped with a backslash.
		assertTrue(page, page.contains("messageBundle[\"javascript.ok\"]=\"Sag \\\"ja\\\"\";"));
	}

	@Test
	public void plainJspServletSendsAJspAsText() throws Exception {
		HttpResponse<String> jsp = new RouterServer.Browser().get("/plain/Light_docs/exit.jsp");
		assertEquals(200, jsp.statusCode());
		assertTrue(jsp.headers().firstValue("Content-Type").orElse(""), jsp.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		// The JSP comes back as its source, starting with its page directive, not run.
		assertTrue(jsp.body(), jsp.body().startsWith("<%@ page"));
		assertEquals(404, new RouterServer.Browser().get("/plain/WEB-INF/web.xml").statusCode());
	}
}
