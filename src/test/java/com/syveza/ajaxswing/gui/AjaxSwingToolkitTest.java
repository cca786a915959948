/*
 * Tests the project's AWT toolkit, graphics environment and peers inside the agent that runs
 * ClientAgentTest's application. Setup installs the graphics environment properties from the
 * default application's properties, then opens a ClientAgentTest.Session, whose frame, button and
 * field the tests use. Code that touches components runs through onAgentThread, which binds the
 * test thread to the session's agent and runs the code on the event thread with invokeAndWait.
 * Peers are fetched through the JDK's internal AWTAccessor.
 */
package com.syveza.ajaxswing.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.syveza.ajaxswing.core.AjaxSwingPropertiesManager;
import com.syveza.ajaxswing.core.AjaxSwingThreadGroup;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ClientAgentManager;
import com.syveza.ajaxswing.core.ClientAgentTest;
import com.syveza.ajaxswing.gui.peer.AjaxSwingCheckboxPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingFramePeer;

import sun.awt.AWTAccessor;

/**
 * The project's toolkit, graphics environment and peers, in a JVM with the flags of
 * bin/jvm.options and no X display; windows are shown by an agent the router made.
 */
public class AjaxSwingToolkitTest {

	private static ClientAgentTest.Session session;

	@BeforeClass
	public static void open() throws Exception {
		ClientAgent.installGraphicsEnvironmentProperties(AjaxSwingPropertiesManager.getInstance().getAppProperties("default"), null);
		session = new ClientAgentTest.Session();
	}

	@Test
	public void theProjectsToolkitAndGraphicsEnvironmentAreInstalled() {
		// The toolkit's class name is the failure message, so a failure shows which toolkit was
		// installed instead.
		assertTrue(Toolkit.getDefaultToolkit().getClass().getName(), Toolkit.getDefaultToolkit() instanceof AjaxSwingToolkit);
		assertTrue(GraphicsEnvironment.getLocalGraphicsEnvironment() instanceof AjaxSwingGraphicsEnvironment);
	}

	@Test
	public void aFrameIsShownWithTheProjectsPeerAndPaintsIntoAnImage() throws Exception {
		Frame frame = session.frame;
		// Showing the session's frame must have given it the project's frame peer.
		assertTrue(AWTAccessor.getComponentAccessor().getPeer(frame) instanceof AjaxSwingFramePeer);
		assertTrue(frame.isShowing());
		// A new RGB image starts all black; the frame paints into it on the agent's event thread.
		BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
		onAgentThread(() -> frame.paint(image.getGraphics()));
		// the button's border is not the background beside it (an image painted nothing is all black)
		Point p = SwingUtilities.convertPoint(session.press, 0, session.press.getHeight() / 2, frame);
		// A pixel 3 px left of the button's left edge, at half its height, is compared with one on
		// the edge itself.
		assertNotEquals(image.getRGB(p.x - 3, p.y), image.getRGB(p.x, p.y));
	}

	@Test
	public void maximizingReachesTheFramePeer() throws Exception {
		Frame frame = session.frame;
		List<WindowEvent> events = new ArrayList<>();
		// Every state change is recorded; index 1 is the second change, back to NORMAL.
		frame.addWindowStateListener(events::add);
		onAgentThread(() -> frame.setExtendedState(Frame.MAXIMIZED_BOTH));
		// The maximized state must reach the peer, which reports it through getState.
		assertEquals(Frame.MAXIMIZED_BOTH, ((AjaxSwingFramePeer) AWTAccessor.getComponentAccessor().getPeer(frame)).getState());
		// Maximized, the frame is 1024 wide; back to normal it has App's width of 400 again.
		assertEquals(1024, frame.getWidth());
		onAgentThread(() -> frame.setExtendedState(Frame.NORMAL));
		assertEquals(400, frame.getWidth());
		assertEquals(Frame.MAXIMIZED_BOTH, events.get(1).getOldState());
		assertEquals(Frame.NORMAL, events.get(1).getNewState());
	}

	/** A frame made by a thread whose agent has ended (shutdown leaves its group without one) gets its peer. */
	@Test
	public void aFrameGetsItsPeerOnAThreadOfAnEndedAgent() throws Exception {
		Throwable[] failure = new Throwable[1];
		// Any throwable from addNotify or dispose is kept in failure, which must still be null
		// after join.
		Thread thread = new Thread(new AjaxSwingThreadGroup(null), () -> {
			try {
				Frame frame = new Frame("Late");
				frame.addNotify();
				frame.dispose();
			} catch (Throwable x) {
				failure[0] = x;
			}
		});
		thread.start();
		thread.join();
		assertNull(failure[0]);
	}

	@Test
	public void aCheckboxsPeerTakesItsLabelAndState() throws Exception {
		Checkbox box = new Checkbox("Bold", true);
		onAgentThread(box::addNotify);
		// The peer's delegate is a Swing JToggleButton, which must carry the checkbox's label and
		// its true state.
		JToggleButton delegate = (JToggleButton) ((AjaxSwingCheckboxPeer) AWTAccessor.getComponentAccessor().getPeer(box)).getDelegateComponent();
		assertEquals("Bold", delegate.getText());
		assertTrue(delegate.isSelected());
	}

	/** Clearing the global focus owner (as an application does to end an edit) takes the focus from it. */
	@Test
	public void clearingTheGlobalFocusOwnerTakesTheFocusFromIt() throws Exception {
		Component[] owner = new Component[1];
		Runnable readOwner = () -> owner[0] = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// Each step is a separate invokeAndWait, so the owner is read in a later event than the
		// focus request.
		onAgentThread(() -> session.field.requestFocusInWindow());
		onAgentThread(readOwner);
		assertSame(session.field, owner[0]);
		// After the global focus owner is cleared, the next read must find no owner at all.
		onAgentThread(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner());
		onAgentThread(readOwner);
		assertNull(owner[0]);
	}

	/** Runs on the agent's event thread, as the application's code does. */
	private static void onAgentThread(Runnable r) throws Exception {
		// The binding is removed in finally, so a failing runnable does not leave this thread
		// bound to the agent.
		ClientAgentManager.setMyAgent(Thread.currentThread(), session.agent);
		try {
			SwingUtilities.invokeAndWait(r);
		} finally {
			ClientAgentManager.clearMyAgent(Thread.currentThread());
		}
	}
}
