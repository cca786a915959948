/*
 * Turns requests such as a mouse click, a drag, a key press, typing or a wheel turn into sequences
 * of AWT events on a component, and waits until the session's SchedulingEventQueue has worked
 * through them. The mouse methods first resolve the deepest component under the point with
 * getEventTarget, then convert the point into that component's coordinates. Event sequences are
 * chained backwards with scheduleEvent: only the last-built link is posted, and it pulls the rest
 * after it. Each sequence usually ends in a WaitEvent, and waitEventProcessed blocks the caller
 * until the queue drains, blocks, or 45 seconds pass. The focus helpers dispatch window and focus
 * events straight to the KeyboardFocusManager and set the global focus owner through AWTHelper,
 * not through the queue.
 */
package com.syveza.ajaxswing.core;

import com.syveza.ajaxswing.gui.SchedulingEventQueue;
import com.syveza.ajaxswing.v4.utils.ComponentUtils;
import com.syveza.core.TraceMgr;

import java.awt.AWTEvent;
import java.awt.AWTHelper;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.ValidateEvent;
import java.awt.WaitEvent;
import java.awt.Window;
import java.awt.dnd.AjaxSwingDndSupport;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AjaxSwingDragEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingHelper;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

/**
 * A set of utility methods to emulate native events.
 */
public class NativeEmulator {

	/**
	 * Wheel units per emulated wheel event: mouseWheel sends one event for each whole multiple of
	 * this in the requested value, and uses it as each event's scroll amount.
	 */
	final static private int AJS_WHEEL_SCROLL_DELTA = 50;

	/**
	 * Adds the mouse events of a right click as scheduled events.
	 * 
	 * @param source
	 *            Component - source to which the event points
	 */
	public static void mouseRightClick(Component source, Point startPoint) {
		mouseRightClick(source, startPoint, 0);
	}
		
	/**
	 * Sends pressed, released and clicked for button 3, all flagged as popup triggers, to the
	 * component found under the point, followed by a WaitEvent. Extra modifier bits in modifiersEx
	 * are ORed onto BUTTON3_MASK. Returns only after waitEventProcessed has run.
	 */
	public static void mouseRightClick(Component source, Point startPoint, int modifiersEx) {
		Component deepest = null;

		if (source instanceof Container) {
			deepest = getEventTarget(source, startPoint);
		}

		if (deepest == null) {
			deepest = source;
		}

		if (deepest != source) {
			startPoint = SwingUtilities.convertPoint(source, startPoint,
					deepest);
		}

		// The queue is per session, taken from the current ClientAgent, so this must run where
		// ClientAgent.getCurrentInstance() is set.
		SchedulingEventQueue eventQueue = ClientAgent.getCurrentInstance().getSchedulingEventQueue();
		int modifiers = InputEvent.BUTTON3_MASK;
		modifiers = modifiers | modifiersEx;
		
		MouseEvent pressed = new MouseEvent(deepest,
				MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				modifiers, startPoint.x, startPoint.y, 1, true,
				MouseEvent.BUTTON3);
		MouseEvent released = new MouseEvent(deepest,
				MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
				modifiers, startPoint.x, startPoint.y, 1, true,
				MouseEvent.BUTTON3);
		MouseEvent clicked = new MouseEvent(deepest,
				MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				modifiers, startPoint.x, startPoint.y, 1,
				true, MouseEvent.BUTTON3);

		WaitEvent waited = new WaitEvent(deepest);
		
		// Chain built from the end: once pressed is posted, the queue delivers released, then
		// clicked, then the WaitEvent.
		eventQueue.scheduleEvent(waited, clicked);
		eventQueue.scheduleEvent(clicked, released);
		eventQueue.scheduleEvent(released, pressed);
		eventQueue.postEvent(pressed);
		
		waitEventProcessed(eventQueue);
	}

	/**
	 * Adds the mouse events of a left click as scheduled events.
	 * 
	 * @param source
	 *            Component - source to which the event points
	 */
	public static void mouseLeftClick(Component source, Point startPoint,
			int clickCount) {
		mouseLeftClick(source, startPoint, clickCount, 0);
	}

