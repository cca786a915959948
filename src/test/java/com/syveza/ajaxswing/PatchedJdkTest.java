package com.syveza.ajaxswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.BeforeClass;
import org.junit.Test;

import com.syveza.ajaxswing.core.NameUtils;

public class PatchedJdkTest {

	public static class Form {
		static JButton button;
		static JTextField field;
		static JTable table;

		public static void main(String[] args) {
			JFrame frame = new JFrame("Form");
			JPanel panel = new JPanel();
			panel.add(button = new JButton("OK"));
			panel.add(field = new JTextField(10));
			panel.add(new JScrollPane(table = new JTable(new Object[][] { { "a", "b" } }, new Object[] { "A", "B" })));
			frame.add(panel);
			frame.setSize(600, 400);
			frame.setVisible(true);
		}
	}

	/** Each session opens its menu, then focuses a field: the first session its second field, the others their first. */
	public static class Sessions {
		static final List<JTextField[]> fields = new ArrayList<JTextField[]>();
		static final List<JMenuItem> items = new ArrayList<JMenuItem>();

		public static void main(String[] args) {
			JFrame frame = new JFrame("Sessions");
			JMenuBar bar = new JMenuBar();
			JMenu menu = new JMenu("Menu");
			JMenuItem item = menu.add(new JMenuItem("Item"));
			bar.add(menu);
			frame.setJMenuBar(bar);
			JTextField[] two = { new JTextField(10), new JTextField(10) };
			JPanel panel = new JPanel();
			panel.add(two[0]);
			panel.add(two[1]);
			frame.add(panel);
			frame.setSize(400, 300);
			frame.setVisible(true);
			MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] { bar, menu, menu.getPopupMenu() });
			synchronized (fields) {
				two[fields.isEmpty() ? 1 : 0].requestFocusInWindow();
				fields.add(two);
				items.add(item);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		RouterServer.addApp("form", Form.class, "");
		RouterServer.addApp("focusmenu", Sessions.class, "");
	}

	/** The elements of a page: the button, the (empty) text field with its input and the table each get the id NameUtils gives. */
	@Test
	public void eachComponentIsAnElementOfItsOwn() throws Exception {
		String page = new RouterServer.Browser().open("form").body();
		for (Component c : new Component[] { Form.button, Form.field, Form.table }) {
			assertTrue(c + "\n" + page, Pattern.compile("<div [^>]*id=\"" + NameUtils.getComponentName(c) + "\"").matcher(page).find());
		}
		assertTrue(page, Pattern.compile("<input [^>]*id=\"" + NameUtils.getComponentName(Form.field) + "Input\"").matcher(page).find());
		// the table's cells, painted by one renderer component, are elements of their own too
		Set<String> ids = new HashSet<String>();
		for (Matcher m = Pattern.compile(" id=\"([^\"]+)\"").matcher(page); m.find();) {
			assertTrue(m.group(1) + " twice\n" + page, ids.add(m.group(1)));
		}
	}

	/** Session b opens its menu and focuses its field after a did: a keeps its own. */
	@Test
	public void eachSessionKeepsItsFocusAndMenu() throws Exception {
		RouterServer.Browser a = new RouterServer.Browser();
		RouterServer.Browser b = new RouterServer.Browser();
		a.open("focusmenu");
		b.open("focusmenu");
		assertEquals(NameUtils.getComponentName(Sessions.fields.get(0)[1]), focused(a));
		assertEquals(NameUtils.getComponentName(Sessions.fields.get(1)[0]), focused(b));
		assertTrue(a.get("/apps/focusmenu").body().contains(" id=\"" + NameUtils.getComponentName(Sessions.items.get(0)) + "\""));
		assertTrue(b.get("/apps/focusmenu").body().contains(" id=\"" + NameUtils.getComponentName(Sessions.items.get(1)) + "\""));
	}

	private static String focused(RouterServer.Browser browser) throws Exception {
		String json = browser.post("/apps/focusmenu", "__Action", "v4", "__FastSubmit", "true", "actionString", "/update/global/",
				"__csrfToken", browser.csrfToken, "__RequestId", "1").body();
		return RouterServer.find(json, "\"focusedComponentId\":\"([^\"]+)\"");
	}
}
