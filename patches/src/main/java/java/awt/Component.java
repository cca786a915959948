package java.awt;

import com.syveza.ajaxswing.core.ClientAgent;

import java.awt.event.FocusEvent;
import java.awt.image.ImageObserver;
import java.awt.peer.ComponentPeer;
import java.io.Serializable;

import sun.awt.RequestFocusController;

/**
 * Donor class: ClassPatcher copies its methods getTreeLock, getFont and isRequestFocusAccepted
 * into the JDK's java.awt.Component. The other members stand for the real class's fields and
 * methods of the same names and descriptors, which those bodies and the other donors use; their
 * bodies are stubs that are never copied.
 */
public abstract class Component implements ImageObserver, MenuContainer, Serializable {

	static final Object LOCK = null;

	volatile transient ComponentPeer peer;

	transient Container parent;

	private static RequestFocusController requestFocusController;

	/** As in the JDK: the one lock of the whole component tree. */
	public final Object getTreeLock() {
		return LOCK;
	}

	/** As in the JDK: the font of the component, or else of its nearest parent that has one. */
	@java.beans.Transient
	public Font getFont() {
		return getFont_NoClientCode();
	}

	/**
	 * The JDK's test whether a focus request may proceed, refused as well while the current
	 * client agent allows no focus change (it renders the page).
	 */
	private boolean isRequestFocusAccepted(boolean temporary, boolean focusedWindowChangeAllowed, FocusEvent.Cause cause) {
		// Checked first, so while the agent allows no focus change no other rule can accept the
		// request. With no current agent there is no extra restriction.
		ClientAgent agent = ClientAgent.findCurrentInstance();
		if (agent != null && !agent.isFocusChangeAllowed(this)) {
			return false;
		}
		// A component without a peer cannot take focus.
		if (!isVisible() || !isFocusable() || peer == null) {
			return false;
		}
		Window window = getContainingWindow();
		// Also refused when the component is in no window.
		if (window == null || !window.isFocusableWindow()) {
			return false;
		}
		Component owner = KeyboardFocusManager.getMostRecentFocusOwner(window);
		if (owner == null) {
			Component global = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (global != null && global.getContainingWindow() == window) {
				owner = global;
			}
		}
		// With no owner yet, the same component, or a window activation, the request is accepted
		// without asking the controller.
		if (owner == null || owner == this || cause == FocusEvent.Cause.ACTIVATION) {
			return true;
		}
		return requestFocusController.acceptRequestFocus(owner, this, temporary, focusedWindowChangeAllowed, cause);
	}

	// Stand-ins for members of the real class.

	final Font getFont_NoClientCode() {
		return null;
	}

	public boolean isVisible() {
		return false;
	}

	public boolean isFocusable() {
		return false;
	}

	public boolean isEnabled() {
		return false;
	}

	public boolean isOpaque() {
		return false;
	}

	public boolean isFocusOwner() {
		return false;
	}

	public boolean hasFocus() {
		return false;
	}

	Window getContainingWindow() {
		return null;
	}

	public Container getParent() {
		return null;
	}

	public int getWidth() {
		return 0;
	}

	public int getHeight() {
		return 0;
	}

	public Rectangle getBounds(Rectangle rv) {
		return null;
	}

	public Color getForeground() {
		return null;
	}

	public void setForeground(Color c) {
	}

	public Color getBackground() {
		return null;
	}

	public void setBackground(Color c) {
	}

	public void setFont(Font f) {
	}

	public void paint(Graphics g) {
	}

	public void print(Graphics g) {
	}

	public void printAll(Graphics g) {
	}
}
