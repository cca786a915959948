package java.awt;

import com.syveza.ajaxswing.core.ClientAgent;

import sun.awt.AppContext;

/**
 * Donor class: ClassPatcher copies its methods getCurrentKeyboardFocusManager (both, in the JDK's
 * order) and setCurrentKeyboardFocusManager into the JDK's java.awt.KeyboardFocusManager. The
 * other members stand for the real class's fields and methods of the same names and descriptors,
 * which those bodies and the other donors use; their bodies are stubs that are never copied.
 *
 * Inside a client agent the current manager is the agent's own (ClientAgent.getFocusManager), so
 * each session keeps its own focus; elsewhere it is the JDK's manager of the application context.
 */
public abstract class KeyboardFocusManager implements KeyEventDispatcher, KeyEventPostProcessor {

	public static KeyboardFocusManager getCurrentKeyboardFocusManager() {
		return getCurrentKeyboardFocusManager(AppContext.getAppContext());
	}

	/**
	 * Locks the class object, the same lock setCurrentKeyboardFocusManager takes around the
	 * context branch, so a lookup that makes the default manager cannot interleave with a
	 * replacement.
	 */
	static synchronized KeyboardFocusManager getCurrentKeyboardFocusManager(AppContext appcontext) {
		ClientAgent agent = ClientAgent.findCurrentInstance();
		if (agent != null) {
			KeyboardFocusManager own = agent.getFocusManager();
			// null while the agent is being made
			if (own != null) {
				return own;
			}
		}
		// The context's manager is keyed by the class object and made once, on the first lookup
		// that finds none.
		KeyboardFocusManager manager = (KeyboardFocusManager) appcontext.get(KeyboardFocusManager.class);
		if (manager == null) {
			manager = new DefaultKeyboardFocusManager();
			appcontext.put(KeyboardFocusManager.class, manager);
		}
		return manager;
	}

	/**
	 * Replaces the current manager (null: a new DefaultKeyboardFocusManager), after the JDK's
	 * permission check; the old manager is told it manages focus no more, the new one that it
	 * does.
	 */
	public static void setCurrentKeyboardFocusManager(KeyboardFocusManager newManager) throws SecurityException {
		checkReplaceKFMPermission();
		KeyboardFocusManager oldManager = null;
		ClientAgent agent = ClientAgent.findCurrentInstance();
		// An agent whose manager is still null falls through, so the application context's manager
		// is replaced, not the agent's.
		if (agent != null && agent.getFocusManager() != null) {
			oldManager = agent.getFocusManager();
			// The agent keeps a manager of its own, so null becomes a new default one at once.
			agent.setFocusManager(newManager != null ? newManager : new DefaultKeyboardFocusManager());
		} else {
			synchronized (KeyboardFocusManager.class) {
				AppContext context = AppContext.getAppContext();
				// When the context holds no manager yet, this lookup makes one, so even a first
				// replacement has an old manager to tell it stops managing focus.
				oldManager = getCurrentKeyboardFocusManager(context);
				if (newManager == null) {
					// the next getCurrentKeyboardFocusManager makes a new default manager
					context.remove(KeyboardFocusManager.class);
				} else {
					context.put(KeyboardFocusManager.class, newManager);
				}
			}
		}
		// Both events are fired after the lock is released, and only for managers that are not
		// null.
		if (oldManager != null) {
			oldManager.firePropertyChange("managingFocus", Boolean.TRUE, Boolean.FALSE);
		}
		if (newManager != null) {
			newManager.firePropertyChange("managingFocus", Boolean.FALSE, Boolean.TRUE);
		}
	}

	// Stand-ins for members of the real class.

	private static void checkReplaceKFMPermission() throws SecurityException {
	}

	static synchronized Component getMostRecentFocusOwner(Window window) {
		return null;
	}

	public Component getFocusOwner() {
		return null;
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
	}
}
