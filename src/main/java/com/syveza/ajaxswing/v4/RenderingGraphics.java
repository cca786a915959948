/*
 * Turns Graphics drawing calls into absolutely positioned HTML elements, which are appended to the
 * page output instead of being painted as pixels. Lines become one-pixel divs, and diagonals
 * become pairs of CSS border triangles. Rectangles become four lines or one bordered div, images
 * become an img element or a div with a background-image URL, and text becomes a styled div. Every
 * emitted position adds getTranslateX/Y, while clip tests use the untranslated arguments; most
 * drawing methods emit nothing when the inherited clip is empty. Inherited state links calls:
 * fillRect records diagonalBackground, which a later diagonal drawLine reads, and fillPolygon can
 * shift translateX or translateY for all later output.
 */
package com.syveza.ajaxswing.v4;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.ajaxswing.v4.utils.ComponentUtils;
import com.syveza.ajaxswing.v4.utils.FontUtils;
import com.syveza.core.TraceMgr;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import sun.swing.SunSwingHelper;

/**
 * Many Graphics2D operations here only log a warning through TraceMgr and return; the rest reduce
 * to drawLine, fillRect, drawImage or drawString.
 */
public class RenderingGraphics extends AbstractRenderingGraphics {

	/**
	 * Upper bound, in pixels per space, for the word-spacing correction in appendFontCalibration;
	 * a larger need switches to letter spacing.
	 */
	private static double MAX_WORD_SPACING = 1.5;
	/**
	 * Cap, in pixels per character, on the letter-spacing correction.
	 */
	private static double MAX_LETTER_SPACING = 1.0;

	public RenderingGraphics(HTMLPage page) {
		super(page);
	}

	/**
	 * Only RoundRectangle2D shapes produce output; their bounds and arcs are truncated to int and
	 * sent to drawRoundRect.
	 */
	public void draw(Shape s) {
		if (clip != null && clip.isEmpty()) {
			return;
		}
		if (s instanceof RoundRectangle2D) {
			RoundRectangle2D r = (RoundRectangle2D) s;
			drawRoundRect((int) r.getMinX(), (int) r.getMinY(), (int) r
					.getWidth(), (int) r.getHeight(), (int) r.getArcWidth(),
					(int) r.getArcHeight());
		}
	}

