package com.syveza.ajaxswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The application's windows in the browser, through the router in Jetty: the first page, and v4
 * clicks answered with JSON updates.
 */
public class RenderTest {

	/**
	 * Three rows of about 90 px: a label, a button that changes it, a button that opens a message
	 * box; it asks for a help page in a new tab at once.
	 */
	public static class App {
		public static void main(String[] args) {
			AjaxSwingManager.openInNewTab("help.html");
			JFrame frame = new JFrame("Render test");
			JLabel label = new JLabel("Waiting");
			JButton press = new JButton("Press");
			press.addActionListener(e -> label.setText("Pressed"));
			JButton ask = new JButton("Ask");
			ask.addActionListener(e -> JOptionPane.showMessageDialog(frame, "Asked"));
			frame.getContentPane().setLayout(new GridLayout(3, 1));
			frame.add(label);
			frame.add(press);
			frame.add(ask);
			frame.setSize(300, 300);
			frame.setVisible(true);
		}
	}

	/** A field and a button "Greet" that greets by the field's text in a message box. */
	public static class Greeter {
		static volatile JTextField field;

		public static void main(String[] args) {
			JFrame frame = new JFrame("Greeter");
			field = new JTextField(10);
			JButton greet = new JButton("Greet");
			greet.addActionListener(e -> JOptionPane.showMessageDialog(frame, "Hello, " + field.getText()));
			frame.getContentPane().setLayout(new FlowLayout());
			frame.add(field);
			frame.add(greet);
			frame.setSize(300, 120);
			frame.setVisible(true);
		}
	}

	/** An applet without main: a label that shows the parameter "who" and counts the clicks on its button. */
	public static class Counter extends JApplet {
		int clicks;

		public void init() {
			JLabel label = new JLabel("clicks 0 param=" + getParameter("who"));
			JButton count = new JButton("Count");
			count.addActionListener(e -> label.setText("clicks " + ++clicks));
			getContentPane().add(label, "North");
			getContentPane().add(count, "South");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// a window key of the frame, found by its title without the edition's suffix
		RouterServer.addApp("rendertest", App.class, "render_test.session.keepAlive=true");
		RouterServer.addApp("greeter", Greeter.class, "");
		RouterServer.addApp("applet", Counter.class, "applet.width=300\napplet.height=100\napplet.title=Counter\napplet.param.who=Ada");
	}

	/** A browser showing the application's first page. */
	static class Page {
		final RouterServer.Browser browser = new RouterServer.Browser();
		final String app;
		final String html;
		/** the window the script names: the one clicked last, or the answer's active window */
		String windowId;

		Page(String app) throws Exception {
			this.app = app;
			html = browser.open(app).body();
			windowId = windowId(html);
		}

		/** Clicks at x_y of a window, as the page's script does; the component states of the JSON answer. */
		JsonNode click(String windowId, String point) throws Exception {
			this.windowId = windowId;
			return send("/click/" + windowId + "/" + point + "/");
		}

		/** Posts an action with the actions stored before it, as the page's script does; the component states of the JSON answer. */
		JsonNode send(String action, String... stored) throws Exception {
			List<String> fields = new ArrayList<>(List.of("__Action", "v4", "__FastSubmit", "true", "actionString", action, "windowId", windowId,
					"__csrfToken", RouterServer.find(html, "name=\"__csrfToken\" value=\"([^\"]+)\""),
					"__RequestId", RouterServer.find(html, "ajaxSwingRequestId = \"(\\d+)\"")));
			for (String s : stored)
				fields.addAll(List.of("storedActions[]", s));
			JsonNode answer = new ObjectMapper().readTree(browser.post("/apps/" + app, fields.toArray(new String[0])).body());
			windowId = answer.path("activeWindowId").asText(windowId);
			return answer.get("actionableComponentStates");
		}
	}

	static String windowId(String html) {
		return RouterServer.find(html, "class=\"ajaxswingv4\" id=\"(\\w+)\"");
	}

	/** The first state of the answer with this action whose id is, or whose HTML holds, the text; or null. */
	static JsonNode state(JsonNode states, int action, String text) {
		for (JsonNode s : states)
			if (s.get("action").asInt() == action
					&& (s.get("componentId").asText().equals(text) || s.path("html").asText().contains(text)))
				return s;
		return null;
	}

