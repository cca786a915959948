/*
 * Lets callers outside this package create a WDefaultFontCharset for an encoding.
 */
package sun.awt.windows;

public class AjaxSwingWDefaultFontCharset {

    public static WDefaultFontCharset WDefaultFontCharset(String encoding) {
    	return new WDefaultFontCharset(encoding);
    }
}