	/**
	 * Emulates a left press and release and, if the component under the point has not changed, a
	 * click, then opens the popup of a clicked JMenu. clickCount is passed to every event, so 2
	 * gives a double click. The calls before the first event bring the target's window into focus.
	 */
	public static void mouseLeftClick(Component source, Point startPoint,
			int clickCount, int modifiersEx) {
		Component deepest = null;
		Container active = ComponentUtils.getActiveWindow();

		// A hidden window gets no events at all; the method returns before anything is queued.
		if (source instanceof Window && !source.isVisible()) {
			TraceMgr
					.trace("Ignore mouse"
							+ (clickCount == 2 ? "Double" : "")
							+ "LeftClick for["
							+ source.getClass().getName()
							+ "] because window is not visible",
							TraceMgr.DEFAULT_TRACE_LEVEL);
			return;
		}

		// While a modal dialog is the active window, a click is dropped unless its source is that
		// dialog.
		if (active instanceof Dialog
				&& ((Dialog) active).isModal() && source != active) {

			TraceMgr.trace("Ignore mouse"
					+ (clickCount == 2 ? "Double" : "") + "LeftClick for["
					+ source.getClass().getName()
					+ "] because there is another modal dialog",
					TraceMgr.DEFAULT_TRACE_LEVEL);
			return;
		}

		deepest = getDeepest(source, startPoint);

		// Returns a new Point, so later conversions never change the caller's startPoint.
		Point clickPoint = adjustStartPoint(source, startPoint, deepest);

		jMenuItemHack(deepest);
		emulateWindowFocusIfNeeded(deepest);

		TraceMgr.trace("Mose left click on: " + deepest, 10);
		int modifiers = InputEvent.BUTTON1_MASK;
		modifiers = modifiers | modifiersEx;

		// Timestamps are spaced out by hand: with a start time t, entered is t, pressed t+1000,
		// released t+1100 and the click t+1200, so the events never share a time.
		long emulatedEventTime = System.currentTimeMillis();

		MouseEvent entered = new MouseEvent(deepest,
				MouseEvent.MOUSE_ENTERED, emulatedEventTime, modifiers,
				clickPoint.x, clickPoint.y,
				clickCount, false, MouseEvent.BUTTON1);
		MouseEvent pressed = new MouseEvent(deepest,
				MouseEvent.MOUSE_PRESSED, emulatedEventTime += 1000, modifiers,
				clickPoint.x, clickPoint.y, clickCount, false,
				MouseEvent.BUTTON1);
		MouseEvent released = new MouseEvent(deepest,
				MouseEvent.MOUSE_RELEASED, emulatedEventTime += 100,
				modifiers, clickPoint.x, clickPoint.y,
				clickCount, false, MouseEvent.BUTTON1);

		SchedulingEventQueue eventQueue = ClientAgent.getCurrentInstance()
				.getSchedulingEventQueue();
		// For a submenu that is not on the menu bar only entered and pressed are queued, with no
		// release; any other target gets entered, pressed and released.
		if ((deepest instanceof JMenu)
				&& !((JMenu) deepest).isTopLevelMenu()) {

			eventQueue.scheduleEvent(pressed, entered);
			eventQueue.postEvent(entered);
		} else {
			eventQueue.scheduleEvent(pressed, entered);
			eventQueue.scheduleEvent(released, pressed);
			eventQueue.postEvent(entered);
		}

		// Must wait here, because the press and release can change the layout before the target is
		// resolved a second time.
		waitEventProcessed(eventQueue);

		/*
		 * resolve the target again after press and release
		 */
		Component deepest_afterPressedReleased = getDeepest(source, startPoint);

		clickPoint = adjustStartPoint(source, startPoint,
				deepest_afterPressedReleased);

		jMenuItemHack(deepest);

		/*
		 * click only if the target did not change after press and release
		 */
		if (deepest == deepest_afterPressedReleased) {
			// Built only after the wait, so it reuses the timeline: emulatedEventTime grows by
			// another 100 here.
			MouseEvent clicked = new MouseEvent(
					deepest_afterPressedReleased, MouseEvent.MOUSE_CLICKED,
					emulatedEventTime += 100, modifiers, clickPoint.x,
					clickPoint.y, clickCount, false, MouseEvent.BUTTON1);

			eventQueue.postEvent(clicked);

			waitEventProcessed(eventQueue);
		}

		// For any JMenu, popup delay is set to zero and its popup is appended to the current
		// selection path, so the menu ends up open even if the events alone did not open it.
		if (deepest instanceof JMenu) {
			JMenu menu = (JMenu) deepest;
			menu.setDelay(0);

			MenuSelectionManager msm = MenuSelectionManager.defaultManager();
			MenuElement[] path = msm.getSelectedPath();

			JPopupMenu popup = menu.getPopupMenu();
			if (popup != null) {
				// Copies the old path and adds one slot: a path of length 2 becomes length 3 with
				// the popup last.
				MenuElement[] newPath = new MenuElement[path.length + 1];

				System.arraycopy(path, 0, newPath, 0, path.length);

				newPath[path.length] = popup;
				msm.setSelectedPath(newPath);
			}
		}
	}

	/**
	 * Blocks the calling thread until the queue is empty or blocked, then until any file download
	 * in the queue finishes, polling every 1 ms and 250 ms. The caller must not be the thread that
	 * drains the queue, or the loop could only end through the timeout.
	 */
	public static void waitEventProcessed(SchedulingEventQueue eventQueue) {
		long time = System.currentTimeMillis();
		while (!eventQueue.isEmpty() && !eventQueue.isBlocked()) {
			try {
				Thread.sleep(1);

				// After 45000 ms without draining, every pending event is cleared and the wait
				// stops, so a stuck event cannot hang the caller forever.
				if ((System.currentTimeMillis() - time) > 45000) {
					TraceMgr.trace("EventProcessed skip after 45s", 2);
					eventQueue.clearEvents();
					break;
				}
			} catch (InterruptedException e) {
			}
		}

		// This loop has no timeout: it runs for as long as the queue reports a download in
		// progress.
		while (eventQueue.isProcessingFileDownload()) {
			try {
				Thread.sleep(250);
			} catch (Exception e) {

			}
		}

		// A blocked queue is released here and given 100 ms, so the next emulated input is not
		// stuck behind the block.
		if (eventQueue.isBlocked()) {
			eventQueue.setBlocked(false);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
		}
	}

	/**
	 * Sets the popup delay to zero on the parent of a JMenuItem when that parent is a JMenu; any
	 * other component is left alone.
	 */
	private static void jMenuItemHack(Component deepest) {
		if ((deepest instanceof JMenuItem)
				&& (deepest.getParent() instanceof JMenu)) {
			((JMenu) deepest.getParent()).setDelay(0);
		}
	}

