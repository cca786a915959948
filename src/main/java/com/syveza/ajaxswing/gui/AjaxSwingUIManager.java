package com.syveza.ajaxswing.gui;

import com.syveza.ajaxswing.core.AgentInitData;
import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.AjaxSwingThreadGroup;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ClientAgentManager;
import com.syveza.ajaxswing.core.NativeEmulator;
import com.syveza.ajaxswing.laf.AjaxSwingLightTheme;
import com.syveza.ajaxswing.laf.AjaxSwingTheme;
import com.syveza.ajaxswing.laf.ui.AjaxSwingButtonUI;
import com.syveza.ajaxswing.laf.ui.AjaxSwingEditorPaneUI;
import com.syveza.ajaxswing.laf.ui.AjaxSwingRootPaneUI;
import com.syveza.ajaxswing.laf.ui.AjaxSwingScrollBarUI;
import com.syveza.ajaxswing.v4.utils.ComponentUtils;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InvocationEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.SwingHelper;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Keeps the windows of one client agent: which are shown and in what order (bottom first), which
 * has the focus, and how they fit the browser's client area. It also installs the AjaxSwing look
 * and feel, which is shared by all agents of the JVM.
 */
public class AjaxSwingUIManager {

	/** true while the AjaxSwing look and feel is the current one */
	public static volatile boolean LFInstalled;

	/** agent.undecorateFirstFrame: the first frame is shown undecorated and maximized */
	public static boolean undecorateFirstFrame;

	/**
	 * One MetalLookAndFeel for the whole JVM. LookAndFeelTrap recognises it by identity.
	 */
	private static LookAndFeel lookAndFeel;

	/**
	 * These are prefix tests with the trailing dot. "javax.swing.JButton" matches "javax.", but
	 * "javafx.scene.Node" matches none of them and counts as custom.
	 */
	private static final String[] SYSTEM_PACKAGES = { "java.", "javax.", "sun.", "com.sun.", "jdk.", "com.syveza." };

	protected ClientAgent agent;

	/** shown windows, the top one last */
	protected final List<Window> windows = new ArrayList<Window>();

	/** bounds of maximized frames from before they were maximized */
	protected final Map<Frame, Rectangle> restoreBounds = new WeakHashMap<Frame, Rectangle>();

	public AjaxSwingUIManager(ClientAgent agent) {
		this.agent = agent;
	}

	public void init() {
		// This sets a static field, so whichever agent initialised last decides the setting for
		// all agents.
		undecorateFirstFrame = agent.getProps().getBooleanProperty(AjaxSwingProperties.AGENT_UNDECORATE_FIRST_FRAME, false);
		installLookAndFeel();
	}

	public void shutdown() {
		synchronized (windows) {
			windows.clear();
		}
		synchronized (restoreBounds) {
			restoreBounds.clear();
		}
	}

	/**
	 * Installs the AjaxSwing look and feel again when an application replaced it. Later changes
	 * made by an application with agent.allowLFChange=false are undone.
	 */
	public void installLFTrap() {
		TraceMgr.trace(this, "Installing look and feel trap", 6);
		installLookAndFeel();
	}

	/**
	 * Metal with the AjaxSwing theme, AjaxSwing UI classes for buttons, root panes, scroll bars and
	 * editor panes.
	 */
	protected static synchronized void installLookAndFeel() {
		// The class lock guards installation. LookAndFeelTrap clears LFInstalled without holding
		// that lock, which is why the field is volatile.
		if (LFInstalled)
			return;

		try {
			AjaxSwingTheme theme = new AjaxSwingLightTheme();
			// The theme is set before setLookAndFeel, because Metal takes the current theme when
			// it builds its defaults.
			MetalLookAndFeel.setCurrentTheme(theme);
			// The same instance is reused on later installs, so the trap's identity test still
			// recognises it.
			boolean first = lookAndFeel == null;
			if (first)
				lookAndFeel = new MetalLookAndFeel();
			UIManager.setLookAndFeel(lookAndFeel);
			theme.installDefaults();

			putUI("ButtonUI", AjaxSwingButtonUI.class);
			putUI("RootPaneUI", AjaxSwingRootPaneUI.class);
			putUI("ScrollBarUI", AjaxSwingScrollBarUI.class);
			putUI("EditorPaneUI", AjaxSwingEditorPaneUI.class);

			// Only one listener is ever added, on the first successful pass.
			if (first)
				UIManager.addPropertyChangeListener(new LookAndFeelTrap());

			LFInstalled = true;
			TraceMgr.trace("AjaxSwing look and feel installed", 5);
		} catch (Exception x) {
			// After a failure LFInstalled stays false, so the next init or installLFTrap tries
			// again.
			TraceMgr.trace("Failed to install the AjaxSwing look and feel", x, 2);
		}
	}

