package java.awt;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The keyboard focus manager of one client agent. KeyboardFocusManager keeps the focus owner,
 * the focused and active window and the focus cycle root in statics that every agent of the JVM
 * would share; this manager keeps them per instance, so the agents' focus does not mix.
 * The inherited setters still run (vetoes, checks, events); the manager follows their
 * property change events, heard first because it registers first.
 */
public class AgentFocusManager extends DefaultKeyboardFocusManager {

	/**
	 * Written only by record, from this manager's own property change events. Volatile, so a read
	 * on any thread sees the last recorded value.
	 */
	private volatile Component focusOwner;
	private volatile Component permanentFocusOwner;
	private volatile Window focusedWindow;
	private volatile Window activeWindow;
	private volatile Container currentFocusCycleRoot;

	public AgentFocusManager() {
		// Registered in the constructor, before anyone else can add a listener, so these fields
		// change before later listeners of the same event run and query the getters.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				record(e.getPropertyName(), e.getNewValue());
			}
		});
	}

	/**
	 * Property names not listed are ignored. A null new value clears the field, as when focus is
	 * cleared.
	 */
	private void record(String property, Object value) {
		if ("focusOwner".equals(property))
			focusOwner = (Component) value;
		else if ("permanentFocusOwner".equals(property))
			permanentFocusOwner = (Component) value;
		else if ("focusedWindow".equals(property))
			focusedWindow = (Window) value;
		else if ("activeWindow".equals(property))
			activeWindow = (Window) value;
		else if ("currentFocusCycleRoot".equals(property))
			currentFocusCycleRoot = (Container) value;
	}

	public Component getFocusOwner() {
		return focusOwner;
	}

	/**
	 * Overridden as well, so inherited code that calls the protected getter reads this instance's
	 * value rather than the shared one.
	 */
	protected Component getGlobalFocusOwner() {
		return focusOwner;
	}

	public Component getPermanentFocusOwner() {
		return permanentFocusOwner;
	}

	protected Component getGlobalPermanentFocusOwner() {
		return permanentFocusOwner;
	}

	public Window getFocusedWindow() {
		return focusedWindow;
	}

	protected Window getGlobalFocusedWindow() {
		return focusedWindow;
	}

	public Window getActiveWindow() {
		return activeWindow;
	}

	protected Window getGlobalActiveWindow() {
		return activeWindow;
	}

	public Container getCurrentFocusCycleRoot() {
		return currentFocusCycleRoot;
	}

	protected Container getGlobalCurrentFocusCycleRoot() {
		return currentFocusCycleRoot;
	}
}