	/**
	 * Falls back to source itself when source is not a Container or when no target is found, so
	 * the result is never null for a non-null source.
	 */
	private static Component getDeepest(Component source, Point startPoint) {
		Component deepest = null;
		if (source instanceof Container) {
			deepest = getEventTarget(source, startPoint);
		}

		if (deepest == null) {
			deepest = source;
		}

		return deepest;
	}

	/**
	 * Converts startPoint from source coordinates into targetComponent's; when they are the same
	 * component it returns a copy of startPoint.
	 */
	private static Point adjustStartPoint(Component source,
			Point startPoint, Component targetComponent) {
		if (targetComponent != source) {
			return (SwingUtilities.convertPoint(source, startPoint,
					targetComponent)).getLocation();
		} else {
			return startPoint.getLocation();
		}
	}

	/**
	 * Focuses the window holding the component (or the component itself if it is a window), but
	 * only when that window is not focused yet and is not a heavyweight popup window.
	 */
	private static void emulateWindowFocusIfNeeded(Component component) {
		Window window = null;
		if (ComponentUtils.isWindow(component)) {
			window = (Window) component;
		} else {
			window = SwingUtilities.getWindowAncestor(component);
		}

		if (window != null && !window.isFocused()
				&& !SwingHelper.isAPopupHeavyWeightWindow(window)) {
			emulateFocus(window);
		}
	}

	/**
	 * Gets the target component for mouse event or null if none is found
	 * for 'source'
	 * 
	 * @param source
	 *            Component - component to check
	 * @param startPoint
	 *            Point - point to match so that you get the deepest component on
	 *            promotion
	 * @return target for mouse event
	 */
	private static Component getEventTarget(Component source,
			Point startPoint) {
		// Combines three lookups: the mouse-event target AWTHelper reports, the deepest component
		// at the point, and a layer, which is the enclosing JPopupMenu or, failing that, a heavy
		// panel between deepest and source. A layer takes precedence and is searched again in its
		// own coordinates. With a point outside source, deepest is null, the overlap search fails
		// and null comes back, which callers turn into source.
		Component target = null;
		Component deepest = null;
		Container layer = null;

		target = AWTHelper.getMouseEventTarget(source, startPoint);
		deepest = SwingUtilities.getDeepestComponentAt(source, startPoint.x,
				startPoint.y);
		// getAncestorOfClass returns null for a null deepest, so the loop below is also skipped in
		// that case.
		layer = (Container) SwingUtilities.getAncestorOfClass(JPopupMenu.class,
				deepest);
		// AWT's search skips heavyweight children: a heavy panel (an applet) is searched itself.
		for (Component c = deepest; layer == null && c != null && c != source; c = c.getParent())
			if (AWTHelper.isHeavyPanel(c))
				layer = (Container) c;

		if (target == null) {/*
							 * is not the right target but in some case the
							 * deepest has no mouse listeners so I have to
							 * search for the matching component that have
							 * mouselisteners
							 */
			deepest = getEventTargetCheckOverlap(deepest, source, startPoint);
			// Looks again inside the component picked by the overlap search, after converting the
			// point into its coordinates.
			if (deepest != null) {
				Point startPoint2 = SwingUtilities.convertPoint(source,
						startPoint, deepest);
				target = AWTHelper.getMouseEventTarget(deepest, startPoint2);
			}

			if (target == null) {
				// if none in hierarchy has a target use the deepest
				target = deepest;
			}
		}

		// Inside a popup or heavy panel the result of the searches above is thrown away and
		// replaced by the layer's own target, or by deepest if the layer has none.
		if (layer != null) {
			Point startPoint2 = SwingUtilities.convertPoint(source,
					startPoint, layer);
			target = AWTHelper.getMouseEventTarget(layer, startPoint2);

			if (target == null) {
				target = deepest;
			}
		}

		return target;
	}

	/**
	 * When deepest has no mouse listeners, returns the first other child of its parent, in child
	 * order, whose bounds hold the point. A JTabbedPane parent is swapped for its selected tab's
	 * content. In every other case, and on any exception (for a null deepest, for example),
	 * deepest is returned unchanged.
	 */
	private static Component getEventTargetCheckOverlap(Component deepest,
			Component source, Point startPoint) {
		try {
			if (deepest.getMouseListeners().length == 0) {
				Point parentPoint;
				Container parent = deepest.getParent();
				// Children of the selected tab are searched rather than the tabbed pane's own
				// children.
				if (parent instanceof JTabbedPane) {
					Component tabComponent = ((JTabbedPane) parent)
							.getSelectedComponent();
					if (tabComponent instanceof Container) {
						parent = (Container) tabComponent;
					} else {
						// just in case the component is not itself a
						// container but make sure cast a success
						parent = tabComponent.getParent();
					}
				}

				parentPoint = SwingUtilities.convertPoint(source, startPoint,
						parent);

				// The point is converted into each child's coordinates and tested against its
				// local bounds, so the children's positions are taken into account.
				for (int i = 0; i < parent.getComponentCount(); i++) {
					Component retarget = parent.getComponent(i);
					Point retargetPoint = SwingUtilities.convertPoint(parent,
							parentPoint, retarget);

					// don't return deepest again
					if ((retarget != deepest)
							&& SwingUtilities.getLocalBounds(retarget)
									.contains(retargetPoint)) {
						return retarget;
					}
				}
			} else {
				return deepest;
			}
		} catch (Exception ex) {
			return deepest;
		}

		return deepest;

	}