	/**
	 * Into the look and feel's defaults, so that a look and feel the application installs keeps its
	 * own UI classes. The class object is stored under its name too, so no class loader has to find it.
	 */
	private static void putUI(String uiClassID, Class uiClass) {
		UIManager.getLookAndFeelDefaults().put(uiClassID, uiClass.getName());
		UIManager.getLookAndFeelDefaults().put(uiClass.getName(), uiClass);
	}

	/**
	 * Notes that another look and feel was installed, and puts ours back when the application
	 * that installed it may not change it.
	 */
	private static class LookAndFeelTrap implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			// Reinstalling our own instance fires this event too; the identity test skips it.
			if (!"lookAndFeel".equals(e.getPropertyName()) || e.getNewValue() == lookAndFeel)
				return;

			LFInstalled = false;
			// The agent is taken from the thread that changed the look and feel.
			ClientAgent agent = getAgentOfCurrentThread();
			// The default is true, so a change is undone only when the property is explicitly
			// false.
			if (agent != null && !agent.getProps().getBooleanProperty(AjaxSwingProperties.AGENT_ALLOW_LF_CHANGE, true)) {
				TraceMgr.trace("Look and feel change to " + e.getNewValue() + " undone (agent.allowLFChange=false)", 4);
				installLookAndFeel();
			}
		}
	}

	private static ClientAgent getAgentOfCurrentThread() {
		// Thread groups are checked first, nearest first. ClientAgentManager is asked only when no
		// ancestor group is an AjaxSwingThreadGroup.
		for (ThreadGroup group = Thread.currentThread().getThreadGroup(); group != null; group = group.getParent()) {
			if (group instanceof AjaxSwingThreadGroup)
				return ((AjaxSwingThreadGroup) group).getClientAgent();
		}
		return ClientAgentManager.getMyAgent(Thread.currentThread());
	}

	public void showWindow(Window window) {
		TraceMgr.trace(this, "showWindow " + window.getClass().getName(), 6);
		Window last;
		synchronized (windows) {
			// The top window is taken before the change, so focusTopWindow can tell whether the
			// top moved.
			last = getTopWindow();
			// Remove, then add: each window stays in the list once, and a window shown again moves
			// to the top.
			windows.remove(window);
			windows.add(window);
		}
		focusTopWindow(last);
	}

	public void hideWindow(Window window) {
		TraceMgr.trace(this, "hideWindow " + window.getClass().getName(), 6);
		synchronized (windows) {
			windows.remove(window);
		}
		// Hiding a heavyweight popup never moves the focus. Otherwise the hidden window is passed
		// as the one that lost it.
		if (!SwingHelper.isAPopupHeavyWeightWindow(window))
			focusTopWindow(window);
	}

	/**
	 * As a desktop does when a window opens or closes: when the top window is no longer the one
	 * that was, it gets the focus from it, on the agent's event thread.
	 */
	protected void focusTopWindow(final Window last) {
		final Window top = getTopWindow();
		// Nothing is posted when there is no visible window, or when the top window did not
		// change.
		if (top != null && top != last)
			agent.getEventQueue().postEvent(new InvocationEvent(top, new Runnable() {
				public void run() {
					NativeEmulator.emulateWindowFocus(top, last);
				}
			}));
	}

	public void windowToFront(Window window) {
		synchronized (windows) {
			// Only windows already in the list are moved; an unknown window is not added.
			if (windows.remove(window))
				windows.add(window);
		}
	}

	public void windowToBack(Window window) {
		synchronized (windows) {
			if (windows.remove(window))
				windows.add(0, window);
		}
	}

	/**
	 * The shown windows, the top one last (a copy).
	 */
	public List getWindows() {
		synchronized (windows) {
			return new ArrayList<Window>(windows);
		}
	}

	/**
	 * The visible windows to render, the top one last; a new list the caller may change.
	 */
	public List getTopWindows() {
		List<Window> top = new ArrayList<Window>();
		synchronized (windows) {
			for (int i = 0; i < windows.size(); i++) {
				if (windows.get(i).isVisible())
					top.add(windows.get(i));
			}
		}
		return top;
	}

	/**
	 * The topmost visible window that is not a popup.
	 * @throws AjaxSwingException when there is none
	 */
	public Window getWindowInFocus() {
		Window window = getTopWindow();
		if (window == null)
			throw new AjaxSwingException("No window in focus");
		return window;
	}

	/** The topmost visible window that is not a popup, or null. */
	protected Window getTopWindow() {
		synchronized (windows) {
			// The search runs from the end, because the top window is last.
			for (int i = windows.size() - 1; i >= 0; i--) {
				Window window = windows.get(i);
				if (window.isVisible() && !SwingHelper.isAPopupHeavyWeightWindow(window))
					return window;
			}
		}
		return null;
	}

	/**
	 * Runs on the event dispatch thread before rendering: pending layouts are done first.
	 */
	public void preRenderWindows() {
		// Queued validate roots are done before the windows themselves are validated.
		if (agent.getRepaintManager() != null)
			agent.getRepaintManager().validateInvalidComponents();

		List windows = getTopWindows();
		for (int i = 0; i < windows.size(); i++)
			((Window) windows.get(i)).validate();
	}

	/**
	 * Fits the maximized frames to the browser's client area again (after it changed size).
	 */
	public void resizeWindows() {
		List windows = getWindows();
		for (int i = 0; i < windows.size(); i++) {
			if (windows.get(i) instanceof Frame) {
				Frame frame = (Frame) windows.get(i);
				// Both bits are tested, so a frame maximized in only one direction is left alone.
				if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH)
					maximizeFrame(frame);
			}
		}
	}

	/**
	 * Makes the frame fill the browser's client area, remembering its bounds for restoreFrame.
	 */
	public void maximizeFrame(Frame frame) {
		Dimension size = getClientSize();
		Rectangle bounds = frame.getBounds();
		// A frame that already fills the client area has nothing to remember or set.
		if (bounds.x == 0 && bounds.y == 0 && bounds.width == size.width && bounds.height == size.height)
			return;

		synchronized (restoreBounds) {
			// Only the first maximize records bounds. Refitting after a browser resize therefore
			// keeps the bounds from before the first maximize.
			if (!restoreBounds.containsKey(frame))
				restoreBounds.put(frame, bounds);
		}
		frame.setBounds(0, 0, size.width, size.height);
	}

	/**
	 * Gives a frame maximized by maximizeFrame its earlier bounds back.
	 */
	public void restoreFrame(Frame frame) {
		Rectangle bounds;
		synchronized (restoreBounds) {
			// The entry is removed, so a later maximize records fresh bounds. A frame that was
			// never maximized here keeps its bounds.
			bounds = restoreBounds.remove(frame);
		}
		if (bounds != null)
			frame.setBounds(bounds);
	}

	/**
	 * The browser's client area; the screen size while the browser has not told it.
	 */
	protected Dimension getClientSize() {
		AgentInitData data = agent.getInitData();
		// Both sides must be positive; a reported 0x768, for example, falls back to the screen
		// size.
		if (data != null && data.clientWidth > 0 && data.clientHeight > 0)
			return new Dimension(data.clientWidth, data.clientHeight);
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/**
	 * True for classes of the application, false for those of the JDK and of AjaxSwing.
	 */
	public static boolean isCustomClass(String className) {
		for (int i = 0; i < SYSTEM_PACKAGES.length; i++) {
			if (className.startsWith(SYSTEM_PACKAGES[i]))
				return false;
		}
		return true;
	}

	/**
	 * True when one of the listeners is a class of the application.
	 */
	public static boolean hasCustomClasses(EventListener[] listeners) {
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				// Null entries are skipped.
				if (listeners[i] != null && isCustomClass(listeners[i].getClass().getName()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Whether a file chooser (the container itself or one inside it) browses the server's files
	 * rather than uploading from the browser: its component property browseClient is false.
	 */
	public static boolean isServerSideBrowsingEnabled(ClientAgent agent, Container container) {
		// The container itself is checked first, then its children.
		Component chooser = container instanceof JFileChooser ? container : ComponentUtils.findChildOfClass(container, JFileChooser.class);
		if (chooser == null)
			return false;
		// Only "false", in any case, enables server-side browsing; a missing property gives false.
		return "false".equalsIgnoreCase(agent.getComponentProperty(chooser, AjaxSwingProperties.COMPONENT_BROWSE_CLIENT));
	}
}
