package java.awt;

/**
 * Donor class: ClassPatcher copies its methods isHeadless and checkHeadless into the JDK's
 * java.awt.GraphicsEnvironment. The code gives them no change of their own, so they behave as in
 * the JDK. The other members stand for the real class's fields and methods of the same names and
 * descriptors, which those bodies and the other donors use; their bodies are stubs that are never
 * copied.
 */
public abstract class GraphicsEnvironment {

	/** Whether this JVM has no display, keyboard or mouse (decided once, from java.awt.headless). */
	public static boolean isHeadless() {
		// The copied body calls the real class's getHeadlessProperty, not the stub below, which
		// returns false and is never copied.
		return getHeadlessProperty();
	}

	/** Throws HeadlessException in a headless JVM. */
	static void checkHeadless() throws HeadlessException {
		// MouseInfo.getPointerInfo calls this first, so a headless JVM gets HeadlessException
		// before any pointer lookup.
		if (isHeadless()) {
			throw new HeadlessException();
		}
	}

	// Stand-ins for members of the real class.

	private static boolean getHeadlessProperty() {
		return false;
	}

	public static GraphicsEnvironment getLocalGraphicsEnvironment() {
		return null;
	}

	public abstract GraphicsDevice[] getScreenDevices() throws HeadlessException;
}