	/**
	 * Emulates a left-button drag from startPoint to targetPoint, both in source coordinates, then
	 * hands the gesture to AjaxSwingDndSupport. The middlePoints argument is not used: the step
	 * count comes from the distance. Every event targets the deepest component under the start
	 * point, so points are converted only into that component's space.
	 */
	public static void mouseDragAndDrop(Component source, Component target,
			Point startPoint, Point targetPoint, final int middlePoints) {

		int myMiddlePoints = middlePoints;
		Component deepest = null;
		if (source instanceof Container) {
			deepest = getEventTarget(source, startPoint);
		}

		if (deepest == null) {
			deepest = source;
		}

		if (deepest != source) {
			startPoint = SwingUtilities.convertPoint(source, startPoint,
					deepest);
			targetPoint = SwingUtilities.convertPoint(source, targetPoint,
					deepest);
		}

		// number of middle points is kept between 1 and 30
		myMiddlePoints = Math.max(Math.abs(targetPoint.y - startPoint.y),
				Math.abs(targetPoint.x - startPoint.x));
		// Steps are a third of the larger axis distance, kept between 1 and 30. A drag from
		// (10,10) to (100,40) gives max(30,90)=90, so 30 steps of dx=3, dy=1; a 2-pixel drag gives
		// 0, raised to 1.
		myMiddlePoints = Math.min(Math.max(1, myMiddlePoints / 3), 30);

		float dx = (targetPoint.x - startPoint.x) / (float) myMiddlePoints;
		float dy = (targetPoint.y - startPoint.y) / (float) myMiddlePoints;

		MouseEvent pressed = new MouseEvent(deepest,
				MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_MASK, startPoint.x, startPoint.y, 1, false,
				MouseEvent.BUTTON1);

		MouseEvent dragged = new MouseEvent(deepest,
				AjaxSwingDragEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
				InputEvent.BUTTON1_MASK, startPoint.x, startPoint.y, 1, false,
				MouseEvent.BUTTON1);

		AjaxSwingDragEvent dragged2 = new AjaxSwingDragEvent(deepest,
				MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
				InputEvent.BUTTON1_MASK, targetPoint.x, targetPoint.y, 1,
				false, MouseEvent.BUTTON1);

		AjaxSwingDragEvent released = new AjaxSwingDragEvent(deepest,
				MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
				InputEvent.BUTTON1_MASK, targetPoint.x, targetPoint.y, 1,
				false, MouseEvent.BUTTON1);

		WaitEvent waited = new WaitEvent(deepest);

		// The ValidateEvent goes to the grandparent of deepest, or to its parent or deepest itself
		// when the tree is shorter.
		ValidateEvent validate = new ValidateEvent(deepest.getParent() == null ? deepest
				: (deepest.getParent().getParent() == null ? deepest
						.getParent() : deepest.getParent().getParent()));

		Point targetConvert = null;

		// The target in root-component coordinates is given to both final drag events as their
		// start location; if the conversion throws an Error it stays null.
		try {
			targetConvert = SwingUtilities.convertPoint(deepest, targetPoint.x,
					targetPoint.y, null);
		} catch (Error ex) {
			TraceMgr
					.trace("WARN: Failed to get convertPoint in drag", ex,
							TraceMgr.DEFAULT_WARNING_LEVEL);
		}

		dragged2.setStartLocation(targetConvert);
		released.setStartLocation(targetConvert);

		SchedulingEventQueue eventQueue = ClientAgent.getCurrentInstance()
				.getSchedulingEventQueue();

		// Built from the end: released comes after dragged2, then the ValidateEvent, then the
		// WaitEvent.
		eventQueue.scheduleEvent(waited, released);
		eventQueue.scheduleEvent(released, validate);
		eventQueue.scheduleEvent(validate, dragged2);

		if (myMiddlePoints > 0) {
			AWTEvent event = dragged;

			Point startLocation = null;

			try {
				startLocation = SwingUtilities.convertPoint(deepest,
						startPoint.x, startPoint.y, null);
			} catch (Error exx) {
			}

			// Creates steps 1 to n-1 at startPoint + i·(dx,dy), each linked after the one before
			// it; each carries the previous step's position in root coordinates as its start
			// location.
			for (int i = 1; i < myMiddlePoints; i++) {

				AjaxSwingDragEvent event1 = new AjaxSwingDragEvent(
						deepest, AjaxSwingDragEvent.MOUSE_DRAGGED, System
								.currentTimeMillis(), InputEvent.BUTTON1_MASK,
						(int) (startPoint.x + i * dx), (int) (startPoint.y + i
								* dy), 1, false, MouseEvent.BUTTON1);

				event1.setStartLocation(startLocation);

				eventQueue.scheduleEvent(event1, event);
				event = event1;

				try {
					startLocation = SwingUtilities.convertPoint(
							(Component) event1.getSource(),
							event1.getX(), event1.getY(), null);
				} catch (Error ex) {
				}
			}

			eventQueue.scheduleEvent(dragged2, event);
		} else {
			eventQueue.scheduleEvent(dragged2, dragged);
		}

		eventQueue.scheduleEvent(dragged, pressed);

		// These values give moveBeforePoints = max(2, 4/2) = 2, so three MOUSE_MOVED events are
		// built, at offsets 0, 2 and 4 pixels up and left of the start.
		int trackBeforeLength = 2 * 2;
		int stepLength = 2;
		int moveBeforePoints = Math.max(2, trackBeforeLength / stepLength);

		MouseEvent previousEvent = pressed;
		MouseEvent event;
		// Each move is linked before the event that came before it, so the one farthest away is
		// posted first: moves at start-(4,4), start-(2,2) and start come before pressed, then
		// dragged at the start, the steps, dragged2 at the target, validate, released and the
		// wait.
		for (int i = 0; i <= moveBeforePoints; i++) {
			event = new MouseEvent(deepest,
					MouseEvent.MOUSE_MOVED,
					System.currentTimeMillis(), 0, startPoint.x - i
							* stepLength, startPoint.y - i * stepLength, 1,
					false, 0);

			eventQueue.scheduleEvent(previousEvent, event);
			previousEvent = event;

		}

		eventQueue.postEvent(previousEvent);
		waitEventProcessed(eventQueue);

		// Runs only after the queued events have been processed; any exception it throws is
		// swallowed.
		try {
			AjaxSwingDndSupport.doDragAndDrop(deepest, deepest, startPoint,
					targetPoint);
		} catch (Exception ex) {
		}

	}