	public void drawArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		TraceMgr
				.trace(
						this,
						"AjaxSwing NOT IMPLEMENTED: drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)",
						TraceMgr.DEFAULT_WARNING_LEVEL);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		TraceMgr
				.trace(
						this,
						"AjaxSwing NOT IMPLEMENTED: drawGlyphVector(GlyphVector g, float x, float y)",
						TraceMgr.DEFAULT_WARNING_LEVEL);
	}

	/**
	 * Delegates with a null observer, so the image is drawn at its own size at (x, y).
	 */
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		drawImage(img, x, y, null);
	}

	public boolean drawImage(Image img, AffineTransform xform,
			ImageObserver obs) {
		TraceMgr
				.trace(
						this,
						"AjaxSwing NOT IMPLEMENTED: drawImage(Image img, AffineTransform xform, ImageObserver obs)",
						TraceMgr.DEFAULT_WARNING_LEVEL);
		return false;
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor,
			ImageObserver observer) {
		// The background style is built from the current getColor() value. Because that string is
		// longer than two characters, it forces the img-element path in the main overload.
		return drawImage(img, x, y, observer, 
				"background-color:rgb(" + getColor().getRed() + ","
						+ getColor().getGreen() + "," + getColor().getBlue()
						+ ");");
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		// With empty styles and no extra class, the element type depends only on an unknown width,
		// the titled-pane button case and the button-background URL.
		return drawImage(img, x, y, observer, "", null);
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer,
			String additionalStyles) {
		return drawImage(img, x, y, observer, additionalStyles, null);
	}

	/**
	 * Always returns true. Nothing is emitted for an empty clip, a null image, a null URL or an
	 * image wholly outside the clip.
	 */
	public boolean drawImage(Image img, int x, int y, ImageObserver observer,
			String additionalStyles, String additionalClass) {
		if (clip != null && clip.isEmpty()) {
			return true; // ignore clip
		}
		if (img == null) {
			return true;
		}

		// The helper's result replaces img before the URL lookup and the size reads.
		img = SunSwingHelper.extractBufferedImage(img);
		String url = getImageUrl(img);
		// Without a URL there is nothing to reference, so the call ends without output.
		if (url == null) {
			return true;
		}

		String clipCss = "";
		Rectangle imgRect = new Rectangle();
		imgRect.width = img.getWidth(observer);
		imgRect.height = img.getHeight(observer);

		// Image.getWidth returns -1 while the width is unknown; an img element can then size
		// itself, whereas a div would need explicit dimensions.
		boolean useImg = (imgRect.width == -1);

		// Hack for Resizeable JButtons
		if (observer instanceof JButton) {
			// When the helper reports the button's parent as a titled pane, the image is forced to
			// a 19×19 img element and any styles passed in are replaced.
			if (ComponentUtils.isTitledPane(((JButton) observer).getParent())) {
				useImg = true;
				additionalStyles = "width:19px;height:19px;";
			}
		}
		// For example, "" from the plain overload keeps the div path, while
		// "width:16px;height:16px;" from the sized overloads forces an img.
		if (additionalStyles != null && additionalStyles.length() > 2) {
			useImg = true;
		}

		if (clip != null) {
			imgRect.x = x;
			imgRect.y = y;
			// The 32px fallback feeds the clip test. In the div path it also becomes the emitted
			// size.
			imgRect.width = (imgRect.width == -1) ? 32 : imgRect.width;
			imgRect.height = (imgRect.height == -1) ? 32 : imgRect.height;
			if (!clip.contains(imgRect)) {
				if (!clip.intersects(imgRect))
					return true;
				// The values follow CSS clip:rect(top, right, bottom, left), relative to the image
				// origin. For a clip of (10,10,50,50) and an image at (0,0), the result is
				// clip:rect(10px, 60px, 60px, 10px).
				clipCss = "clip:rect(" + (clip.y - imgRect.y) + "px, "
						+ ((clip.x + clip.width) - imgRect.x) + "px, "
						+ ((clip.y + clip.height) - imgRect.y) + "px, "
						+ (clip.x - imgRect.x) + "px);";
			}
		}

		String css = "htmlImage";
		if (additionalClass != null && additionalClass.length() > 0) {
			css += " " + additionalClass;
		}
		// Hack to Prevent Button Background
		if (url.endsWith("ajaxswing/laf/icons/button.gif")) {
			css = "buttonBackground htmlImage";
			useImg = false;
		}

		if (useImg) {
			append("<img class=\"");
			append(css);
			append("\" style=\"position:absolute;left:");
		} else {
			append("<div class=\"");
			append(css);
			append("\" style=\"position:absolute;left:");
		}

		// Translation is added only here, at output, because clip and imgRect are compared in
		// untranslated coordinates.
		append(getTranslateX() + x);
		append("px;top:");
		append(getTranslateY() + y);
		append("px;");
		append(clipCss);
		append(";");
		if (useImg) {
			append(additionalStyles);

			append("\"");
			append(" src=\"");
			append(url);
			append("\" >");
		} else {

			// A background image does not size its div, so the measured (or 32px fallback) width
			// and height are written out.
			append(";width:");
			append(imgRect.width);
			append("px;height:");
			append(imgRect.height);
			append("px;");

			append(additionalStyles);

			append("background-image:url('");
			append(url);
			append("');background-repeat:no-repeat\" >");
			append("</div>");
		}

		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			Color bgcolor, ImageObserver observer) {
		// The width and height are passed as CSS, so the browser scales the image; this path
		// always emits an img element.
		return drawImage(
				img,
				x,
				y,
				observer,
				"width:" + width + "px;height:" + height + "px;"
						+ "background-color:rgb(" + getColor().getRed() + ","
						+ getColor().getGreen() + "," + getColor().getBlue()
						+ ");");
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver observer) {
		return drawImage(img, x, y, observer, "width:" + width + "px;height:"
				+ height + "px;");
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver observer, String additionalClass) {
		return drawImage(img, x, y, observer, "width:" + width + "px;height:"
				+ height + "px;", additionalClass);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color bgcolor,
			ImageObserver observer) {
		// The source rectangle is cut out first. The destination size then becomes CSS, for
		// example dx1=10, dx2=30 gives width:20px.
		img = getImagePart(img, sx1, sy1, sx2, sy2, observer);
		return drawImage(img, dx1, dy1, observer, "width:" + (dx2 - dx1)
				+ "px;height:" + (dy2 - dy1) + "px;");
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		img = getImagePart(img, sx1, sy1, sx2, sy2, observer);
		return drawImage(img, dx1, dy1, observer, "width:" + (dx2 - dx1)
				+ "px;height:" + (dy2 - dy1) + "px;");
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		drawLine(x1, y1, x2, y2, false, ComponentGraphics.LinePlace.NONE);
	}

	/**
	 * Coordinates are used as given, without translation; drawLine passes values that are already
	 * translated. The direction selects the cursor, for example "nw" gives cursor:nw-resize. No
	 * clip check is made here.
	 */
	public void drawResizableCorner(int x, int y, String direction) {
		append("<div class=\"corner\" style=\"position:absolute;left:");
		append(x);
		append("px;top:");
		append(y);
		append("px;width:1px;height:1px;");
		append("background-color:#");
		appendHexColor(getColor());
		append(";");
		append("cursor:");
		append(direction);
		append("-resize;\"></div>");
	}

	public void drawResizableLeftTopCorner(int x, int y) {
		drawResizableCorner(x, y, "nw");
	}

	public void drawResizableRightTopCorner(int x, int y) {
		drawResizableCorner(x, y, "ne");
	}

	public void drawResizableLeftBottomCorner(int x, int y) {
		drawResizableCorner(x, y, "sw");
	}

	public void drawResizableRightBottomCorner(int x, int y) {
		drawResizableCorner(x, y, "se");
	}

	// TODO fix Diagonal part if wider than 1px
	public void drawLine(int x1, int y1, int x2, int y2, Boolean paintResizable,
			ComponentGraphics.LinePlace linePlace) {
		// Chooses among three shapes: vertical (x1 equals x2, or x1 + x2 is -1, for example 0 and
		// -1), horizontal (the same test on y) and diagonal. With paintResizable, horizontal and
		// vertical lines get one-pixel resize corners at both ends, chosen by linePlace.
		if (clip != null && clip.isEmpty()) {
			return;
		}
		// The same pair of tests on y inside separates diagonals from horizontal lines.
		if (x1 != x2 && x2 + x1 != -1) {
			if ((y2 != y1 && y2 + y1 != -1)) {
				// The diagonal is built from two zero-height divs whose solid borders, with one
				// side transparent, form right triangles. The first triangle uses the current
				// color; the second uses diagonalBackground and is shifted one pixel, so it covers
				// all but a thin slanted edge of the first.
				append("<div style=\"position:absolute;left:");
				boolean rev = false;
				// The endpoint nudges depend on direction. For example, (0,0)-(10,10) becomes
				// x1=2, y1=2, x2=11, y2=11 with rev=true, giving an outer div at translate+(1,1)
				// and border-width 0px 9px 9px 0px.
				if (x2 > x1) {
					x2++;
					y2--;
				}
				if (y2 <= y1) {
					y1++;
					y2++;
				}
				String dir = "left";
				// rev picks the triangle orientation: when it is true, the bottom border is
				// colored and dir marks the right side transparent. Otherwise the right border is
				// colored and the top is made transparent.
				if (y1 > y2 && x2 < x1) {
					rev = true;
					dir = "right";
				}
				if (y1 < y2 && x2 < x1) {
					x1 += 2;
					y1++;
					y2 += 3;
				}
				if (y1 < y2 && x1 < x2) {
					x1 += 2;
					y1 += 2;
					y2 += 2;
					rev = true;
					dir = "right";
				}
				String cdir = "bottom";
				if (!rev) {
					cdir = "right";
				}
				append(getTranslateX() + Math.min(x1, x2) - 1);
				append("px;top:");
				append(getTranslateY() + Math.min(y1, y2) - 1);
				append("px\">");
				append("<div style=\"position:absolute;left:0px;top:0px;height:0px;border-"
						+ dir + "-color:transparent;border-style:solid;"
						+ "border-width: ");
				// The border-width order is top, right, bottom, left. The vertical extent goes on
				// top when rev is false and on the bottom when it is true; the horizontal extent
				// always goes on the right.
				append((!rev ? Math.abs(y1 - y2) : 0));
				append("px ");
				append(Math.abs(x1 - x2));
				append("px ");
				append((rev ? Math.abs(y1 - y2) : 0));
				append("px ");
				append((0));
				append("px;");

				append("border-" + cdir + "-color:#");
				appendHexColor(getColor());
				if (!rev)
					append(";border-top-color: transparent;");

				append("\"></div>");

				// The covering triangle repeats the same geometry. Its left offset is -1px when
				// rev is true and 1px otherwise.
				append("<div style=\"position:absolute;left:0px;top:0px;height:0px;border-"
						+ dir + "-color:transparent;border-style:solid;"
						+ "border-width: ");
				append((!rev ? Math.abs(y1 - y2) : 0));
				append("px ");
				append(Math.abs(x1 - x2));
				append("px ");
				append((rev ? Math.abs(y1 - y2) : 0));
				append("px ");
				append((0));
				append("px;");
				append("border-" + cdir + "-color:#");
				appendHexColor(diagonalBackground);
				if (!rev)
					append(";border-top-color: transparent;");
				append(";left:");
				if (rev)
					append("-");
				append("1px;\"></div>");
				append("</div>");

			} else {

				// Applies only when the clip shape is a Path2D and y1 is below 10. The horizontal
				// line is then cut into the pieces that lie inside the shape.
				if (clipShape != null && clipShape instanceof Path2D
						&& y1 < 10) {
					// need to split horizontal line to seqments
					try {
						Path2D path = (Path2D) clipShape;
						clipShape.contains(x1, y1, 1, 1);
						Area clipArea = new Area(clipShape);

						// The strip is built in translated coordinates because the clip shape is
						// compared there; the resulting vertices are translated back before
						// drawing.
						clipArea.intersect(new Area(new Rectangle(x1
								+ getTranslateX(), y1 + getTranslateY(),
								Math.abs(x1 - x2), 1)));
						PathIterator i = clipArea.getPathIterator(null);
						// Clearing clipShape makes the recursive drawLine calls take the plain
						// rectangular-clip branch instead of splitting again; it is restored
						// before returning.
						clipShape = null;
						double coords[] = new double[6];
						Point from = null;
						while (!i.isDone()) {
							i.currentSegment(coords);
							// Only vertices on the line's row (or at translateY) count. Each pair
							// becomes one segment, and after a pair an extra next() skips one
							// vertex.
							if (coords[1] == getTranslateY()
									|| coords[1] == getTranslateY() + y1) {

								if (from == null) {
									from = new Point(
											(int) (coords[0] - getTranslateX()),
											(int) (coords[1] - getTranslateY()));
								} else {
									drawLine(from.x, from.y,
											(int) (coords[0] - getTranslateX()),
											(int) (coords[1] - getTranslateY()));
									from = null;
									i.next();
								}
							}
							i.next();
						}
						clipShape = path;
						return;
					} catch (Exception e) {
					}
				} else {
					// Endpoints are ordered and clamped to the clip's horizontal span, and the
					// line is dropped when y1 lies above or below the clip. A y1 exactly on the
					// clip's bottom edge is still drawn.
					if (clip != null) { // ignore drawings out of clip
						int clipLeft = clip.x;
						int clipRight = clip.x + clip.width;
						if (x1 > x2) {
							int tmp = x1;
							x1 = x2;
							x2 = tmp;
						}
						if (x1 < clipLeft) {
							x1 = clipLeft;
						}
						if (x2 > clipRight) {
							x2 = clipRight;
						}
						if (clip.y > y1 || clip.y + clip.height < y1) {
							return;
						}
					}
				}
				// Reached after clamping, or when the splitting above throws. All output positions
				// include translation from here on.
				int top = getTranslateY() + y1;
				int left = getTranslateX() + Math.min(x1, x2);
				// Both endpoints are inclusive, so x1=3 and x2=7 give a 5px div; the result is
				// then capped at clip.width.
				int width = Math.abs(x1 - x2) + 1;
				if (clip != null && width > clip.width) {
					width = clip.width;
				}
				boolean corneredFlag = false;
				// Corners take one pixel at each end. For a 10px line at left 5, the corner is at
				// 5, the body spans 6 with width 8, and after restoring, the right corner goes at
				// 5+10-1=14.
				if (paintResizable && width > 1) {
					switch (linePlace) {
					case TOP:
						drawResizableLeftTopCorner(left, top);
						break;
					case BOTTOM:
						drawResizableLeftBottomCorner(left, top);
						break;
					default:
						break;
					}
					left++;
					width = width - 2;
					corneredFlag = true;
				}
				append("<div class=\"hl\" style=\"position:absolute;top:");
				append(top);
				append("px;left:");
				append(left);
				append("px;height:");
				append("1px;width:");
				append(width);
				append("px;background-color:#");
				appendHexColor(getColor());
				// Horizontal edges get the n-resize cursor and vertical ones e-resize, so the
				// whole edge acts as a resize handle.
				append(paintResizable ? ";cursor:n-resize" : "");
				append("\"></div>");
				if (paintResizable && corneredFlag) {
					left--;
					width += 2;
					switch (linePlace) {
					case TOP:
						drawResizableRightTopCorner(left + width - 1, top);
						break;
					case BOTTOM:
						drawResizableRightBottomCorner(left + width - 1, top);
						break;
					default:
						break;
					}
				}
			}
		} else {
			// This branch mirrors the horizontal clamp: y is ordered and clamped to the clip's
			// vertical span, and x1 outside the clip's horizontal span drops the line.
			if (clip != null) { // ignore drawings out of clip
				int clipTop = clip.y;
				int clipBottom = clip.y + clip.height;
				if (y1 > y2) {
					int tmp = y1;
					y1 = y2;
					y2 = tmp;
				}
				if (y1 < clipTop) {
					y1 = clipTop;
				}
				if (y2 > clipBottom) {
					y2 = clipBottom;
				}
				if (clip.x > x1 || clip.x + clip.width < x1) {
					return;
				}
			}
			int top = getTranslateY() + Math.min(y1, y2);
			int left = getTranslateX() + x1;
			int height = Math.abs(y1 - y2) + 1;
			if (clip != null && height > clip.height) {
				height = clip.height;
			}
			boolean corneredFlag = false;
			// For LEFT the corners are nw at the top and sw at the bottom; for RIGHT they are ne
			// and se. Other places get none but still lose the two end pixels.
			if (paintResizable && height > 1) {
				switch (linePlace) {
				case LEFT:
					drawResizableLeftTopCorner(left, top);
					break;
				case RIGHT:
					drawResizableRightTopCorner(left, top);
					break;
				default:
					break;
				}
				top++;
				height = height - 2;
				corneredFlag = true;
			}
			append("<div class=\"vl\" style=\"position:absolute;left:");
			append(left);
			append("px;top:");
			append(top);
			append("px;");
			append("width:1px;height:");
			append(height);
			append("px;");
			append("background-color:#");
			appendHexColor(getColor());
			append(paintResizable ? ";cursor:e-resize" : "");
			append("\"></div>");
			if (paintResizable && corneredFlag) {
				top--;
				height += 2;
				switch (linePlace) {
				case LEFT:
					drawResizableLeftBottomCorner(left, top + height - 1);
					break;
				case RIGHT:
					drawResizableRightBottomCorner(left, top + height - 1);
					break;
				default:
					break;
				}
			}
		}
	}

	public void drawOval(int x, int y, int width, int height) {
		TraceMgr.trace(this,
				"AjaxSwing NOT IMPLEMENTED: drawOval(int x, int y, int width, int height)",
				TraceMgr.DEFAULT_WARNING_LEVEL);
	}

	/**
	 * Polygons with any other point count go to fillPolygon, which also draws only the edges, one
	 * drawLine per side.
	 */
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		// fillPolygon fills a triangle with a horizontal side; its outline is three lines
		if (nPoints == 3) {
			for (int i = 0; i < 3; i++)
				drawLine(xPoints[i], yPoints[i], xPoints[(i + 1) % 3], yPoints[(i + 1) % 3]);
			return;
		}
		fillPolygon(xPoints, yPoints, nPoints);
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		TraceMgr
				.trace(
						this,
						"AjaxSwing NOT IMPLEMENTED: drawPolyline(int[] xPoints, int[] yPoints, int nPoints)",
						TraceMgr.DEFAULT_WARNING_LEVEL);
	}

	public void drawRect(int x, int y, int width, int height) {
		drawRect(x, y, width, height, "");
	}

	public void drawRect(int x, int y, int width, int height,
			String additionalStyles) {
		if (clip != null && clip.isEmpty()) {
			return;
		}
		// Each flag marks an edge that lies outside the clip and is therefore not drawn.
		boolean disableLeft = false;
		boolean disableTop = false;
		boolean disableRight = false;
		boolean disableBottom = false;
		if (clip != null) {
			int clipLeft = clip.x;
			int clipRight = clip.x + clip.width;

			int clipTop = clip.y;
			int clipBottom = clip.y + clip.height;

			if (x < clipLeft) {
				disableLeft = true;
			}
			if (y < clipTop) {
				disableTop = true;
			}
			// The test uses the original x, before the left-edge shift. For example, x=5, width=20
			// and a clip spanning x 10–20 give x=10 and width 10.
			if (x + width > clipRight) {
				disableRight = true;
			}
			if (y + height > clipBottom) {
				disableBottom = true;
			}

			// A cut edge moves to the clip's; the far edges are measured from the near ones.
			if (disableLeft) {
				width -= clipLeft - x;
				x = clipLeft;
			}
			if (disableTop) {
				height -= clipTop - y;
				y = clipTop;
			}
			if (disableRight) {
				width = clipRight - x;
			}
			if (disableBottom) {
				height = clipBottom - y;
			}
		}

		// The string "paintResizable" is a flag, not CSS. It is cleared so the four-line path is
		// taken with resize decorations.
		Boolean paintResizable = false;
		// Used for Resizable Modules
		if (additionalStyles != null
				&& additionalStyles.equals("paintResizable")) {
			paintResizable = true;
			additionalStyles = null;
		}
		if (additionalStyles == null || additionalStyles.length() == 0) {
			if (!disableTop) {
				// Each edge passes its own LinePlace so its corners and cursor match its side.
				drawLine(x, y, x + width, y, paintResizable, ComponentGraphics.LinePlace.TOP);
			}
			if (!disableLeft) {
				drawLine(x, y, x, y + height, paintResizable, ComponentGraphics.LinePlace.LEFT);
			}
			if (!disableBottom) {
				drawLine(x, y + height, x + width, y + height, paintResizable,
						ComponentGraphics.LinePlace.BOTTOM);
			}
			if (!disableRight) {
				drawLine(x + width, y, x + width, y + height, paintResizable,
						ComponentGraphics.LinePlace.RIGHT);
			}
		} else {
			// Any other style, such as border-radius from drawRoundRect, gives one bordered div.
			// Its transparent background comes after fillRect's own background-color, so it wins
			// in CSS.
			fillRect(
					x,
					y,
					width,
					height,
					"background-color:transparent;border-style:solid;border-width:"
							+ 1
							+ "px;"
							+ "border-color:rgb("
							+ getColor().getRed()
							+ ","
							+ getColor().getGreen()
							+ ","
							+ getColor().getBlue() + ");" + additionalStyles);
		}
	}

	public void drawRenderableImage(RenderableImage img,
			AffineTransform xform) {
		TraceMgr
				.trace(
						this,
						"AjaxSwing NOT IMPLEMENTED: drawRenderableImage(RenderableImage img, AffineTransform xform)",
						TraceMgr.DEFAULT_WARNING_LEVEL);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		TraceMgr
				.trace(
						this,
						"AjaxSwing NOT IMPLEMENTED: drawRenderedImage(RenderedImage img, AffineTransform xform)",
						TraceMgr.DEFAULT_WARNING_LEVEL);
	}

	public void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		if (clip != null && clip.isEmpty()) {
			return;
		}
		// Only arcWidth becomes the CSS border-radius.
		drawRect(x, y, width, height, "border-radius:" + arcWidth + "px;");
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		drawString(iterator, (int) x, (int) y);
	}

	/**
	 * The whole run is drawn with the attributes at the iterator's final position, that is, those
	 * of its last character. Color and font are restored afterwards.
	 */
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		if (iterator == null)
			throw new NullPointerException("AttributedCharacterIterator is null");
		StringBuilder sb = new StringBuilder();
		// Collects every character of the iterator's range; an empty range gives DONE, which is
		// not appended.
		if (iterator.first() != CharacterIterator.DONE)
			sb.append(iterator.current());
		// For begin 0 and end 3, first() yields index 0, and the loop calls next() twice to reach
		// index 2 before stopping.
		while (iterator.getIndex() < iterator.getEndIndex() - 1) {
			sb.append(iterator.next());
		}

		// The map returned holds the previous values, so passing it back restores exactly the
		// properties that were changed.
		Map<AttributedCharacterIterator.Attribute, Object> oldGraphicsProperties = applyTextAttributes(iterator
				.getAttributes());

		this.drawString(sb.toString(), x, y);

		applyTextAttributes(oldGraphicsProperties);
	}

	/**
	 * Only FOREGROUND and FONT are applied; other keys and null values are ignored. The result
	 * maps each applied key to the value it replaced.
	 */
	private Map<AttributedCharacterIterator.Attribute, Object> applyTextAttributes(
			Map<AttributedCharacterIterator.Attribute, Object> attMap) {
		Map<AttributedCharacterIterator.Attribute, Object> appliedMap = new HashMap<AttributedCharacterIterator.Attribute, Object>();

		for (AttributedCharacterIterator.Attribute attributeKey : attMap.keySet()) {
			Object oldVal = null;
			Object attributeVal = attMap.get(attributeKey);

			if (attributeVal == null) {
				continue;
			}

			if (attributeKey == TextAttribute.FOREGROUND) {
				oldVal = this.getColor();
				this.setColor((Color) attributeVal);
			} else if (attributeKey == TextAttribute.FONT) {
				oldVal = this.getFont();
				this.setFont((Font) attributeVal);
			}

			// A previous value of null is not recorded, so it is not restored.
			if (oldVal != null) {
				appliedMap.put(attributeKey, oldVal);
			}

		}
		return appliedMap;
	}

	public void drawString(String str, float x, float y) {
		this.drawString(str, (int) x, (int) y);
	}

	public void drawString(String str, int x, int y) {
		this.drawString(str, x, y, SwingConstants.LEFT);
	}

	public void drawString(String str, int x, int y, String additionalClass) {
		this.drawString(str, x, y, SwingConstants.LEFT, additionalClass);
	}

	public void drawString(String str, int x, int y, int hAlign) {
		this.drawString(str, x, y, hAlign, null);
	}

	/**
	 * hAlign is used only to choose text alignment; the overloads above without it pass 2, which
	 * gives left alignment.
	 */
	public void drawString(String str, int x, int y, int hAlign,
			String additionalClass) {
		if (clip != null && clip.isEmpty()) {
			return;
		}
		// The box starts at the baseline minus the ascent, so y acts as a baseline as in
		// Graphics.drawString; its width and height come from the font metrics.
		FontMetrics metrics = getFontMetrics(getFont());
		Rectangle bounds = new Rectangle();
		bounds.x = x;
		bounds.y = y - metrics.getAscent();
		bounds.width = metrics.stringWidth(str);
		bounds.height = metrics.getHeight();

		// Text wholly outside the clip emits nothing. Text only partly inside gets a clip:rect
		// further down.
		if (clip != null && !(clip.contains(bounds) || clip.intersects(bounds))) {
			return;
		}
		append("<div class=\"htmlString");
		if (additionalClass != null && additionalClass.length() > 0) {
			this.append(" ");
			this.append(additionalClass);
		}
		append("\" style=\"position:absolute;left:");
		append(getTranslateX() + bounds.x);
		append("px;top:");
		append(getTranslateY() + bounds.y);
		append("px;width:");
		append(bounds.width);
		// Wrapping is prevented so the browser keeps the text on one line within the measured
		// width.
		append("px;white-space:nowrap;");
		append("text-align:");
		// 4 selects right alignment, anything else left
		switch (hAlign) {
		case SwingConstants.RIGHT:
			append("right");
			break;
		default:
			append("left");
			break;
		}

		append(";");
		appendFontStyle(getFont());
		// The spacing correction comes after the font style, so it is applied to that font.
		appendFontCalibration(str, bounds.width, getFont());
		append(";");
		append("color:#");
		appendHexColor(getColor());
		if (clip != null && !clip.contains(bounds)) {
			append(";clip:rect("
					+ (clip.y - bounds.y)
					+ "px, "
					+ ((clip.x + clip.width) - bounds.x)
					+ "px, "
					+ ((clip.y + clip.height) - bounds.y)
					+ "px, "
					+ (clip.x - bounds.x)
					+ "px);");
		}

		append("\">");

		// A string starting with "<html>" and longer than six characters has its leading '<'
		// replaced, for example "<html>Hi" becomes "&lt;html>Hi".
		if (str != null && str.length() > 6
				&& str.substring(0, 6).equalsIgnoreCase("<html>")) {
			str = "&lt;" + str.substring(1);
		}
		// When underlineCharAt is in range, that character alone is wrapped in <u> through append;
		// an index out of range falls back to plain text.
		if (underlineCharAt == null) {
			appendText(str);
		} else {
			int index = underlineCharAt.intValue();
			if (index < 0 || index >= str.length()) {
				appendText(str);
			} else {
				appendText(str.substring(0, index));
				append("<u>" + str.charAt(index) + "</u>");
				appendText(str.substring(index + 1));
			}
		}
		append("</div>");
	}

	private void appendFontCalibration(String str, int width, Font font) {
		if (str.length() < 3) {
			return;
		}
		// The coefficient is looked up per font name, size and whether capitals dominate. Strings
		// under three characters skip the correction.
		Double coef = ClientAgent.getCurrentInstance().getFontCalibrationData(
				FontUtils.getFontName(font),
				font.getSize(), hasManyCapitalLetters(str));
		if (coef == 1) {
			return;
		}
		// For example, width 100 and coefficient 1.05 give uiWidth 105 and diffInPx 5.
		int uiWidth = (int) Math.ceil(width * coef);
		int diffInPx = uiWidth - width;

		// Counts spaces by the length lost when they are removed.
		int spaces = str.length() - str.replace(" ", "").length();

		// adjust spaces
		double pixelsAdjustedByWordSpacing = (diffInPx * 1.0) / spaces + 0.01d;
		// With diffInPx 5 and 4 spaces, 5/4+0.01 gives 1.26, which is within the limit and
		// produces word-spacing:-1.26px. With no spaces the division yields Infinity or NaN, and
		// either one fails this test, so letter spacing is used.
		if (pixelsAdjustedByWordSpacing <= MAX_WORD_SPACING) {

			DecimalFormat df = new DecimalFormat("#.##");
			append(";word-spacing:-");
			append(df.format(pixelsAdjustedByWordSpacing));
			append("px");

		} else {
			// For example, diffInPx 20 over 20 characters gives 1.01. That is capped to 1.0, which
			// "#.##" formats as letter-spacing:-1px.
			double pixelsAdjustedByLetterSpacing = (diffInPx * 1.0)
					/ str.length() + 0.01d;
			if (pixelsAdjustedByLetterSpacing > MAX_LETTER_SPACING) {
				pixelsAdjustedByLetterSpacing = MAX_LETTER_SPACING;
			}

			DecimalFormat df = new DecimalFormat("#.##");
			append(";letter-spacing:-");
			append(df.format(pixelsAdjustedByLetterSpacing));
			append("px");
		}

	}

	// true when upper-case letters outnumber the other characters
	private boolean hasManyCapitalLetters(String str) {
		// For example, "ABc" counts 2 against 1 and gives true, while "ABcd" ties at 2 and gives
		// false.
		int count = 0;
		for (int k = 0; k < str.length(); k++) {
			if (Character.isUpperCase(str.charAt(k))) {
				count++;
			}
		}
		return str.length() - count < count;
	}

	/**
	 * Handles rounded rectangles, paths and plain rectangles; other shapes emit nothing. Each
	 * branch is a separate if.
	 */
	public void fill(Shape s) {
		if (clip != null && clip.isEmpty()) {
			return;
		}
		if (s instanceof RoundRectangle2D) {
			RoundRectangle2D r = (RoundRectangle2D) s;
			fillRoundRect((int) r.getMinX(), (int) r.getMinY(), (int) r
					.getWidth(), (int) r.getHeight(), (int) r.getArcWidth(),
					(int) r.getArcHeight());
		}

		if (s instanceof Path2D) {
			if (s instanceof GeneralPath) {
				// The bounds shrink by one pixel in each dimension, so bounds of 10×10 become a
				// 9×9 fill.
				Rectangle rect = s.getBounds();
				// border + clip rectangle..-1px
				fillRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
			} else {
				// A Path2D that is not a GeneralPath is outlined rather than filled.
				Rectangle rect = s.getBounds();
				drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
			}
		}
		// Coordinates are truncated to int before clipping in fillRect.
		if (s instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) s;
			fillRect((int) r.getMinX(), (int) r.getMinY(), (int) r.getWidth(),
					(int) r.getHeight());
		}
	}

	public void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		TraceMgr
				.trace(
						this,
						"AjaxSwing NOT IMPLEMENTED: fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)",
						TraceMgr.DEFAULT_WARNING_LEVEL);
	}

	// approximates ovals with rounded rectangles
	public void fillOval(int x, int y, int width, int height) {
		// fillRoundRect uses only the first arc value. Width 20 gives border-radius:10px, which is
		// a circle in CSS when height equals width.
		fillRoundRect(x, y, width, height, width / 2, height / 2);
	}

	/**
	 * Only triangles with a horizontal side are filled. Every other polygon is drawn as its
	 * outline of edges, after the position adjustments below.
	 */
	public void fillPolygon(int[] x, int[] y, int points) {
		if (clip != null && clip.isEmpty()) {
			return;
		}

		// triangles with a horizontal side are filled line by line
		if (points == 3 && x.length == 3 && y.length == 3) {
			// The two equal-y vertices form the base; the remaining vertex's y is where the filled
			// rows stop.
			if (y[0] == y[2]) {
				fillTriangleVertical(y[0], y[1], x);
				return;
			} else if (y[0] == y[1]) {
				fillTriangleVertical(y[0], y[2], x);
				return;
			}
		}
		// Rewrites the last two vertices of a four-point polygon. For x={0,2,10,8} and
		// y={0,3,3,0}, the result is x={0,2,0,2} and y={0,3,13,9}; y[3] must be computed before
		// y[2] is overwritten.
		if (verticalRotate && points == 4) {
			int xDiffInner = x[points - 1] - x[1];
			int xDiffOuter = x[points - 2] - x[0];
			x[points - 2] = x[0];
			x[points - 1] = x[1];
			y[points - 1] = y[2] + xDiffInner;
			y[points - 2] = y[1] + xDiffOuter;
			if (compensateY) {
				translateY -= y[points - 1];
			}
		}
		// HACK
		else if (!correctDrawPosition) {
			// Either shifts translateX by the last x, recording the shift in
			// translateXCompensation, or adds translateX to offset. Both changes persist into
			// later drawing calls.
			if (translateX - offset >= x[points - 1]) {
				translateXCompensation += x[points - 1];
				translateX -= x[points - 1];
			} else {
				offset += translateX;
			}
		}

		// Draws consecutive edges, then a closing edge unless the first and last vertices
		// coincide.
		for (int i = 1; i < points; i++) {
			this.drawLine(x[i - 1], y[i - 1], x[i], y[i]);
		}
		if (x[0] != x[points - 1] || y[0] != y[points - 1]) {
			this.drawLine(x[0], y[0], x[points - 1], y[points - 1]);
		}
	}

	public void fillRect(int x, int y, int width, int height) {
		fillRect(x, y, width, height, "");

	}

	/**
	 * The rectangle is reduced to its intersection with the clip, and nothing is emitted when that
	 * intersection is empty.
	 */
	public void fillRect(int x, int y, int width, int height,
			String additionalStyles) {
		if (clip != null && clip.isEmpty()) {
			return;
		}
		if (clip != null) {
			Rectangle rect = new Rectangle(x, y, width, height);
			rect = rect.intersection(clip);
			if (rect.isEmpty()) {
				return;
			} else {
				x = rect.x;
				y = rect.y;
				width = rect.width;
				height = rect.height;
			}
		}
		append("<div style=\"position:absolute;top:");
		append(getTranslateY() + y);
		append("px;left:");
		append(getTranslateX() + x);
		append("px;height:");
		append(height);
		append("px;width:");
		append(width);
		append("px;");

		Paint paint = getPaint();
		// Paints whose class name starts with this package prefix are drawn as plain white.
		if (paint != null && paint.getClass().getName().startsWith("com.incors")) {
			append("background-color:#");
			appendHexColor(Color.WHITE);
		} else if (paint != null && paint instanceof Color) {
			append("background-color:#");
			appendHexColor((Color) paint);
			// diagonalBackground is read by the covering triangle of diagonal drawLine calls;
			// rectangles of 2px or less in either dimension do not change it.
			if (width > 2 && height > 2) { // remembered as background of diagonal lines
				diagonalBackground = (Color) paint;
			}
		} else if (paint != null) {

			if (width > 0 && height > 0) {
				append("background:transparent url(");

				// Without a cached URL, the paint is rasterized over this rectangle into a
				// BufferedImage whose URL is then tiled as the background.
				String imageUrl = getCachedPaint(paint);
				if (imageUrl == null) {
					Rectangle userBounds = new Rectangle(x, y, width, height);
					PaintContext pc = paint.createContext(
							ColorModel.getRGBdefault(), userBounds, userBounds,
							new AffineTransform(), getRenderingHints());
					Raster r = pc.getRaster(x, y, width, height);
					BufferedImage img = new BufferedImage(pc.getColorModel(),
							(WritableRaster) r, true, null);
					imageUrl = getImageUrl(img);
				}
				append(imageUrl);

				append(") repeat 0 0;");
			}

		} else {
			// With no paint set, the current color goes through rewriteColor before use, both here
			// and for diagonalBackground.
			append("background-color:#");
			appendHexColor(rewriteColor(getColor()));
			if (width > 2 && height > 2) { // workarounf for colored diagonals
				diagonalBackground = rewriteColor(getColor());
			}
		}
		append(";");
		// Extra styles come last, so their declarations override the background written above.
		append(additionalStyles);
		append("\"></div>");

	}

	public void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		// Only arcWidth becomes the border-radius; the rectangle is then clipped and filled as
		// usual.
		fillRect(x, y, width, height, "border-radius:" + arcWidth + "px;");
	}

	// fills a triangle with a horizontal side as a stack of horizontal lines
	public void fillTriangleVertical(int y, int y1, int[] xt) {
		if (clip != null && clip.isEmpty()) {
			return;
		}
		// Draws one horizontal line per row from the base row y toward y1, but not row y1 itself;
		// each row narrows symmetrically within the widest span. For y=0, y1=4 and xt={0,4,8}, the
		// rows span 0–8, 2–6, 3–5 and 4–4.
		int dy = Math.abs(y1 - y);
		int py = (y > y1 ? -1 : 1);
		int mdx = Math.max(Math.abs(xt[0] - xt[1]), Math.abs(xt[0] - xt[2]));
		int sx = Math.min(xt[0], Math.min(xt[1], xt[2]));
		int i = 0;
		int dx = 0;

		while (y != y1) {
			if (i > 0) {
				// Row i is inset by half the base width times (i+1)/dy. The first row uses no
				// inset, so the second row jumps to a two-step inset.
				dx = (int) ((mdx / 2d) * ((float) (i + 1) / dy));
			}
			this.drawLine(sx + dx, y, sx + mdx - dx, y);
			y += py;
			i++;
		}
	}

}
