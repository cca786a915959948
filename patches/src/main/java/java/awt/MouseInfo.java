package java.awt;

import sun.awt.AWTPermissions;
import sun.awt.ComponentFactory;

/**
 * Donor class: ClassPatcher copies its method getPointerInfo into the JDK's java.awt.MouseInfo.
 * The code gives it no change of its own, so it behaves as in the JDK (the toolkit's mouse info
 * peer gives the position). The other members stand for the real class's members of the same
 * names and descriptors; their bodies are stubs that are never copied.
 */
public class MouseInfo {

	/** Where the mouse pointer is, and on which screen. */
	public static PointerInfo getPointerInfo() throws HeadlessException {
		GraphicsEnvironment.checkHeadless();
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkPermission(AWTPermissions.WATCH_MOUSE_PERMISSION);
		}
		// Without a ComponentFactory toolkit the pointer stays at (0, 0) on screen 0.
		Point location = new Point(0, 0);
		int screen = 0;
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		if (toolkit instanceof ComponentFactory) {
			screen = ((ComponentFactory) toolkit).getMouseInfoPeer().fillPointWithCoords(location);
		}
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// With independent screens the index from the peer picks the device directly.
		if (areScreenDevicesIndependent(devices)) {
			return new PointerInfo(devices[screen], location);
		}
		// On a shared desktop the screen is the last one whose bounds hold the point.
		PointerInfo info = null;
		// No break: when bounds overlap, the last device that holds the point wins.
		for (GraphicsDevice device : devices) {
			if (device.getDefaultConfiguration().getBounds().contains(location)) {
				info = new PointerInfo(device, location);
			}
		}
		// null when no screen's bounds hold the point.
		return info;
	}

	// Stand-ins for members of the real class.

	private MouseInfo() {
	}

	private static boolean areScreenDevicesIndependent(GraphicsDevice[] devices) {
		return false;
	}
}
