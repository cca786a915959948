package javax.swing;

import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.gui.AjaxSwingUIManager;
import com.syveza.core.TraceMgr;

import java.io.Serializable;

import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.plaf.metal.MetalLookAndFeel;

import sun.swing.DefaultLookup;

/**
 * Donor class: ClassPatcher copies its two setLookAndFeel methods (in the JDK's order) into the
 * JDK's javax.swing.UIManager. The other members stand for the real class's fields and methods of
 * the same names and descriptors, which those bodies use; their bodies are stubs that are never
 * copied.
 *
 * The look and feel trap: while the AjaxSwing look and feel is installed
 * (AjaxSwingUIManager.LFInstalled, which ClientAgent's installLFTrap makes sure of before the
 * application starts), both methods do nothing for a client agent with agent.allowLFChange=false;
 * otherwise they behave as in the JDK. (AjaxSwingUIManager installs its look and feel only while
 * LFInstalled is false, so its own calls are never refused.)
 */
public class UIManager implements Serializable {

	public static void setLookAndFeel(LookAndFeel newLookAndFeel) throws UnsupportedLookAndFeelException {
		ClientAgent agent = ClientAgent.findCurrentInstance();
		// An unset agent.allowLFChange counts as true. A refused call returns quietly, with no
		// exception, so the caller cannot tell it was ignored.
		if (agent != null && AjaxSwingUIManager.LFInstalled && !agent.getProps().getBooleanProperty(AjaxSwingProperties.AGENT_ALLOW_LF_CHANGE, true)) {
			TraceMgr.trace("UIManager.setLookAndFeel ignored: agent.allowLFChange=false", 4);
			return;
		}
		// null passes this check and clears the look and feel below.
		if (newLookAndFeel != null && !newLookAndFeel.isSupportedLookAndFeel()) {
			throw new UnsupportedLookAndFeelException(newLookAndFeel.toString() + " not supported on this platform");
		}
		LAFState state = getLAFState();
		LookAndFeel previous = state.lookAndFeel;
		// The previous look and feel is uninitialized before the new one initializes.
		if (previous != null) {
			previous.uninitialize();
		}
		state.lookAndFeel = newLookAndFeel;
		if (newLookAndFeel == null) {
			state.setLookAndFeelDefaults(null);
		} else {
			DefaultLookup.setDefaultLookup(null);
			newLookAndFeel.initialize();
			state.setLookAndFeelDefaults(newLookAndFeel.getDefaults());
		}
		// false: no support object is made here; without registered listeners no event fires.
		SwingPropertyChangeSupport listeners = state.getPropertyChangeSupport(false);
		if (listeners != null) {
			listeners.firePropertyChange("lookAndFeel", previous, newLookAndFeel);
		}
	}

	@SuppressWarnings("deprecation")
	public static void setLookAndFeel(String className)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
		ClientAgent agent = ClientAgent.findCurrentInstance();
		// Checked before the class lookup too, so a refused name is never loaded or instantiated.
		if (agent != null && AjaxSwingUIManager.LFInstalled && !agent.getProps().getBooleanProperty(AjaxSwingProperties.AGENT_ALLOW_LF_CHANGE, true)) {
			TraceMgr.trace("UIManager.setLookAndFeel ignored: agent.allowLFChange=false", 4);
			return;
		}
		LookAndFeel lookAndFeel;
		// The string must match exactly; any other name, Metal's subclasses among them, goes
		// through the class lookup.
		if ("javax.swing.plaf.metal.MetalLookAndFeel".equals(className)) {
			// The default look and feel is made directly, without a class lookup.
			lookAndFeel = new MetalLookAndFeel();
		} else {
			// Lookup and instantiation exceptions reach the caller; a class that is not a
			// LookAndFeel throws ClassCastException here.
			lookAndFeel = (LookAndFeel) SwingUtilities.loadSystemClass(className).newInstance();
		}
		// This repeats the trap check, which the call above has already passed.
		setLookAndFeel(lookAndFeel);
	}

	// Stand-ins for members of the real class.

	private static LAFState getLAFState() {
		return null;
	}

	private static class LAFState {
		LookAndFeel lookAndFeel;

		void setLookAndFeelDefaults(UIDefaults x) {
		}

		public synchronized SwingPropertyChangeSupport getPropertyChangeSupport(boolean create) {
			return null;
		}
	}
}
