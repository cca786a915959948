package com.syveza.ajaxswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The standard edition's limits: 5 concurrent sessions of an application, 3 applications. */
public class LimitsTest {

	public static class App {
		public static void main(String[] args) {
			JFrame frame = new JFrame("Limits test");
			frame.setSize(200, 100);
			frame.setVisible(true);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		RouterServer.defaultProperties = "agent.productionMode=false\nrouter.preloadAppSleepTime=0";
		for (String app : new String[] { "limits", "limits2", "limits3", "limits4" })
			RouterServer.addApp(app, App.class, "");
	}

	/** The error page the refused request is sent to, as the browser sees it. */
	static String errorPage(RouterServer.Browser browser, HttpResponse<String> refused) throws Exception {
		String location = refused.headers().firstValue("Location").orElse("");
		assertTrue(location, location.contains("/Light_docs/error.jsp"));
		return browser.client.send(HttpRequest.newBuilder(URI.create(location)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void aSixthSessionAndAFourthApplicationAreRefused() throws Exception {
		for (int i = 0; i < 5; i++)
			assertEquals(200, new RouterServer.Browser().open("limits").statusCode());
		RouterServer.Browser sixth = new RouterServer.Browser();
		String page = errorPage(sixth, sixth.open("limits"));
		assertTrue(page, page.contains("The maximum allowed number of concurrent clients has been reached"));

		RouterServer.Browser browser = new RouterServer.Browser();
		assertEquals(200, browser.get("/apps/limits2").statusCode());
		assertEquals(200, browser.get("/apps/limits3").statusCode());
		page = errorPage(browser, browser.get("/apps/limits4"));
		assertTrue(page, page.contains("The maximum allowed number of applications has been reached"));
	}
}
