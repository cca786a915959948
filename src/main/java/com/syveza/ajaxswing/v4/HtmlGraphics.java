/*
 * Base for Graphics2D implementations that write HTML into an HTMLPage body instead of drawing
 * pixels. Every append helper checks the outputEnabled flag, and while it is false their output is
 * dropped. Image parts and image URLs are delegated to an ImageUtils bound to the same page.
 * create() builds a new instance of the runtime subclass by reflection and copies state through
 * cloneFrom.
 */
package com.syveza.ajaxswing.v4;

import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.ajaxswing.v4.utils.FontUtils;
import com.syveza.ajaxswing.v4.utils.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Implements html emulation for graphics
 */
public abstract class HtmlGraphics extends Graphics2D {

	/**
	 * Extracts image parts and builds image URLs for this graphics' page.
	 */
	private ImageUtils imageExtractor;

	/**
	 * Only the page is taken from g, and outputEnabled starts as true here, not copied.
	 */
	public HtmlGraphics(HtmlGraphics g) throws IOException {
		this(g.page);
		this.imageExtractor = new ImageUtils(g.page);
	}

	public HtmlGraphics(HTMLPage page) {
		this.page = page;
		this.imageExtractor = new ImageUtils(page);
	}

	public static final Font defaultFont = new Font("Dialog", Font.PLAIN, 12);
	protected static final Composite defaultComposite = AlphaComposite.SrcOver;
	protected static final Stroke defaultStroke = new BasicStroke();
	private final HTMLPage page;
	/**
	 * Gate checked by every append helper and copied by cloneFrom.
	 */
	private boolean outputEnabled = true;

	public void append(char ch) {
		if ( !outputEnabled ) return;
		
		page.getBody().append(ch);
	}

	public void append(int i) {
		if ( !outputEnabled ) return;
		page.getBody().append(i);
	}

	public void append(String s) {
		if ( !outputEnabled ) return;
		page.getBody().append(s);
	}

	public void appendFontStyle(Font font) {
		if ( !outputEnabled || font==null ) {
			return;
		}
		append(FontUtils.generateFontStyleString(font));
	}

	/**
	 * Writes six hex digits without a '#': Color(255,8,0) gives "ff0800", and null gives "000000".
	 */
	public void appendHexColor(Color color) {
		if ( !outputEnabled ) return;		
		if (color == null) {
			color = Color.BLACK;
		}
		appendHexValue(color.getRed());
		appendHexValue(color.getGreen());
		appendHexValue(color.getBlue());
	}

	public void appendHexValue(int i) {
		if ( !outputEnabled ) return;
		String value = Integer.toHexString(i);
		// Single-digit values are padded, so 8 becomes "08"; component values 0-255 always give
		// two digits.
		if (value.length() == 1) {
			append("0");
		}
		append(value);
	}

	public void appendText(String text) {
		if ( !outputEnabled ) return;
		// Spaces and tabs become &nbsp; after escaping so that HTML keeps the whitespace, with
		// each tab as four. For example, "a b" becomes "a&nbsp;b".
		String html = StringEscapeUtils.escapeHtml(text);
		html = html.replace(" ", "&nbsp;");
		html = html.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		append(html);
	}

	/**
	 * Creates a new graphics of the same class for the same page and copies this one's state into it
	 */
	@Override
	public Graphics create() {
		try {
			// The subclass needs a public constructor taking HTMLPage, and any reflection failure
			// is rethrown as a RuntimeException.
			HtmlGraphics g = (HtmlGraphics)getClass().getConstructor(HTMLPage.class).newInstance(page);
			g.cloneFrom(this);
			return g;
		}catch(Exception ex) {
		    throw new RuntimeException("Failed to create graphics", ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getFontMetrics(java.awt.Font)
	 */
	@Override
	public FontMetrics getFontMetrics(Font f) {
		// Metrics come from the default toolkit, whatever font or state this graphics holds.
		return Toolkit.getDefaultToolkit().getFontMetrics(f);
	}

	public Image getImagePart(Image img, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return imageExtractor.getImagePart(img, sx1, sy1, sx2, sy2, observer);
	}

	public String getImageUrl(Image image, boolean keepUntilRestart) {
		return imageExtractor.getImageUrl(image, keepUntilRestart);
	}

	public String getImageUrl(Image image) {
		// Same as passing false, so the image is not kept until restart.
		return imageExtractor.getImageUrl(image, false);
	}

	public HTMLPage getPage() {
		return page;
	}
	
	protected void cloneFrom(HtmlGraphics g) {
		// Only the output flag is copied here, and subclasses can override this to copy their own
		// state.
		this.outputEnabled = g.outputEnabled;
	}

	protected boolean isOutputEnabled() {
		return outputEnabled;
	}

	protected void setOutputEnabled(boolean outputEnabled) {
		this.outputEnabled = outputEnabled;
	}


}
