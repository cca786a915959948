/*
 * Unwraps a painter's multi-resolution cached image to its base image; other images, including
 * null, are returned unchanged.
 */
package sun.swing;

import java.awt.Image;

public class SunSwingHelper {
	 public static Image extractBufferedImage(Image img) {
		 if (img instanceof CachedPainter.PainterMultiResolutionCachedImage) {
			 return ((CachedPainter.PainterMultiResolutionCachedImage) img).getBaseImage();
	         }
		 return img;
	 }
}
