package sun.font;

import com.syveza.ajaxswing.v4.HtmlGraphics;

import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Donor class: ClassPatcher copies its method handleDraw into the JDK's
 * sun.font.ExtendedTextSourceLabel. The other members stand for the real class's fields and
 * methods of the same names and descriptors, which that body uses; their bodies are stubs that are
 * never copied.
 *
 * A page's graphics (HtmlGraphics) draws no glyph vectors, so text laid out with TextLayout is
 * given to it as a string in the label's font; other graphics draw the glyphs as in the JDK.
 */
abstract class ExtendedTextSourceLabel extends ExtendedTextLabel implements Decoration.Label {

	TextSource source;

	private Font font;

	public void handleDraw(Graphics2D g, float x, float y) {
		if (g instanceof HtmlGraphics) {
			Font previous = g.getFont();
			// The caller's font is put back afterwards, so drawing a label leaves the graphics
			// font as it was.
			g.setFont(font);
			// Only this label's slice of the source characters is drawn: getLength characters
			// starting at getStart.
			g.drawString(new String(source.getChars(), source.getStart(), source.getLength()), x, y);
			g.setFont(previous);
		} else {
			g.drawGlyphVector(getGV(), x, y);
		}
	}

	// Stand-ins for members of the real class.

	private StandardGlyphVector getGV() {
		return null;
	}
}
