package sun.awt;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Replaces the JDK's class of this name (patched into java.desktop through ajsJava.jar). JDK 13+
 * no longer reads the awt.toolkit and java.awt.graphicsenv properties; this class reads them
 * again, so the toolkit and graphics environment that ClientAgent names are the ones created.
 * Without the properties the platform (X11) classes are created, as the JDK does.
 */
public class PlatformGraphicsInfo {

	/**
	 * Used when the property is unset or blank, and loaded through java.desktop's own loader.
	 */
	private static final String PLATFORM_GE = "sun.awt.X11GraphicsEnvironment";

	private static final String PLATFORM_TOOLKIT = "sun.awt.X11.XToolkit";

	public static GraphicsEnvironment createGE() {
		String name = getProperty("java.awt.graphicsenv");
		try {
			useFontconfigFontManager();
			return (GraphicsEnvironment) newInstance(name != null ? name : PLATFORM_GE, name != null);
		} catch (Exception e) {
			// Any failure becomes an Error that names the class and keeps the cause.
			throw new Error("Graphics environment " + (name != null ? name : PLATFORM_GE) + " could not be created", e);
		}
	}

	public static Toolkit createToolkit() {
		String name = getProperty("awt.toolkit");
		try {
			useFontconfigFontManager();
			return (Toolkit) newInstance(name != null ? name : PLATFORM_TOOLKIT, name != null);
		} catch (Exception e) {
			// AWTError has only a message constructor, so the cause is attached through initCause.
			AWTError error = new AWTError("Toolkit " + (name != null ? name : PLATFORM_TOOLKIT) + " could not be created");
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Headless when no X display is named, or when this JDK has no X11 AWT library.
	 */
	public static boolean getDefaultHeadlessProperty() {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				// Any DISPLAY value, even an empty one, counts as set.
				if (System.getenv("DISPLAY") == null)
					return Boolean.TRUE;
				String[] dirs = System.getProperty("sun.boot.library.path", "").split(File.pathSeparator);
				for (int i = 0; i < dirs.length; i++) {
					if (new File(dirs[i], "libawt_xawt.so").exists())
						return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
		}).booleanValue();
	}

	public static String getDefaultHeadlessMessage() {
		return "\nThis operation needs an X11 display, but the DISPLAY variable is not set"
				+ "\nor this Java runtime lacks its X11 AWT library.";
	}

	/**
	 * Loading libawt sets sun.font.fontmanager to the X11 font manager, whatever the command line
	 * said. That one takes XToolkit's lock, which no other toolkit sets up, and the JVM crashes
	 * on the first font lookup. With a named toolkit the fontconfig font manager is used instead,
	 * which needs no X display; set here, after libawt has loaded (Toolkit's class init loads it)
	 * and before the first font lookup creates the font manager.
	 */
	private static void useFontconfigFontManager() {
		// Checked again on each create call. The property is set only when a toolkit is named, so
		// the platform path keeps the JDK's choice.
		if (getProperty("awt.toolkit") != null) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					return System.setProperty("sun.font.fontmanager", "sun.awt.FcFontManager");
				}
			});
		}
	}

	private static String getProperty(final String key) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				String value = System.getProperty(key);
				// Blank values count as unset, and other values are trimmed: " X " names "X".
				return value == null || value.trim().length() == 0 ? null : value.trim();
			}
		});
	}

	/**
	 * Named classes come through the thread's context class loader (the system one if it has
	 * none), since the project's classes need not sit on the boot path; the platform ones are
	 * java.desktop's own and are found by reflection.
	 */
	private static Object newInstance(final String className, final boolean named) throws Exception {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws Exception {
					Class<?> c;
					if (named) {
						// The context loader of the calling thread, so the thread that creates the
						// toolkit or environment decides which loader is used.
						ClassLoader loader = Thread.currentThread().getContextClassLoader();
						if (loader == null)
							loader = ClassLoader.getSystemClassLoader();
						c = Class.forName(className, true, loader);
					} else {
						c = Class.forName(className);
					}
					// The class needs a no-argument constructor.
					return c.getDeclaredConstructor().newInstance();
				}
			});
		} catch (PrivilegedActionException e) {
			// Unwraps the checked exception, so callers see the real cause.
			throw e.getException();
		}
	}
}
