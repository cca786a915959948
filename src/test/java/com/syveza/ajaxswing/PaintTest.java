package com.syveza.ajaxswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JWindow;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.syveza.ajaxswing.rendering.html.positioned.AjaxComponentState;
import com.syveza.ajaxswing.rendering.html.positioned.AjaxComponentStateComparator;
import com.syveza.ajaxswing.rendering.html.positioned.ComponentState;

/** What the application's painting gives in the page: a button's colour, lines, clips and images. */
public class PaintTest {

	/** A red button above a canvas; the button turns the canvas's volatile image from green to yellow. */
	public static class App {
		static volatile Color shade = Color.GREEN;

		public static void main(String[] args) {
			JFrame frame = new JFrame("Paint test");
			BufferedImage halves = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
			Graphics h = halves.getGraphics();
			h.setColor(Color.RED);
			h.fillRect(0, 0, 20, 20);
			h.setColor(Color.BLUE);
			h.fillRect(20, 0, 20, 20);
			JComponent canvas = new JComponent() {
				VolatileImage shown;

				protected void paintComponent(Graphics g) {
					g.setColor(Color.BLACK);
					// its left edge is left of the clip
					g.drawRect(-10, 5, 50, 20);
					// the left and the right half of one image
					g.drawImage(halves, 0, 100, 20, 120, 0, 0, 20, 20, null);
					g.drawImage(halves, 30, 100, 50, 120, 20, 0, 40, 20, null);
					if (shown == null)
						shown = getGraphicsConfiguration().createCompatibleVolatileImage(20, 20);
					Graphics v = shown.getGraphics();
					v.setColor(shade);
					v.fillRect(0, 0, 20, 20);
					g.drawImage(shown, 100, 100, null);
					// a clip set on a graphics without a parent clip, then moved
					Graphics unclipped = g.create();
					unclipped.setClip(null);
					Graphics moved = unclipped.create();
					moved.setClip(200, 0, 20, 20);
					moved.translate(10, 0);
					moved.fillRect(180, 0, 60, 60);
				}
			};
			JButton red = new JButton("Red");
			red.setBackground(Color.RED);
			red.addActionListener(e -> {
				shade = Color.YELLOW;
				canvas.repaint();
			});
			frame.add(red, BorderLayout.NORTH);
			frame.add(canvas, BorderLayout.CENTER);
			frame.setSize(300, 300);
			frame.setVisible(true);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		RouterServer.addApp("painttest", App.class, "");
	}

	@Test
	public void aButtonShowsTheColourItWasGiven() throws Exception {
		String button = RouterServer.find(new RenderTest.Page("painttest").html, "(<div class=\"JButton[^>]*>(?:(?!</div></div>).)*Red<)");
		assertNotNull(button);
		assertTrue(button, button.contains("background-color:#ff0000"));
		assertFalse(button, button.contains("button.gif"));
	}

	@Test
	public void linesAndFillsKeepToTheClip() throws Exception {
		String html = new RenderTest.Page("painttest").html;
		// the rectangle's right edge at 50 - 10, its top line from the clip's left edge to it
		assertTrue(html, html.contains("class=\"vl\" style=\"position:absolute;left:40px;top:30px;"));
		assertTrue(html, html.contains("top:25px;left:200px;height:20px;width:20px;background-color:#000000"));
	}

	@Test
	public void eachImageShowsItsOwnPixels() throws Exception {
		RenderTest.Page page = new RenderTest.Page("painttest");
		String left = RouterServer.find(page.html, "left:0px;top:125px;;width:20px;height:20px;\" src=\"([^\"]+)\"");
		String right = RouterServer.find(page.html, "left:30px;top:125px;;width:20px;height:20px;\" src=\"([^\"]+)\"");
		assertNotNull(page.html, left);
		assertNotEquals(left, right);
		// the volatile image, drawn again in another colour
		String volatileImage = "left:100px;top:125px;[^']*'([^']+)'";
		String green = RouterServer.find(page.html, volatileImage);
		JsonNode states = page.click(page.windowId, "150_34");
		String yellow = RouterServer.find(states.toString().replace("\\\"", "\""), volatileImage);
		assertNotNull(states.toString(), yellow);
		assertNotEquals(green, yellow);
	}

	/** The order of an update's states: deletions, then added windows, then the rest as they came. */
	@Test
	public void anAddedWindowComesFirstAfterTheDeletions() throws Exception {
		new RenderTest.Page("painttest");
		List<AjaxComponentState> states = new ArrayList<>(List.of(state(ComponentState.INSERT, "a label"),
				state(ComponentState.UPDATE, "a button"), state(ComponentState.INSERT, new JWindow()), state(ComponentState.DELETE, "a box")));
		Collections.sort(states, new AjaxComponentStateComparator());
		assertEquals(ComponentState.DELETE, states.get(0).getState().getAction());
		assertTrue(states.get(1).component instanceof JWindow);
	}

	static AjaxComponentState state(int action, Object component) {
		AjaxComponentState state = new AjaxComponentState("id", null, "");
		state.getState().setAction(action);
		state.component = component;
		return state;
	}
}
