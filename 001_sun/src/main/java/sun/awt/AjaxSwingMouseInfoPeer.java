package sun.awt;

import java.awt.Window;

/**
 * Overrides only the window check; other mouse information comes from DefaultMouseInfoPeer.
 */
public class AjaxSwingMouseInfoPeer extends DefaultMouseInfoPeer {

	/* (non-Javadoc)
	 * @see sun.awt.DefaultMouseInfoPeer#isWindowUnderMouse(java.awt.Window)
	 */
	public boolean isWindowUnderMouse(Window w) {
		// always return false
		return false;
	}
}
