package javax.swing;

import com.syveza.ajaxswing.core.ClientAgent;

import javax.swing.event.ChangeListener;

import sun.awt.AppContext;
import sun.swing.SwingUtilities2;

/**
 * Donor class: ClassPatcher copies its method defaultManager into the JDK's
 * javax.swing.MenuSelectionManager. The other members stand for the real class's fields and
 * methods of the same names and descriptors, which that body and the other donors use; their
 * bodies are stubs that are never copied.
 */
public class MenuSelectionManager {

	private static final StringBuilder MENU_SELECTION_MANAGER_KEY = null;

	/**
	 * The current client agent's own manager, so the open menus of one session are not those of
	 * another; without an agent (or before it has made its manager), the JDK's manager of the
	 * application context.
	 */
	public static MenuSelectionManager defaultManager() {
		ClientAgent agent = ClientAgent.findCurrentInstance();
		if (agent != null) {
			MenuSelectionManager own = agent.getMenuSelectionManager();
			// null until the agent has made its manager; the context's manager is used until then.
			if (own != null) {
				return own;
			}
		}
		// Only the context branch is locked, so two threads cannot make two managers for one
		// context; the agent branch takes no lock.
		synchronized (MENU_SELECTION_MANAGER_KEY) {
			AppContext context = AppContext.getAppContext();
			MenuSelectionManager manager = (MenuSelectionManager) context.get(MENU_SELECTION_MANAGER_KEY);
			if (manager == null) {
				manager = new MenuSelectionManager();
				context.put(MENU_SELECTION_MANAGER_KEY, manager);
				// A listener left in the context for the first manager is added to it.
				Object listener = context.get(SwingUtilities2.MENU_SELECTION_MANAGER_LISTENER_KEY);
				// Read only when a manager is made, so a manager already in the context never gets
				// the listener again.
				if (listener instanceof ChangeListener) {
					manager.addChangeListener((ChangeListener) listener);
				}
			}
			return manager;
		}
	}

	// Stand-ins for members of the real class.

	public MenuSelectionManager() {
	}

	public void addChangeListener(ChangeListener l) {
	}

	public void removeChangeListener(ChangeListener l) {
	}

	public ChangeListener[] getChangeListeners() {
		return null;
	}
}
