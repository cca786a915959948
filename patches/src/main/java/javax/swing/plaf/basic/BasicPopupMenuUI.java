package javax.swing.plaf.basic;

import com.syveza.ajaxswing.core.ClientAgent;

import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.PopupMenuUI;

import sun.awt.AppContext;

/**
 * Donor class: ClassPatcher copies its method installListeners into the JDK's
 * javax.swing.plaf.basic.BasicPopupMenuUI, and the method uninstall of its MouseGrabber into the
 * JDK's BasicPopupMenuUI$MouseGrabber. The other members stand for the real classes' fields and
 * methods of the same names and descriptors, which those bodies use; their bodies are stubs that
 * are never copied.
 *
 * Inside a client agent the mouse grabber, which closes open menus on a click elsewhere, is the
 * agent's (ClientAgent.get/setMouseGrabber) instead of the application context's, and the menu
 * keyboard helper is one per menu selection manager, that is per agent, found among the manager's
 * change listeners; so the menus of one session do not act on another's.
 */
public abstract class BasicPopupMenuUI extends PopupMenuUI {

	static final StringBuilder MOUSE_GRABBER_KEY = null;

	static final StringBuilder MENU_KEYBOARD_HELPER_KEY = null;

	protected JPopupMenu popupMenu;

	private transient PopupMenuListener popupMenuListener;

	private MenuKeyListener menuKeyListener;

	protected void installListeners() {
		// Each listener is made once per UI and added on every install.
		if (popupMenuListener == null) {
			popupMenuListener = new BasicPopupMenuListener();
		}
		popupMenu.addPopupMenuListener(popupMenuListener);
		if (menuKeyListener == null) {
			menuKeyListener = new BasicMenuKeyListener();
		}
		popupMenu.addMenuKeyListener(menuKeyListener);

		ClientAgent agent = ClientAgent.findCurrentInstance();
		AppContext context = AppContext.getAppContext();
		// Taken in uninstall too, so a grabber cannot be made and forgotten at once; one lookup of
		// the agent serves both blocks.
		synchronized (MOUSE_GRABBER_KEY) {
			if (agent != null) {
				// One grabber per agent, made by the first popup menu installed in that session.
				if (agent.getMouseGrabber() == null) {
					agent.setMouseGrabber(new MouseGrabber());
				}
			} else if (context.get(MOUSE_GRABBER_KEY) == null) {
				context.put(MOUSE_GRABBER_KEY, new MouseGrabber());
			}
		}
		synchronized (MENU_KEYBOARD_HELPER_KEY) {
			if (agent != null) {
				// This is the agent's manager once the agent has made it; before that it is the
				// application context's.
				MenuSelectionManager manager = MenuSelectionManager.defaultManager();
				boolean present = false;
				// Looks for a helper by type, so each manager gets one helper however many popup
				// menus are installed.
				for (ChangeListener listener : manager.getChangeListeners()) {
					if (listener instanceof MenuKeyboardHelper) {
						present = true;
					}
				}
				if (!present) {
					manager.addChangeListener(new MenuKeyboardHelper());
				}
			} else if (context.get(MENU_KEYBOARD_HELPER_KEY) == null) {
				// Without an agent the context key records that the helper is added, so each
				// context gets one.
				MenuKeyboardHelper helper = new MenuKeyboardHelper();
				context.put(MENU_KEYBOARD_HELPER_KEY, helper);
				MenuSelectionManager.defaultManager().addChangeListener(helper);
			}
		}
	}

	// Stand-ins for members of the real class.

	private class BasicPopupMenuListener implements PopupMenuListener {
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
		}
	}

	private class BasicMenuKeyListener implements MenuKeyListener {
		public void menuKeyTyped(MenuKeyEvent e) {
		}

		public void menuKeyPressed(MenuKeyEvent e) {
		}

		public void menuKeyReleased(MenuKeyEvent e) {
		}
	}

	static class MenuKeyboardHelper implements ChangeListener {
		MenuKeyboardHelper() {
		}

		public void stateChanged(ChangeEvent e) {
		}
	}

	static class MouseGrabber implements ChangeListener {

		public MouseGrabber() {
		}

		/**
		 * Stops listening to the menu selection manager, lets the grabbed window go and forgets
		 * this grabber: the agent's, if it is the current agent's, else the application
		 * context's.
		 */
		void uninstall() {
			synchronized (MOUSE_GRABBER_KEY) {
				// Removes itself from the current default manager, the agent's one inside an agent
				// that has made it.
				MenuSelectionManager.defaultManager().removeChangeListener(this);
				ungrabWindow();
				ClientAgent agent = ClientAgent.findCurrentInstance();
				// Compared by identity: only the current agent's own grabber clears the agent's
				// slot.
				if (agent != null && agent.getMouseGrabber() == this) {
					agent.setMouseGrabber(null);
				} else {
					// Removes the context's entry whatever grabber it holds, even when called
					// inside an agent.
					AppContext.getAppContext().remove(MOUSE_GRABBER_KEY);
				}
			}
		}

		// Stand-ins for members of the real class.

		void ungrabWindow() {
		}

		public void stateChanged(ChangeEvent e) {
		}
	}
}
