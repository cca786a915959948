package sun.awt;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.peer.KeyboardFocusManagerPeer;

/**
 * This is a minimal implementation providing storage for the focus owner and focused window, and
 * the focus loss of the owner when the global focus owner is cleared.
 */
public class AjaxSwingKeyboardFocusManagerPeerImpl implements KeyboardFocusManagerPeer {
    protected KeyboardFocusManager manager;
    protected Component currentFocusOwner;
    protected Window currentFocusedWindow;

    /**
     * Leaves manager null.
     */
    public AjaxSwingKeyboardFocusManagerPeerImpl() {
        this( null );
    }
    public AjaxSwingKeyboardFocusManagerPeerImpl( KeyboardFocusManager manager ) {
        this.manager = manager;
    }
    /**
     * The focus owner loses the focus for good, as when a platform clears it: its FOCUS_LOST
     * (no opposite) makes the focus manager clear its owner too.
     */
    @Override
    public void clearGlobalFocusOwner(Window activeWindow) {
        currentFocusOwner = null;
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (owner != null)
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                    new FocusEvent(owner, FocusEvent.FOCUS_LOST, false, null, FocusEvent.Cause.CLEAR_GLOBAL_FOCUS_OWNER));
    }
    @Override
    public Window getCurrentFocusedWindow() {
        return currentFocusedWindow;
    }
    @Override
    public void setCurrentFocusedWindow(Window win) {
        currentFocusedWindow = win;
    }
    @Override
    public Component getCurrentFocusOwner() {
        return currentFocusOwner;
    }
    @Override
    public void setCurrentFocusOwner(Component comp) {
        currentFocusOwner = comp;
    }
}
