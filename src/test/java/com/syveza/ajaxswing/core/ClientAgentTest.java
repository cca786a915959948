/*
 * Drives a small Swing application through the in-process router as a browser would, then checks
 * the effect on its components. App is the application the router starts; it publishes its
 * components in static fields so tests can reach them. Session opens it, scrapes the window id and
 * CSRF token from the first page and posts v4 action strings. One Session is shared by most tests,
 * so tests read a counter before acting and compare it afterwards. Notice is a second application,
 * used for a modal dialog that closes by itself.
 */
package com.syveza.ajaxswing.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.syveza.ajaxswing.RouterServer;

/**
 * The in-process client agent, through the router: it runs the application and feeds it the
 * browser's v4 actions.
 */
public class ClientAgentTest {

	/** The application of these tests (and of AjaxSwingToolkitTest's); its last run's parts. */
	public static class App {
		/**
		 * Set again on every run of main. They are volatile because the thread running main writes
		 * them and the test threads read them.
		 */
		public static volatile String[] args;
		public static volatile ClientAgent agent;
		public static volatile JFrame frame;
		public static volatile JButton press, ask, exit;
		public static volatile JTextField field;
		public static volatile JLabel drag;
		public static volatile DragSourceDropEvent dropEnd;
		/**
		 * Incremented by listeners on the event thread and read by tests once the response has
		 * come back.
		 */
		public static volatile int clicks, answers;
		/**
		 * later lets a test release the worker started by Ask. busy is released by the worker's
		 * event once that event runs, so a test knows the event is under way.
		 */
		public static final Semaphore later = new Semaphore(0), busy = new Semaphore(0);

		public static void main(String[] a) {
			args = a;
			// Read inside main, where getCurrentInstance finds the agent that is running this
			// application.
			agent = ClientAgent.getCurrentInstance();
			frame = new JFrame("Agent test");
			frame.getContentPane().setLayout(new FlowLayout());
			press = new JButton("Press");
			// Each press through the router adds one, which clickFiresTheButtonsActionListener
			// checks against the value read before.
			press.addActionListener(e -> clicks++);
			ask = new JButton("Ask");
			// a worker asks later, in an event that is still busy when the next render starts
			ask.addActionListener(e -> new Thread(() -> {
				later.acquireUninterruptibly();
				SwingUtilities.invokeLater(() -> {
					busy.release();
					try {
						// The 500 ms sleep keeps the event busy after busy is released, so the
						// test's update arrives while it still runs.
						Thread.sleep(500);
					} catch (InterruptedException x) {
					}
					// The modal dialog blocks here, so answers goes up only once the dialog has
					// been closed.
					JOptionPane.showMessageDialog((Component) e.getSource(), "Question");
					answers++;
				});
			}).start());
			exit = new JButton("Exit");
			// This ends only this agent; exitEndsTheAgentButNotTheRouter checks that the router
			// and the other sessions go on.
			exit.addActionListener(e -> System.exit(0));
			field = new JTextField(10);
			frame.getContentPane().add(press);
			frame.getContentPane().add(field);
			frame.getContentPane().add(new JList<String>(new String[] { "one", "two" }));
			frame.getContentPane().add(new JLabel("Label"));
			// a drag source with no drop target anywhere
			drag = new JLabel("Drag me");
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(drag, DnDConstants.ACTION_COPY,
					g -> g.startDrag(null, new StringSelection("dragged"), new DragSourceAdapter() {
						public void dragDropEnd(DragSourceDropEvent e) {
							dropEnd = e;
						}
					}));
			frame.getContentPane().add(drag);
			frame.getContentPane().add(ask);
			frame.getContentPane().add(exit);
			frame.setSize(400, 200);
			frame.setVisible(true);
			field.requestFocusInWindow();
		}
	}

