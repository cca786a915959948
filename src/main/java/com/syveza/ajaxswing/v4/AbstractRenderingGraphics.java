package com.syveza.ajaxswing.v4;

import com.syveza.ajaxswing.core.AjaxSwingUnderlineCharAtHint;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.ajaxswing.v4.utils.ReflectionUtils;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A class that implements all the glue logic of Graphics2D and paints the output to the graphics context.
 * 
 */
public abstract class AbstractRenderingGraphics extends HtmlGraphics {
  /**
   * Static and synchronized, so the cache is shared by every instance and thread and grows with
   * each distinct gradient key.
   */
  static Map<String, String> paintUrls = Collections.synchronizedMap(new HashMap<String, String>());
  protected Rectangle clip = null;
  protected Shape clipShape = null;
  protected Color diagonalBackground = Color.WHITE; // background where the diagonal line isn't present.
  protected int translateX = 0;
  protected int translateY = 0;
  protected Integer underlineCharAt = null;
  protected int translateXCompensation = 0;
  /**
   * Set by rotate() when sin(theta) is ±1, i.e. a quarter turn.
   */
  protected boolean verticalRotate = false; // hacky stuff to detect 90 degrees rotated components and shift them.
  protected boolean compensateY = false; // Know the difference between ± 90 degrees: up then down.
  protected boolean correctDrawPosition = true; // correctDrawPosition - if true, add correction to y
  protected int offset = 0;
  private Color background = Color.WHITE; // the default bg color is white
  private Color color = Color.BLACK;
  private Composite composite;
  private Font font = null;
  private FontRenderContext fontRenderContext = null;
  private RenderingHints localRenderingHints;
  private Rectangle myClip = null;
  private Paint paint = null;
  /**
   * Always null, so getTranslateX/Y return only this object's own offsets.
   */
  private final RenderingGraphics parent = null;
  private Rectangle parentClip = null;
  private Stroke stroke;

  public AbstractRenderingGraphics(HTMLPage page) {
    super(page);
    this.font = defaultFont;
    // Starts effectively unclipped; myClip keeps the untranslated copy that translateClip restores
    // from.
    this.clip = new Rectangle(0,0,Integer.MAX_VALUE, Integer.MAX_VALUE);
    this.myClip = (Rectangle) clip.clone();
  }

  @Override
  public void addRenderingHints(Map<?, ?> hints) {
  }

  /**
   * Fills with the background by swapping it in as the colour and clearing paint, then restores
   * both so callers see no change.
   */
  public void clearRect(int x, int y, int width, int height) {
    // save previous values
    Paint oldPaint = this.paint;
    Color oldColor = this.color;

    // reset paint and color
    this.color = this.background;
    this.paint = null;

    // draw rectangle
    this.fillRect(x, y, width, height);

    // restore previous values
    this.color = oldColor;
    this.paint = oldPaint;
  }

  /**
   * Replaces the clip instead of intersecting it with the current one.
   */
  public void clip(Shape s) {
    setClip(s);
  }

