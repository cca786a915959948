package java.awt;

import java.util.List;

/**
 * Reads package-level members of java.awt classes for callers in other packages.
 */
public class AWTMethods {

	/**
	 * The window's own icon images, null while none was ever set.
	 */
	public static List<Image> getIconsImages( Window window ) {
		// Returns the window's own list, not a copy, so changes to it reach the window.
		return window.icons;
	}
}