	/** A browser with the application open: its first page, the window's id, the app's parts. */
	public static class Session extends RouterServer.Browser {
		/**
		 * The first page as the router answered it; tests search its HTML for element ids.
		 */
		public final HttpResponse<String> page;
		public final String windowId, token;
		public final ClientAgent agent;
		public final JFrame frame;
		public final JButton press, ask, exit;
		public final JTextField field;

		public Session() throws Exception {
			// The app parameters reach main as its arguments, one and two.
			RouterServer.addApp("agenttest", App.class, "agent.appParams=one two");
			page = open("agenttest");
			// Both values are taken from the first page's HTML with regular expressions, so a
			// change to the markup of the window element or of the hidden token input breaks them.
			windowId = RouterServer.find(page.body(), "class=\"ajaxswingv4\" id=\"([^\"]+)\"");
			token = RouterServer.find(page.body(), "name=\"__csrfToken\" value=\"([^\"]+)\"");
			// These read the App fields of the run that open just started, provided its main has
			// set them before the page came back.
			agent = App.agent;
			frame = App.frame;
			press = App.press;
			ask = App.ask;
			exit = App.exit;
			field = App.field;
		}

		/** Posts a v4 action as ajaxswing.js does. */
		public HttpResponse<String> v4(String action) throws Exception {
			// Names and values alternate; keepSessionAlive and __FastSubmit go out as true with
			// every action.
			return post("/apps/agenttest", "__Action", "v4", "__FastSubmit", "true", "actionString", action,
					"windowId", windowId, "__csrfToken", token, "keepSessionAlive", "true");
		}

		/** Clicks the middle of a component of the frame. */
		public HttpResponse<String> click(Component c) throws Exception {
			// The frame's own window id from the first page is used.
			return click(windowId, c);
		}

		/** Clicks the middle of a component of the window of that id. */
		public HttpResponse<String> click(String window, Component c) throws Exception {
			// The point is in the window's coordinates, not the component's: an 80x26 button at
			// 10,5 in its window gives 50_18.
			Point p = SwingUtilities.convertPoint(c, c.getWidth() / 2, c.getHeight() / 2, SwingUtilities.getWindowAncestor(c));
			return v4("/click/" + window + "/" + p.x + "_" + p.y + "/");
		}
	}

	/**
	 * Opened once for the class, so App's counters and the field's text carry over from test to
	 * test.
	 */
	private static Session session;

	@BeforeClass
	public static void open() throws Exception {
		session = new Session();
	}

	@Test
	public void initializationRunsTheApplicationWithItsParameters() throws Exception {
		assertEquals(200, session.page.statusCode());
		assertTrue(session.page.body(), session.page.body().contains("Agent&nbsp;test"));
		assertArrayEquals(new String[] { "one", "two" }, App.args);
	}

	@Test
	public void clickFiresTheButtonsActionListener() throws Exception {
		// Read first, because earlier tests may already have clicked.
		int clicks = App.clicks;
		HttpResponse<String> answer = session.click(session.press);
		// The body is the failure message, so a failed status shows what the router answered.
		assertEquals(answer.body(), 200, answer.statusCode());
		assertEquals(clicks + 1, App.clicks);
	}

	@Test
	public void keysAndTypedTextGoToTheFocusedField() throws Exception {
		// The click gives the field the focus, so the keydowns on global reach it.
		session.click(session.field);
		// Each action ends with a key code and, after the last underscore, its character. Code 37,
		// the left arrow, has none, so the caret moves back before x is typed and the text becomes
		// hxi.
		session.v4("/keydown/global/_72_1_h");
		session.v4("/keydown/global/_73_1_i");
		session.v4("/keydown/global/_37_1");
		session.v4("/keydown/global/_88_1_x");
		assertEquals("hxi", session.field.getText());
		// The field's id is taken from the first page; /type/ sets the whole text of that field.
		String fieldId = RouterServer.find(session.page.body(), "class=\"JTextField JTextComponent\" id=\"([^\"]+)\"");
		session.v4("/type/" + fieldId + "/hello world");
		assertEquals("hello world", session.field.getText());
	}