  public void clipRect(int x, int y, int width, int height) {
    // narrows the current clip
    Rectangle r = new Rectangle(x, y, width, height);
    if (this.clip != null)
      r = this.clip.intersection(r);
    setClip(r.x, r.y, r.width, r.height);
  }

  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
  }

  public void dispose() {
  }

  /**
   * 
   * @see java.awt.Graphics2D#getBackground()
   */
  public Color getBackground() {
    return this.background;
  }

  /**
   * 
   * @see java.awt.Graphics2D#getClip()
   */
  public Shape getClip() {
    // A null clip means unclipped; a clone is returned so callers cannot move the internal
    // rectangle.
    if (this.clip == null)
      return null;
    return (Shape) this.clip.clone();
  }

  /**
   * @see java.awt.Graphics2D#getClipBounds()
   */
  public Rectangle getClipBounds() {
    if (this.clip == null)
      return null;
    return (Rectangle) this.clip.clone();
  }

  /**
   * @see java.awt.Graphics2D#getColor()
   */
  public Color getColor() {
    return this.color;
  }

  /**
   * @see java.awt.Graphics2D#getComposite()
   */
  public Composite getComposite() {
    return this.composite;
  }

  /**
   * @see java.awt.Graphics2D#getDeviceConfiguration()
   */
  public GraphicsConfiguration getDeviceConfiguration() {
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
  }

  /**
   * @see java.awt.Graphics2D#getFont()
   */
  public Font getFont() {
    return this.font;
  }

  /**
   * @see java.awt.Graphics2D#getFontRenderContext()
   */
  public FontRenderContext getFontRenderContext() {
    // Built once with an identity transform, no antialiasing and no fractional metrics.
    if (this.fontRenderContext == null) {
      this.fontRenderContext = new FontRenderContext(new AffineTransform(), false, false);
    }
    return this.fontRenderContext;
  }

  public Paint getPaint() {
    return this.paint;
  }

  /**
   * @see java.awt.Graphics2D#getRenderingHint(java.awt.RenderingHints.Key)
   */
  public Object getRenderingHint(RenderingHints.Key hintKey) {
    return null;
  }

  /**
   * @see java.awt.Graphics2D#getRenderingHints()
   */
  public RenderingHints getRenderingHints() {
    if (this.localRenderingHints == null)
      this.localRenderingHints = new RenderingHints(null);
    return this.localRenderingHints;
  }

  /**
   * @see java.awt.Graphics2D#getStroke()
   */
  public Stroke getStroke() {
    return this.stroke;
  }

  /**
   * @see java.awt.Graphics2D#getTransform()
   */
  public AffineTransform getTransform() {
    // Only translation is reported, since rotate, scale and setTransform do not change the
    // transform.
    AffineTransform t = new AffineTransform();
    t.translate(this.translateX, this.translateY);
    return t;
  }

  public Point getTranslate() {
    return new Point(this.translateX, this.translateY);
  }

  /**
   * Stub, always returns false.
   * 
   * @see java.awt.Graphics2D#hit(java.awt.Rectangle, java.awt.Shape, boolean)
   */
  public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
    return false;
  }

  /**
   * @see java.awt.Graphics2D#rotate(double)
   */
  public void rotate(double theta) {
    // theta 0 flips correctDrawPosition on each call, so rotate(0) twice restores it.
    this.correctDrawPosition = theta == 0 ? !this.correctDrawPosition : this.correctDrawPosition;
    if (Math.abs(Math.sin(theta)) == 1) {
      this.verticalRotate = theta >= 0;
      // compensateY changes only when theta is exactly 1.5π; for -π/2 it is kept.
      this.compensateY = (theta == Math.abs(Math.PI * 1.5)) ? (theta >= 0) : this.compensateY;
    }
  }

  /**
   * @see java.awt.Graphics2D#rotate(double, double, double)
   */
  public void rotate(double theta, double x, double y) {
  }

  /**
   * @see java.awt.Graphics2D#scale(double, double)
   */
  public void scale(double sx, double sy) {
  }

  /**
   * @see java.awt.Graphics2D#setBackground(java.awt.Color)
   */
  public void setBackground(Color color) {
    this.background = color;
    // A null background makes diagonalBackground fall back to white, while background itself stays
    // null.
    this.diagonalBackground = (color == null) ? Color.WHITE : color;
  }

  /**
   * 
   * @see java.awt.Graphics2D#setClip(int, int, int, int)
   */
  public void setClip(int x, int y, int width, int height) {
    this.clipShape = null;
    if (this.clip == null) {
      this.clip = new Rectangle();
    }
    this.clip.setBounds(x, y, width, height);
    this.myClip = (Rectangle) this.clip.clone();

    // Under a parent clip, the requested clip is moved to parent coordinates, intersected and
    // moved back; myClip keeps the unintersected request.
    if (this.parentClip != null) {
      this.clip.translate(this.translateX, this.translateY);
      this.clip = this.parentClip.intersection(this.clip);
      this.clip.translate(-this.translateX, -this.translateY);
    }
  }

  /**
   * @see java.awt.Graphics2D#setClip(java.awt.Shape)
   */
  public void setClip(Shape clip) {
    this.clipShape = null;
    // Rectangles are cloned before use, so the caller's object is never changed.
    if (clip instanceof Rectangle) {
      Rectangle r = (Rectangle) ((Rectangle) clip).clone();
      setClip(r.x, r.y, r.width, r.height);
    } else
      this.clipShape = clip;
    // A null shape clears both clips, turning clipping off.
    if (clip == null) {
      this.clip = null;
      this.myClip = null;
    }
  }

  /**
   * Sets the graphics context current color to a new color.
   * 
   * @param c to set the graphics' current color to
   * @see java.awt.Graphics#setColor(java.awt.Color)
   */
  public void setColor(Color c) {
    // Null falls back to black; paint follows the colour so a later solid fill does not reuse an
    // old gradient.
    this.color = (c == null) ? Color.BLACK : c;
    this.paint = this.color;
  }

  public void setComposite(Composite comp) {
    this.composite = comp;
  }

  /**
   * @see java.awt.Graphics#setFont(java.awt.Font)
   */
  public void setFont(Font font) {
    this.font = font;
  }

  public void setPaint(Paint paint) {
    if (paint instanceof Color) {
      setColor((Color) paint);
    } else if ((paint != null) && (this.paint != paint)) {
      this.paint = paint;
    }
  }

  public void setPaintMode() {
  }

  /**
   * @see java.awt.Graphics2D#setRenderingHint(java.awt.RenderingHints.Key, java.lang.Object)
   */
  public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
    if (hintKey instanceof AjaxSwingUnderlineCharAtHint) {
      if (hintValue instanceof Integer) {
        this.underlineCharAt = (Integer) hintValue;
      }
      // Only Integer or null values are taken for the underline hint; others are ignored.
      if (hintValue == null) {
        this.underlineCharAt = null;
      }
    }
  }

  /**
   * 
   * @see java.awt.Graphics2D#setRenderingHints(java.util.Map)
   */
  public void setRenderingHints(Map<?, ?> hints) {
  }

  /**
   * @see java.awt.Graphics2D#setStroke(java.awt.Stroke)
   */
  public void setStroke(Stroke s) {
    this.stroke = s;
  }

  /**
   * @see java.awt.Graphics2D#setTransform(java.awt.geom.AffineTransform)
   */
  public void setTransform(AffineTransform Tx) {
  }

  public void setXORMode(Color c1) {
  }

  /**
   * @see java.awt.Graphics2D#shear(double, double)
   */
  public void shear(double shx, double shy) {
  }

  /**
   * @see java.awt.Graphics2D#transform(java.awt.geom.AffineTransform)
   */
  public void transform(AffineTransform Tx) {
  }

  /**
   * @see java.awt.Graphics2D#translate(double, double)
   */
  public void translate(double tx, double ty) {
    // Fractional offsets are truncated, e.g. 2.7 becomes 2.
    this.translateX += (int) tx;
    this.translateY += (int) ty;
    if (this.clip != null) {
      // The clip moves the opposite way so it keeps covering the same device area.
      translateClip(-(int) tx, -(int) ty);
    }
  }

  /**
   * @see java.awt.Graphics#translate(int, int)
   */
  public void translate(int x, int y) {
    // Only negative x offsets get the compensation added, e.g. x=-10 with compensation 4 shifts by
    // -6.
    if (x<0) {
      this.translateX += x + this.translateXCompensation;
    } else {
      this.translateX += x;
    }
    this.translateY += y;
    if (this.clip != null) {
      translateClip(-x, -y);
    }
  }

  /**
   * Shift the logical coordinates by adding "x" and "y" without translating the clip.
   * 
   * @param x
   * @param y
   */
  public void translateNoClip(int x, int y) {
    this.translateX += x;
    this.translateY += y;
    // The parent clip is stored in absolute coordinates, so it moves with the logical origin while
    // this clip stays.
    if (this.parentClip != null)
      this.parentClip.translate(x, y); // if any parent clip, sliding with translation.
  }

  /**
   * This method overrides the HtmlGraphics so that we can initiate the clip and translate again if they are not null. In case we want to instantiate this
   * class from a HtmlGraphics we want to carry over those attributes.
   * 
   * @param g
   */
  protected void cloneFrom(HtmlGraphics g) {
    // The parent clip is taken from the source clip, moved to absolute coordinates by the copied
    // translation.
    super.cloneFrom(g);
    if (g instanceof AbstractRenderingGraphics) {
      AbstractRenderingGraphics graphics = (AbstractRenderingGraphics) g;
      if (graphics.clip != null) {
        this.clip = (Rectangle) graphics.clip.clone();
        this.myClip = (Rectangle) this.clip.clone();
      }
      this.translateX = graphics.translateX;
      this.translateY = graphics.translateY;
      this.color = graphics.color;
      this.background = graphics.background;
      this.diagonalBackground = graphics.diagonalBackground;
      this.font = graphics.font;
      if (graphics.clip != null) {
        this.parentClip = (Rectangle) graphics.clip.clone();
        this.parentClip.translate(this.translateX, this.translateY);
      }
    }
  }

  /**
   * Gradients are rendered once into a 128x128 image and cached by class and RGB endpoints; other
   * paints give null.
   */
  protected String getCachedPaint(Paint paint) {
    String className = paint.getClass().getCanonicalName();
    String key = "paint";
    if ("java.awt.GradientPaint".equals(className)) {
      GradientPaint g = (GradientPaint) paint;
      key += g.getColor1().getRGB();
      key += g.getColor2().getRGB();
    }
    if ("org.apache.batik.ext.awt.LinearGradientPaint".equals(className)) {
    	// Batik is reached by reflection so it need not be on the classpath at compile time.
    	Color[] colors = (Color[]) ReflectionUtils.invokeMethod(paint, "getColors");
      for (int i = 0; i < colors.length; i++) {
        key += colors[i].getRGB();
      }
    }
    if ("java.awt.GradientPaint".equals(className) || "org.apache.batik.ext.awt.LinearGradientPaint".equals(className)) {
      String imageUrl = paintUrls.get(key);
      if (imageUrl != null)
        return imageUrl;
      Rectangle userBounds = new Rectangle(0, 0, 128, 128);
      PaintContext pc = paint.createContext(ColorModel.getRGBdefault(), userBounds, userBounds,
          new AffineTransform(), getRenderingHints());
      Raster r = pc.getRaster(userBounds.x, userBounds.y, userBounds.width, userBounds.height);
      BufferedImage img = new BufferedImage(pc.getColorModel(), (WritableRaster) r, true, null);
      imageUrl = getImageUrl(img, true);
      // The query part is removed so the cached URL stays the same across calls.
      if(imageUrl.contains("?"))
        imageUrl = imageUrl.substring(0, imageUrl.lastIndexOf('?'));
      paintUrls.put(key, imageUrl);
      return imageUrl;
    }
    return null;
  }

  /**
   * returns the total horizontal translation
   * 
   * @return the total horizontal translation
   */
  protected int getTranslateX() {
    return this.translateX + ((this.parent == null) ? 0 : this.parent.getTranslateX());
  }

  /**
   * returns the total vertical translation
   * 
   * @return the total vertical translation
   */
  protected int getTranslateY() {
    return this.translateY + ((this.parent == null) ? 0 : this.parent.getTranslateY());
  }

  protected Color rewriteColor(Color c) {
    if (c == null)
      return null;
    // Only applies when the current client app name is "ars".
    if ("ars".equals(ClientAgent.getCurrentInstance().getAppName())) {
      c = rewriteColor(c, new Color(0xc4c4c4), new Color(0xeeeeee));
    }
    return c;
  }

  private Color rewriteColor(Color c, Color from, Color to) {
    int dr = c.getRed() - from.getRed();
    int dg = c.getGreen() - from.getGreen();
    int db = c.getBlue() - from.getBlue();
    // Alter color only if it is close to the source color
    long d = dr * dr + dg * dg + db * db;
    if (d < 1200) {
      // The offset from the source colour is kept and only clamped above 255; negative results
      // would make Color throw.
      return new Color(Math.min(to.getRed() + dr, 255), Math.min(to.getGreen() + dg, 255), Math.min(to
          .getBlue()
          + db, 255));
    }
    return c;
  }

  /**
   * translates the clip by the given x and y offsets
   */
  private void translateClip(int x, int y) {
    // The clip is rebuilt from the untranslated request so repeated translations do not compound
    // the parent intersection.
    if (this.myClip != null) {
      this.clip = (Rectangle) this.myClip.clone();
      this.myClip.translate(x, y);
    }
    this.clip.x += x;
    this.clip.y += y;
    if (this.parentClip != null) {
      this.clip.translate(this.translateX, this.translateY);
      this.clip = this.parentClip.intersection(this.clip);
      this.clip.translate(-this.translateX, -this.translateY);
    }
    // Negative origins are clamped to 0 without shrinking width or height.
    if (this.clip.x < 0)
      this.clip.x = 0;
    if (this.clip.y < 0)
      this.clip.y = 0;
  }

}
