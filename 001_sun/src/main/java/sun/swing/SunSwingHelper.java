package sun.swing;

import java.awt.Image;

public class SunSwingHelper {
	
	/**
	 * Returns the same image unchanged; no BufferedImage is extracted from it.
	 */
	public static Image extractBufferedImage( Image i ) {
		return i;
	}
}