	/** The render starts while the event that opens the dialog runs (as Notepad's File > Open). */
	@Test
	public void aModalDialogShownWhileARenderStartsIsRenderedAndHoldsItsCaller() throws Exception {
		int answers = App.answers;
		// The click starts the worker. Releasing later lets it post its event, and acquiring busy
		// waits until that event is running, so the update below starts while it sleeps.
		session.click(session.ask);
		App.later.release();
		App.busy.acquire();
		HttpResponse<String> answer = session.v4("/update/global/");
		// The update's answer must already contain the dialog's message.
		assertTrue(answer.body(), answer.body().contains("Question"));
		// The dialog is showing but not yet closed, so answers is unchanged.
		assertEquals(answers, App.answers);
		JButton ok = null;
		// The OK button is taken from whichever owned window is showing; the click goes to the
		// dialog's window id, read from activeWindowId in the update's answer.
		for (Window w : session.frame.getOwnedWindows())
			ok = w.isShowing() ? button((JDialog) w, "OK") : ok;
		session.click(RouterServer.find(answer.body(), "\"activeWindowId\":\"([^\"]+)\""), ok);
		assertEquals(answers + 1, App.answers);
	}

	/**
	 * Depth-first search for a button with exactly that text; it returns null when there is none.
	 */
	private static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			JButton b = child instanceof JButton && text.equals(((JButton) child).getText()) ? (JButton) child
					: child instanceof Container ? button((Container) child, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** ResourcesManager copies a resource of the agent's class path to a file once. */
	@Test
	public void registeringAResourceWhoseFileExistsLeavesNoFileOpen() throws Exception {
		// createTempDirectory gives a path without a trailing slash, so one is added. name is this
		// test's own class file, which is on the class path.
		String folder = Files.createTempDirectory("resources") + "/", name = "com/syveza/ajaxswing/core/ClientAgentTest.class";
		// The session's agent is bound to this thread for the calls below and unbound in finally.
		ClientAgentManager.setMyAgent(Thread.currentThread(), session.agent);
		try {
			ResourcesManager.registerResource("agenttest", name, folder);
			// Counts this process's open file descriptors through /proc, which exists on Linux; a
			// hundred more registrations of a file that already exists must add fewer than 10.
			int open = new File("/proc/self/fd").list().length;
			for (int i = 0; i < 100; i++)
				ResourcesManager.registerResource("agenttest", name, folder);
			assertTrue(new File("/proc/self/fd").list().length - open < 10);
		} finally {
			ClientAgentManager.clearMyAgent(Thread.currentThread());
		}
	}

	@Test
	public void exitEndsTheAgentButNotTheRouter() throws Exception {
		Session other = new Session();
		// The group is taken before the exit click, so it can still be watched after the agent
		// ends.
		ThreadGroup group = other.agent.getAjaxSwingThreadGroup();
		HttpResponse<String> answer = other.click(other.exit);
		// The answer to the exit click sends the browser to exit.jsp.
		assertTrue(answer.body(), answer.body().contains("exit.jsp"));
		// Waits at most 100 x 100 ms, 10 s, for every thread of the ended agent's group to finish.
		for (int i = 0; i < 100 && group.activeCount() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, group.activeCount());
		int clicks = App.clicks;
		// The shared session still gets its click and a new session still opens, so only the other
		// agent ended.
		session.click(session.press);
		assertEquals(clicks + 1, App.clicks);
		assertEquals(200, new Session().page.statusCode());
	}

	/** A drag dropped where no drop target is ends at its source as a failed drop. */
	@Test
	public void aDragOntoNoDropTargetEndsAsAFailedDrop() throws Exception {
		App.dropEnd = null;
		// The drag starts 5 px inside the label's left edge at half its height, in frame
		// coordinates, and ends 30 px to the right on the same line.
		Point p = SwingUtilities.convertPoint(App.drag, 5, App.drag.getHeight() / 2, session.frame);
		session.v4("/dragXY/" + session.windowId + "/" + p.x + "_" + p.y + "_" + (p.x + 30) + "_" + p.y + "/");
		// dragDropEnd arrives on its own, so the test polls for up to 50 x 100 ms, 5 s.
		for (int i = 0; i < 50 && App.dropEnd == null; i++)
			Thread.sleep(100);
		assertFalse(App.dropEnd.getDropSuccess());
	}

	/** A thread of a group of the application's own class finds the agent whose group it made. */
	@Test
	public void aThreadFindsTheAgentOfAGroupBelowItsOwn() throws Exception {
		// An array, so the lambda can hand its result back; join makes it visible to this thread.
		ClientAgent[] found = new ClientAgent[1];
		Thread thread = new Thread(new ThreadGroup("application") {
		}, () -> {
			// The AjaxSwingThreadGroup is made from inside the application's group, so it sits
			// below it.
			new AjaxSwingThreadGroup(session.agent);
			found[0] = ClientAgent.getCurrentInstance();
		});
		thread.start();
		thread.join();
		assertSame(session.agent, found[0]);
	}

	/** A field whose keys take a while; Enter shows a modal notice that closes by itself. */
	public static class Notice {
		/**
		 * Written by main and read by the test thread.
		 */
		static volatile JTextField field;
		static volatile JDialog notice;

		public static void main(String[] args) {
			JFrame frame = new JFrame("Notice");
			field = new JTextField(10);
			field.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Every key press keeps the event thread busy for 300 ms, so a key's events
					// are still being handled when the request for that key is answered.
					pause();
				}
			});
			// Enter fires the field's action. setVisible(true) on the modal dialog blocks this
			// event until the worker hides it 300 ms later.
			field.addActionListener(e -> {
				notice = new JDialog(frame, "Saved", true);
				notice.add(new JLabel("Saved"));
				notice.setSize(100, 80);
				new Thread(() -> {
					pause();
					SwingUtilities.invokeLater(() -> notice.setVisible(false));
				}).start();
				notice.setVisible(true);
			});
			frame.add(field);
			frame.setSize(300, 100);
			frame.setVisible(true);
			field.requestFocusInWindow();
		}

		/**
		 * Interruptions are ignored; the pause just ends early.
		 */
		static void pause() {
			try {
				Thread.sleep(300);
			} catch (InterruptedException x) {
			}
		}
	}

	/** Once the notice is gone, the answer to a key waits for the key's events: it shows the typed text. */
	@Test
	public void aKeyAfterAModalDialogClosedIsAnsweredWithItsText() throws Exception {
		// A separate application and browser, so the shared agenttest session is left alone.
		RouterServer.addApp("notice", Notice.class, "");
		RouterServer.Browser browser = new RouterServer.Browser();
		String page = browser.open("notice").body();
		// Index 5 holds the action string, which is swapped later for the second key; these
		// requests send no keepSessionAlive.
		String[] fields = { "__Action", "v4", "__FastSubmit", "true", "actionString", "/keydown/global/_13_1", "windowId",
				RouterServer.find(page, "class=\"ajaxswingv4\" id=\"([^\"]+)\""), "__csrfToken",
				RouterServer.find(page, "name=\"__csrfToken\" value=\"([^\"]+)\"") };
		// Enter, key code 13, opens the notice, and this first answer must already render it.
		assertTrue(browser.post("/apps/notice", fields).body().contains("Saved"));
		// Waits up to 5 s for the notice to close, then 200 ms more before the next key.
		for (int i = 0; i < 50 && Notice.notice.isShowing(); i++)
			Thread.sleep(100);
		Thread.sleep(200);
		fields[5] = "/keydown/global/_88_1_x";
		String answer = browser.post("/apps/notice", fields).body();
		// The answer must pass the field's component name and the typed x, in the form 'name',
		// 'x').
		assertTrue(answer, answer.contains("'" + NameUtils.getComponentName(Notice.field) + "', 'x')"));
	}
}
