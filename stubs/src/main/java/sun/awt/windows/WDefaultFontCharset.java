/*
 * Stand-in for the Windows-only JDK class sun.awt.windows.WDefaultFontCharset, which the Linux
 * JDK 17 does not have. It exists only so AjaxSwingWDefaultFontCharset compiles: it is
 * meant for compiling, not for ajsJava.jar; on Windows the JDK's own class is the one to use.
 */
package sun.awt.windows;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

public class WDefaultFontCharset extends Charset {

	public WDefaultFontCharset(String name) {
		super(name, null);
	}

	public boolean contains(Charset cs) {
		return cs instanceof WDefaultFontCharset;
	}

	public CharsetDecoder newDecoder() {
		throw new UnsupportedOperationException("font charsets only encode");
	}

	/**
	 * This gives a UTF-8 encoder, unlike the JDK's native Windows one.
	 */
	public CharsetEncoder newEncoder() {
		return StandardCharsets.UTF_8.newEncoder();
	}
}