	/**
	 * The key code is used as the character too, so VK_A (65) types 'A' and VK_ENTER (10) types
	 * '\n'.
	 */
	public static void keypress(Component comp, int modifiers, int keyCode) {

		keypress(comp, modifiers, keyCode, (char) keyCode,
				KeyEvent.KEY_LOCATION_STANDARD);
	}

	/**
	 * Sends one key stroke with its modifier keys around it and waits for the queue. AWT's
	 * KeyEvent refuses a KEY_TYPED event whose keyChar is CHAR_UNDEFINED, so keyChar must be a
	 * real character.
	 */
	public static void keypress(Component comp, int modifiers, int keyCode,
			char keyChar, int location) {

		SchedulingEventQueue eventQueue = ClientAgent.getCurrentInstance()
				.getSchedulingEventQueue();
		KeyEvent pressed = new KeyEvent(comp, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), modifiers, keyCode, keyChar,
				location);
		KeyEvent released = new KeyEvent(comp, KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), modifiers, keyCode, keyChar,
				location);
		// Uses the constructor without a location, since AWT only accepts KEY_LOCATION_UNKNOWN and
		// VK_UNDEFINED on a typed event.
		KeyEvent clicked = new KeyEvent(comp, KeyEvent.KEY_TYPED,
				System.currentTimeMillis(), modifiers, KeyEvent.VK_UNDEFINED,
				keyChar);

		WaitEvent waited = new WaitEvent(comp);

		List eventsList = new LinkedList();

		eventsList.add(waited);

		/*
		 * events are collected in reverse order: modifier releases, the key
		 * itself, then modifier presses
		 */
		if (pressed.isShiftDown()) {
			KeyEvent releasedShift = new KeyEvent(comp,
					KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
					modifiers, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED,
					location);
			eventsList.add(releasedShift);

		}

		if (pressed.isAltDown()) {
			KeyEvent releasedAlt = new KeyEvent(comp, KeyEvent.KEY_RELEASED,
					System.currentTimeMillis(), modifiers, KeyEvent.VK_ALT,
					KeyEvent.CHAR_UNDEFINED, location);
			eventsList.add(releasedAlt);
		}

		if (pressed.isAltGraphDown()) {
			KeyEvent releasedAltGraph = new KeyEvent(comp,
					KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
					modifiers, KeyEvent.VK_ALT_GRAPH,
					KeyEvent.CHAR_UNDEFINED, location);
			eventsList.add(releasedAltGraph);
		}

		if (pressed.isControlDown()) {
			KeyEvent releasedCtrl = new KeyEvent(comp, KeyEvent.KEY_RELEASED,
					System.currentTimeMillis(), modifiers,
					KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, location);
			eventsList.add(releasedCtrl);
		}

		eventsList.add(released);
		// action keys (arrows, F1, Home ...) type no character, as in AWT
		if (!pressed.isActionKey())
			eventsList.add(clicked);
		eventsList.add(pressed);

		if (pressed.isControlDown()) {
			KeyEvent pressedCtrl = new KeyEvent(comp, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), modifiers,
					KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, location);
			eventsList.add(pressedCtrl);
		}

		if (pressed.isAltDown()) {
			KeyEvent pressedAlt = new KeyEvent(comp, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), modifiers, KeyEvent.VK_ALT,
					KeyEvent.CHAR_UNDEFINED, location);
			eventsList.add(pressedAlt);
		}

		if (pressed.isAltGraphDown()) {
			KeyEvent pressedAltGraph = new KeyEvent(comp,
					KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
					modifiers, KeyEvent.VK_ALT_GRAPH,
					KeyEvent.CHAR_UNDEFINED, location);
			eventsList.add(pressedAltGraph);
		}

		if (pressed.isShiftDown()) {
			KeyEvent pressedShift = new KeyEvent(comp, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), modifiers, KeyEvent.VK_SHIFT,
					KeyEvent.CHAR_UNDEFINED, location);
			eventsList.add(pressedShift);
		}		
		
		// Each list element is linked after the next one, so the queue runs the list backwards.
		// For Ctrl+Shift+A: Shift and Ctrl pressed, A pressed, typed and released, Ctrl and Shift
		// released, then the wait. The releases are always the exact reverse of the presses.
		for (int i = 0; i < (eventsList.size() - 1); i++) {
			eventQueue.scheduleEvent(((AWTEvent) eventsList.get(i)),
					((AWTEvent) eventsList.get(i + 1)));
		}

		// Posting the last element, the first modifier press or else the key press, starts the
		// chain.
		eventQueue.postEvent(((AWTEvent) eventsList
				.get(eventsList.size() - 1)));

		waitEventProcessed(eventQueue);
	}

	/**
	 * Sends a pressed, typed and released triple with the same key code and character, and no
	 * separate modifier key events, then waits. Because the typed event is built with keyCode, AWT
	 * accepts it only when keyCode is VK_UNDEFINED.
	 */
	public static void keytype(Component comp, int modifiers, int keyCode,
			char keyChar) {
		SchedulingEventQueue eventQueue = ClientAgent.getCurrentInstance()
				.getSchedulingEventQueue();
		KeyEvent pressed = new KeyEvent(comp, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), modifiers, keyCode, keyChar);
		KeyEvent released = new KeyEvent(comp, KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), modifiers, keyCode, keyChar);
		KeyEvent clicked = new KeyEvent(comp, KeyEvent.KEY_TYPED,
				System.currentTimeMillis(), modifiers, keyCode, keyChar);

		WaitEvent waited = new WaitEvent(comp);

		// Delivery order is pressed, typed, released, then the wait.
		eventQueue.scheduleEvent(waited, released);
		eventQueue.scheduleEvent(released, clicked);
		eventQueue.scheduleEvent(clicked, pressed);
		eventQueue.postEvent(pressed);

		waitEventProcessed(eventQueue);
	}

	/**
	 * Presses the key, then calls the action listeners directly only if the press did not already
	 * fire an action. The client property is cleared afterwards.
	 */
	public static void emulateEnter(final JTextField comp, int modifiers,
			int keyCode) {

		/*
		 * marks the field when the key press already caused an action, so the
		 * action is only emulated if it did not
		 */
		final String actionPerformedPropertyName = "actionPerformed";
		ActionListener actionPerformedListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((JTextField) e.getSource()).putClientProperty(
						actionPerformedPropertyName, true);
			}
		};
		comp.addActionListener(actionPerformedListener);

		// keypress returns only after the queue has processed the events, so any action the key
		// fired has run before the listener is taken off.
		keypress(comp, modifiers, keyCode);

		comp.removeActionListener(actionPerformedListener);

		Boolean isActionPerformed = (Boolean) comp
				.getClientProperty(actionPerformedPropertyName);
		// Cleared right away, so the next call on the same field starts with no leftover mark.
		comp.putClientProperty(actionPerformedPropertyName, null);

		if (isActionPerformed == null || !isActionPerformed.booleanValue()) {
			// Runs the listeners directly, outside the event queue, with the key's text as the
			// action command.
			actionPerformed(comp, keyCode);
		}
	}

	/**
	 * Dispatches lost-focus to the previous window and gained-focus to the new one, then moves
	 * focus inside the window past JPanels unless the window's activation already did. The inner
	 * step is skipped while the session flag clientAgent.mainInvoke is TRUE.
	 */
	public static void emulateWindowFocus(Component comp, Window lastWindow) {
		if (comp instanceof java.awt.Window) {

			if (!SwingHelper.isAPopupHeavyWeightWindow((Window) comp)) {

				if (lastWindow != null && (comp != lastWindow)) {
					WindowEvent lostEvent = new WindowEvent(
							lastWindow, WindowEvent.WINDOW_LOST_FOCUS);
					KeyboardFocusManager.getCurrentKeyboardFocusManager()
							.dispatchEvent(lostEvent);
				}

				WindowEvent event = new WindowEvent((Window) comp,
						WindowEvent.WINDOW_GAINED_FOCUS);
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.dispatchEvent(event);

			}
		}

		// A window whose activation gave the focus to one of its components (its most recent
		// focus owner) keeps it there.
		FocusEvent event = new FocusEvent(comp, FocusEvent.FOCUS_GAINED);
		if (!SwingUtilities.isDescendingFrom(AWTHelper.getGlobalFocusOwner(), comp))
			KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
					event);

		if (comp instanceof Window) {
			try {

				if (!Boolean.TRUE.equals(ClientAgent
						.getCurrentInstance().getSession()
						.get("clientAgent.mainInvoke"))) {

					// Starts from the window policy's default component and keeps stepping forward
					// while the candidate is a JPanel; the loop stops when the policy returns the
					// same component or comes back to the start, so a cycle of panels ends.
					Component dest = (((Window) comp).getFocusTraversalPolicy()
							.getDefaultComponent(((Window) comp)));

					Component start = dest;

					Component newdest;
					while (dest instanceof JPanel) {
						newdest = ((Window) comp).getFocusTraversalPolicy()
								.getComponentAfter((java.awt.Container) dest,
										dest);
						if ((newdest == dest) || (newdest == start)) {
							break;
						} else {
							dest = newdest;
						}
					}

					// Focus is moved into the window only when the window itself is the global
					// focus owner, as set through AWTHelper.
					if (comp == AWTHelper.getGlobalFocusOwner()) {
						event = new FocusEvent(dest, FocusEvent.FOCUS_GAINED);
						KeyboardFocusManager
								.getCurrentKeyboardFocusManager().dispatchEvent(
										event);
						AWTHelper.setGlobalFocusOwner(dest);
					}
				}

				// Any exception in the inner step is swallowed, and the method returns the same
				// way.
				return;
			} catch (Exception ex) {
			}
		}

		return;
	}

	public static void emulateFocus(Component comp) {
		emulateFocus(comp, null);
	}

	/**
	 * A window receives lost and gained window-focus events directly, unless it is already the
	 * active window. For any other component, its window is focused first when not yet focused,
	 * and then the component is only recorded as global focus owner, with no FocusEvent
	 * dispatched.
	 */
	public static void emulateFocus(Component comp, ClientAgent agent) {
		if (comp instanceof Window) {

			if (agent == null) {
				agent = ClientAgent.getCurrentInstance();
			}

			Window lastWindow = null;

			// Uses the focus manager's active window, or the one ComponentUtils reports when that
			// is null; if both calls fail, lastWindow stays null and no lost-focus event is sent.
			try {
				lastWindow = DefaultKeyboardFocusManager
						.getCurrentKeyboardFocusManager().getActiveWindow();

				if (lastWindow == null) {
					lastWindow = (Window) ComponentUtils.getActiveWindow();
				}
			} catch (Exception ex) {
			}

			if (comp == lastWindow) {
				return;
			}

			if (lastWindow != null && (comp != lastWindow)) {
				WindowEvent lostEvent = new WindowEvent(lastWindow,
						WindowEvent.WINDOW_LOST_FOCUS);
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.dispatchEvent(lostEvent);
			}

			WindowEvent event = new WindowEvent((Window) comp,
					WindowEvent.WINDOW_GAINED_FOCUS);
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.dispatchEvent(event);
		} else {
			Window window = SwingUtilities.getWindowAncestor(comp);
			if ((window != null) && !window.isFocused()) {
				emulateFocus(window);
			}

			// Set after the window focus, since focusing the window could otherwise move the owner
			// away.
			AWTHelper.setGlobalFocusOwner(comp);
		}
	}

	/**
	 * Dispatches FOCUS_LOST to the component through the focus manager right away; nothing is
	 * queued or awaited.
	 */
	public static void emulateFocusLost(Component comp) {
		FocusEvent event = new FocusEvent(comp, FocusEvent.FOCUS_LOST);

		KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
				event);
	}

	/**
	 * Posts two linked WaitEvents and blocks until both have gone through, letting the caller wait
	 * for the queue to reach this point.
	 */
	public static void waitEventThread(Component comp) {
		SchedulingEventQueue eventQueue = ClientAgent.getCurrentInstance()
				.getSchedulingEventQueue();
		WaitEvent waited1 = new WaitEvent(comp);
		WaitEvent waited2 = new WaitEvent(comp);

		eventQueue.scheduleEvent(waited1, waited2);
		eventQueue.postEvent(waited2);

		waitEventProcessed(eventQueue);
	}

	/**
	 * Hides every JPopupMenu that sits directly in the window's layered pane, then every
	 * JPopupMenu in the UI manager's window list. Any Throwable is traced and swallowed.
	 */
	public static void emulateWindowHide(Window window) {
		try {
			JRootPane pane = SwingUtilities.getRootPane(window);
			if (pane != null) {
				JLayeredPane layers = pane.getLayeredPane();
				if (layers != null) {
					for (int i = 0; i < layers.getComponentCount(); i++) {
						if (layers.getComponent(i) instanceof JPopupMenu) {
							layers.getComponent(i).setVisible(false);
						}
					}
				}
			}

			java.util.List windows = ClientAgent.getCurrentInstance()
					.getUIManager().getWindows();

			if (windows != null) {
				for (int i = 0; i < windows.size(); i++) {
					if (windows.get(i) instanceof JPopupMenu) {
						((JPopupMenu) windows.get(i)).setVisible(false);
					}
				}
			}
		} catch (Throwable ex) {
			TraceMgr.trace("WANR: failed to hide popups on window hide", ex);
		}
	}

	/**
	 * Moves focus from an internal frame to the first component after it that is not a JPanel, but
	 * only when the frame is the global focus owner. The window's policy picks the start and the
	 * frame's own policy does the steps; if the frame has no window, the exception is swallowed.
	 */
	public static void emulateFrameFocus(JInternalFrame comp) {
		Window window = SwingUtilities.getWindowAncestor(comp);
		
		try {
			Component dest = window.getFocusTraversalPolicy()
					.getComponentAfter(comp, comp);

			Component start = dest;

			Component newdest;
			// Same panel-skipping rule as in emulateWindowFocus: stop on no movement or on
			// returning to the start.
			while (dest instanceof JPanel) {
				newdest = comp.getFocusTraversalPolicy()
						.getComponentAfter((java.awt.Container) dest,
								dest);
				if ((newdest == dest) || (newdest == start)) {
					break;
				} else {
					dest = newdest;
				}
			}

			if (comp == AWTHelper.getGlobalFocusOwner()) {
				FocusEvent event = new FocusEvent(dest, FocusEvent.FOCUS_GAINED);
				KeyboardFocusManager
						.getCurrentKeyboardFocusManager().dispatchEvent(
								event);
				AWTHelper.setGlobalFocusOwner(dest);
			}

			return;
		} catch (Exception ex) {
		}
	}

	/**
	 * Dispatches FOCUS_GAINED and records the component as focus owner without going through the
	 * queue. A text component's caret is then hidden.
	 */
	public static void emulateFocusNative(Component dest) {
		FocusEvent event = new FocusEvent(dest, FocusEvent.FOCUS_GAINED);
		KeyboardFocusManager
				.getCurrentKeyboardFocusManager().dispatchEvent(
						event);
		AWTHelper.setGlobalFocusOwner(dest);

		if (dest instanceof JTextComponent) {
			Caret caret = ((JTextComponent) dest).getCaret();
			if (caret != null) {
				caret.setVisible(false);
			}
		}
	}

	/*
	 * Adds mouse wheel events as scheduled events.
	 * 
	 * @parameter source Component - source to which the event points
	 * @parameter startPoint Point - location of the wheel event
	 * @parameter wheelValue int - scroll amount, one event per AJS_WHEEL_SCROLL_DELTA
	 * @parameter modifiers int - event modifiers
	 */
	public static void mouseWheel(Component source, Point startPoint,
			int wheelValue, int modifiers) {
		Component deepest = null;

		if (source instanceof Container) {
			deepest = getEventTarget(source, startPoint);
		}

		if (deepest == null) {
			deepest = source;
		}

		if (deepest != source) {
			startPoint = SwingUtilities.convertPoint(source, startPoint,
					deepest);
		}

		SchedulingEventQueue eventQueue = ClientAgent.getCurrentInstance()
				.getSchedulingEventQueue();

		// Integer division sets the count: 120 gives 2 events, -170 gives 3, and any value from
		// -49 to 49 gives none, though the wait still runs.
		for (int i = 0; i < Math.abs(wheelValue / AJS_WHEEL_SCROLL_DELTA); i++) {
			// The rotation is the opposite sign of wheelValue, so a positive value rolls by -1 per
			// event. The scroll type 0 is WHEEL_UNIT_SCROLL.
			MouseEvent wheel = new MouseWheelEvent(deepest,
					MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
					modifiers, startPoint.x, startPoint.y, 0, false, 0,
					AJS_WHEEL_SCROLL_DELTA, Integer.signum(wheelValue) * -1);

			WaitEvent waited = new WaitEvent(deepest);

			eventQueue.scheduleEvent(waited, wheel);
			eventQueue.postEvent(wheel);
		}

		waitEventProcessed(eventQueue);

	}

	/**
	 * Replaces the content of a text component with text by emulated typing; comp must be a
	 * JTextComponent or the cast fails. Since it waits on the queue and calls invokeAndWait, the
	 * caller must not be on the event dispatch thread.
	 */
	public static void typeText(Component comp, String text, String oldText) {
		comp.requestFocus();

		// The caret goes to position 0 and is hidden, so the Delete keys below remove text forward
		// from the start.
		Caret c = ((JTextComponent) comp).getCaret();
		if (c != null) {
			c.setDot(0);
			c.setVisible(false);
		}

		// Clearing a non-empty field sends one Delete per old character, e.g. three for "abc",
		// then also calls setText("").
		if ((text.length() == 0) && (oldText != null)
				&& (oldText.length() > 0)) {

			for (int i = 0; i < oldText.length(); i++) {
				keypress(comp, 0, KeyEvent.VK_DELETE);
			}

			((JTextComponent) comp).setText("");
		} else {
			((JTextComponent) comp).setText("");

			for (int i = 0; i < text.length(); i++) {
				char keyChar = text.charAt(i);

				// getKeyStroke(char) yields a KEY_TYPED stroke, so keyCode here is VK_UNDEFINED,
				// which keytype's typed event needs.
				KeyStroke keyStroke = KeyStroke.getKeyStroke(keyChar);

				int keyCode = keyStroke.getKeyCode();
				int modifiers = keyStroke.getModifiers();

				// Tab and newline are not sent as key events; the character is put into the text
				// by replaceSelection on the event dispatch thread.
				if (('\t' == keyChar) || (keyChar == '\n')) {
					try {
						final char finalChar = keyChar;
						final Component finalComp = comp;
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								((JTextComponent) finalComp)
										.replaceSelection(String
												.valueOf(finalChar));
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					keytype(comp, modifiers, keyCode, keyChar);
				}
			}
		}
	}

	/**
	 * Calls every action listener of a JTextField directly on the calling thread with one
	 * ActionEvent whose command is the key's text. Any exception, including a failed cast for a
	 * non-JTextField, is traced and swallowed.
	 */
	public static void actionPerformed(Component comp, int keyCode) {
		try {
			JTextField tf = ((JTextField) comp);
			ActionListener[] list = tf.getActionListeners();
			String keyText = KeyEvent.getKeyText(keyCode);
			ActionEvent actionEvent = new ActionEvent(tf,
					ActionEvent.ACTION_PERFORMED, keyText);

			for (int i = 0; i < list.length; i++) {
				list[i].actionPerformed(actionEvent);
			}
		} catch (Exception ex) {
			TraceMgr.trace(("Failed to emulate action performed on " +
					"textfield"), ex);
		}
	}

	/**
	 * Posts a single MOUSE_ENTERED at point in comp's coordinates and returns without waiting; a
	 * JMenu gets its popup delay set to zero first.
	 */
	public static void emulateMouseEnter(Component comp, Point point) {
		if (comp instanceof JMenu) {
			((JMenu) comp).setDelay(0);
		}

		ClientAgent.getCurrentInstance().getSchedulingEventQueue().postEvent(
				createMouseEnterEvent(comp, point));
	}

	private static MouseEvent createMouseEnterEvent(Component comp, Point point) {
		return new MouseEvent(comp, MouseEvent.MOUSE_ENTERED, System
				.currentTimeMillis(), 0, point.x, point.y, 0, false, 0);
	}
}