	/** x_y in the window of a point on the element showing the text: the sum of its positioned divs' left and top. */
	static String pointOf(String html, String text) {
		Matcher tag = Pattern.compile("<(/?)div([^>]*)>").matcher(html);
		ArrayDeque<int[]> origins = new ArrayDeque<>();
		origins.push(new int[2]);
		while (tag.find()) {
			if (!tag.group(1).isEmpty()) {
				origins.pop();
				continue;
			}
			int[] o = origins.peek();
			String left = RouterServer.find(tag.group(2), "[;\"]left:(-?\\d+)px");
			String top = RouterServer.find(tag.group(2), "[;\"]top:(-?\\d+)px");
			int[] here = left == null || origins.size() == 1 ? o : new int[] { o[0] + Integer.parseInt(left), o[1] + Integer.parseInt(top) };
			if (html.startsWith(text + "</div>", tag.end()))
				return (here[0] + 5) + "_" + (here[1] + 5);
			origins.push(here);
		}
		return null;
	}

	@Test
	public void firstPageHoldsTheWindow() throws Exception {
		Page page = new Page("rendertest");
		assertTrue(page.html, page.html.contains("<title>Render test - Powered by AjaxSwing</title>"));
		assertTrue(page.html, page.html.contains(">Render&nbsp;test<") && page.html.contains(">Waiting<"));
		assertTrue(page.html, page.html.contains("ajaxSwingKeepSessionAlive = true"));
		assertTrue(page.html, page.html.contains("open(\"help.html\");"));
	}

	@Test
	public void clickOnAButtonUpdatesTheLabel() throws Exception {
		Page page = new Page("rendertest");
		JsonNode states = page.click(windowId(page.html), "150_150");
		assertNotNull(states.toString(), state(states, 3, ">Pressed<"));
	}

	@Test
	public void messageBoxComesAndGoes() throws Exception {
		Page page = new Page("rendertest");
		JsonNode box = state(page.click(windowId(page.html), "150_250"), 2, ">Asked<");
		assertNotNull(box);
		assertEquals("rootContainer", box.get("parentId").asText());
		String boxId = box.get("componentId").asText();
		// the box's icon, made from bytes, is written as an image of its own
		String icon = RouterServer.find(box.get("html").asText(), "url\\('[^']*(/temp/[^']+)'\\)");
		assertNotNull(icon);
		HttpResponse<byte[]> png = page.browser.client.send(HttpRequest.newBuilder(RouterServer.url(icon)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, png.statusCode());
		assertEquals("PNG", new String(png.body(), 1, 3, "ISO-8859-1"));
		JsonNode states = page.click(boxId, pointOf(box.get("html").asText(), "OK"));
		assertNotNull(states.toString(), state(states, 1, boxId));
	}

	@Test
	public void aWindowThatOpensTakesTheFocusAndTheWindowBelowGetsItBack() throws Exception {
		Page page = new Page("greeter");
		String field = RouterServer.find(page.html, "id=\"\\w+Input\" name=\"(\\w+)\"");
		Point p = SwingUtilities.convertPoint(Greeter.field, 5, 5, Greeter.field.getTopLevelAncestor());
		page.click(page.windowId, p.x + "_" + p.y);
		page.send("/keydown/" + field + "/_9_1", "/type/" + field + "/Kim");
		JsonNode box = state(page.send("/keydown/global/_32_1_%20"), 2, ">Hello,&nbsp;Kim<");
		assertNotNull(box);
		assertNotNull(state(page.send("/keydown/global/_13_1"), 1, box.get("componentId").asText()));
		assertNotNull(state(page.send("/keydown/global/_32_1_%20"), 2, ">Hello,&nbsp;Kim<"));
	}

	@Test
	public void anAppletShowsItsComponentsAndAnswersClicks() throws Exception {
		Page page = new Page("applet");
		assertTrue(page.html, page.html.contains(">clicks&nbsp;0&nbsp;param=Ada<") && page.html.contains(">Count<"));
		JsonNode states = page.click(page.windowId, pointOf(page.html, "Count"));
		assertNotNull(states.toString(), state(states, 3, ">clicks&nbsp;1<"));
	}
}
