package sun.awt;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.peer.KeyboardFocusManagerPeer;

/**
 * This is a minimal implementation providing only storage for the focus owner and focused window.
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
    @Override
    public void clearGlobalFocusOwner(Window activeWindow) {
        currentFocusOwner = null;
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
