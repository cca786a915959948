/*
 * Drives the life of the app's sessions, running App under two names: "expiry" with a short
 * session timeout and "sessions". Every session listener event goes into one shared list. The
 * tests check that pings keep a session until they stop, that the exit button or the frame's close
 * button sends the browser to exit.jsp and ends the session, that a throwing main redirects to
 * error.jsp with its message, and that a begun operation holds the init answer until it ends. The
 * App's static fields let tests read the client id and find the components to click.
 */
package com.syveza.ajaxswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.syveza.ajaxswing.core.ClientAgentRemote;

/** Session end (expiry, keep-alive, the session listener), the exit and error pages, long operations. */
public class SessionsTest {

	/** Exits on its button and, as its frame uses EXIT_ON_CLOSE, on the frame's close button; with the argument "fail" its main throws, with "operation" it runs a 2 s operation. */
	public static class App {
		/**
		 * Written in main on the agent's side and read by the test thread; each start of App
		 * replaces them, so they hold the session started last.
		 */
		static volatile boolean running;
		static volatile int clientId;
		static volatile JFrame frame;
		static volatile JButton exit;

		public static void main(String[] args) {
			running = AjaxSwingManager.isAjaxSwingRunning();
			clientId = AjaxSwingManager.getClientId();
			// appParams=fail in the init post arrives here as args, and main throws before any
			// frame exists.
			if (args.length > 0 && args[0].equals("fail"))
				throw new IllegalStateException("The test application failed");
			frame = new JFrame("Sessions test");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			JLabel label = new JLabel("Operation running");
			exit = new JButton("Exit");
			// clickExits expects the answer to this click to redirect to exit.jsp and the listener
			// to report afterDestroy.
			exit.addActionListener(e -> System.exit(0));
			frame.getContentPane().add(label, "North");
			frame.getContentPane().add(exit, "South");
			frame.setSize(200, 100);
			frame.setVisible(true);
			if (args.length > 0 && args[0].equals("operation")) {
				// The operation begins before main returns, so the init answer waits until the
				// thread ends it about 2 s later.
				AjaxSwingManager.beginOperation();
				new Thread(() -> {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException x) {
					}
					// Set before endOperation, so the answer released by it already shows
					// "Operation done".
					label.setText("Operation done");
					AjaxSwingManager.endOperation();
				}).start();
			}
		}
	}

	/**
	 * The listener adds from server threads while the test thread reads, hence a copy-on-write
	 * list; it keeps the events of every test in this class.
	 */
	static final List<String> events = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		RouterServer.defaultProperties = "router.preloadAppSleepTime=0";
		RouterServer.addApp("expiry", App.class, "router.sessionTimeout=3");
		RouterServer.addApp("sessions", App.class, "agent.productionMode=false");
		// Registered once for the JVM; the ids in the events are matched against App.clientId,
		// which main reads with getClientId.
		AjaxSwingManager.setAjaxSwingSessionListener(new AjaxSwingSessionListener() {
			public void beforeCreate() {
				events.add("beforeCreate");
			}

			public void afterCreate(int id, ClientAgentRemote agent) {
				events.add("afterCreate " + id);
			}

			public void beforeDestroy(int id, ClientAgentRemote agent) {
				events.add("beforeDestroy " + id);
			}

			public void afterDestroy(int id, ClientAgentRemote agent) {
				events.add("afterDestroy " + id);
			}
		});
	}

	/**
	 * A fast-submit ping carrying the token that open saved in the browser.
	 */
	static HttpResponse<String> ping(RouterServer.Browser browser, String app, boolean keepAlive) throws Exception {
		return browser.post("/apps/" + app, "__Action", "ping", "__FastSubmit", "true", "__csrfToken", browser.csrfToken,
				"keepSessionAlive", String.valueOf(keepAlive));
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s in all, then fails and shows the events seen so
	 * far.
	 */
	static void waitFor(String event) throws Exception {
		for (int i = 0; i < 100 && !events.contains(event); i++)
			Thread.sleep(100);
		assertTrue(events.toString(), events.contains(event));
	}

	@Test
	public void pingsKeepTheSessionAndItsEndShutsTheAgentDown() throws Exception {
		RouterServer.Browser browser = new RouterServer.Browser();
		assertEquals(200, browser.open("expiry").statusCode());
		String id = String.valueOf(App.clientId);
		assertTrue(events.toString(), events.contains("afterCreate " + id) && events.contains("beforeCreate"));
		// Eight pings 500 ms apart, about 4 s in all; each answer must carry a null redirectURL.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(500);
			String answer = ping(browser, "expiry", true).body();
			assertTrue(answer, answer.contains("\"redirectURL\":null"));
		}
		// No destroy may happen while pinging; once the pings stop, beforeDestroy must come before
		// afterDestroy within waitFor's limit.
		assertFalse(events.toString(), events.contains("beforeDestroy " + id));
		waitFor("afterDestroy " + id);
		assertTrue(events.toString(), events.indexOf("beforeDestroy " + id) < events.indexOf("afterDestroy " + id));
		// A ping to the ended session is answered with the exit page.
		assertTrue(ping(browser, "expiry", true).body().contains("/Light_docs/exit.jsp"));
	}

	/** Clicks the component of the page's frame, as the page's script does; the answer must send the browser to the exit page. */
	static void clickExits(RouterServer.Browser browser, String page, Component target) throws Exception {
		// A point 5 px inside the target, in the frame's coordinates: a target at 10,40 gives
		// 15,45, sent as "15_45".
		Point p = SwingUtilities.convertPoint(target, 5, 5, App.frame);
		String answer = browser.post("/apps/sessions", "__Action", "v4", "__FastSubmit", "true", "__csrfToken", browser.csrfToken,
				"actionString", "/click/" + RouterServer.find(page, "class=\"ajaxswingv4\" id=\"([^\"]+)\"") + "/" + p.x + "_" + p.y + "/").body();
		// redirectURL is taken from the JSON text by regex; a null there leaves exitPage null and
		// fails the assert.
		String exitPage = RouterServer.find(answer, "\"redirectURL\":\"([^\"]+)\"");
		assertTrue(answer, exitPage != null && exitPage.contains("/Light_docs/exit.jsp"));
		waitFor("afterDestroy " + App.clientId);
		HttpResponse<String> exit = browser.client.send(java.net.http.HttpRequest.newBuilder(URI.create(exitPage)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(exit.body(), exit.body().contains("Application closed"));
		// Once the session has ended, a get of the app starts over with a new initializing page.
		assertTrue(browser.get("/apps/sessions").body().contains("AjaxSwingInitData"));
	}

	@Test
	public void exitSendsTheBrowserToTheExitPage() throws Exception {
		RouterServer.Browser browser = new RouterServer.Browser();
		String page = browser.open("sessions").body();
		assertTrue(App.running);
		clickExits(browser, page, App.exit);
	}

	@Test
	public void theCloseButtonOfAnExitOnCloseFrameSendsTheBrowserToTheExitPage() throws Exception {
		RouterServer.Browser browser = new RouterServer.Browser();
		String page = browser.open("sessions").body();
		assertTrue(page, page.contains(">Sessions&nbsp;test<"));
		// The close button is reached through the Metal look and feel's title pane in the layered
		// pane; get() throws if no component of that class is there.
		Container titlePane = (Container) Stream.of(App.frame.getLayeredPane().getComponents())
				.filter(c -> c.getClass().getSimpleName().equals("MetalTitlePane")).findFirst().get();
		clickExits(browser, page, Stream.of(titlePane.getComponents())
				.filter(c -> "Close".equals(c.getAccessibleContext().getAccessibleName())).findFirst().get());
	}

	@Test
	public void anErrorSendsTheBrowserToTheErrorPageWithItsMessage() throws Exception {
		RouterServer.Browser browser = new RouterServer.Browser();
		// The token is read by hand instead of by open, so the init post can carry appParams.
		String token = RouterServer.find(browser.get("/apps/sessions").body(), "name=\"csrfToken\" value=\"([^\"]+)\"");
		HttpResponse<String> answer = browser.post("/apps/sessions", "AjaxSwingInitData", "1024,768", "csrfToken", token, "appParams", "fail");
		// Redirects are not followed, so the error page is read from the Location header.
		String errorPage = answer.headers().firstValue("Location").orElse("");
		assertTrue(errorPage, errorPage.contains("/Light_docs/error.jsp"));
		String page = browser.client.send(java.net.http.HttpRequest.newBuilder(URI.create(errorPage)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page, page.contains("The test application failed"));
	}

	@Test
	public void anOperationHoldsTheAnswerUntilItEnds() throws Exception {
		RouterServer.Browser browser = new RouterServer.Browser();
		String token = RouterServer.find(browser.get("/apps/sessions").body(), "name=\"csrfToken\" value=\"([^\"]+)\"");
		long start = System.currentTimeMillis();
		String page = browser.post("/apps/sessions", "AjaxSwingInitData", "1024,768", "csrfToken", token, "appParams", "operation").body();
		// The init answer arrives only after the operation's 2 s sleep and endOperation.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertTrue(page, page.contains("Operation&nbsp;done"));
		assertTrue(events.toString(), events.contains("afterCreate " + App.clientId));
	}
}
