/*
 * Base AWT component peer that pairs an AWT target with a Swing JComponent delegate and a 1x1 RGB
 * image that backs every Graphics it hands out. The delegate comes from the overridable
 * createDelegate during construction. Sizing, font and enabled state go to the delegate, bounds
 * are copied from the target into it, and focus requests are replayed through NativeEmulator on
 * the event dispatch thread. Images, color model and font metrics come from the default toolkit,
 * and most other peer operations only trace or return fixed values.
 */
package com.syveza.ajaxswing.gui.peer;

import com.syveza.ajaxswing.core.NativeEmulator;
import com.syveza.core.TraceMgr;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.PaintEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.VolatileImage;
import java.awt.peer.ComponentPeer;
import java.awt.peer.ContainerPeer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import sun.java2d.pipe.Region;

/**
 * <p>Title: Component&lsquo;s delegate implementation</p>
 */

public class AjaxSwingComponentPeer implements ComponentPeer {

    /**
     * Read on every bounds and location call rather than cached, so it must be non-null before any
     * of them runs.
     */
    protected Component target;
    protected JComponent delegate; // basic delegate Component, this is used by the overall class to bind the component.
    /**
     * 1x1 image used to provide a Graphics object for this peer.
     */
    protected BufferedImage image;

    /**
     * target is set before createDelegate so overrides may read it; createDelegate runs before
     * subclass field initializers, so a subclass field holding the delegate must have no
     * initializer.
     */
    public AjaxSwingComponentPeer(Component target) {
          TraceMgr.trace(this, "constructor", 6);
          this.target = target;
          this.delegate = createDelegate();
          // Uses this class's createImage(int,int), so unless a subclass overrides it the result
          // is a TYPE_INT_RGB BufferedImage and the cast holds.
          this.image = (BufferedImage) createImage(1, 1);
    }

    /**
     * Any Throwable while building the JPanel yields null, leaving delegate null for the methods
     * that dereference it.
     */
    public JComponent createDelegate() {
        try {
            return new JPanel();
        } catch(Throwable e) {
            return null;
        }
    }

    /**
     * These accessors and getDelegate/setDelegate below read and write the same field.
     */
    public void setDelegateComponent(JComponent delegate) {
		this.delegate = delegate;
	}

    public JComponent getDelegateComponent() {
		return delegate;
	}

    /**
     * Visibility is not passed to the delegate; show and hide only trace.
     */
    public void setVisible(boolean b) {
          TraceMgr.trace(this, "setVisible = " + b, 6);
          if (b) show();
          else hide();
    }

    /**
     * Goes straight to the delegate, unlike enable and disable below, which only trace.
     */
    public void setEnabled(boolean b) {
    	delegate.setEnabled(b);
    }

    public void paint(Graphics g) {
          TraceMgr.trace(this, "paint", 10);
    }

    public void repaint(long tm, int x, int y, int width, int height) {
          TraceMgr.trace(this, "repaint", 10);
    }

    public void print(Graphics g) {}

    /**
     * The five-argument overload ignores every argument, including SET_BOUNDS, and copies the
     * target's bounds instead.
     */
    public void setBounds(int x, int y, int width, int height) {
    	setBounds(x, y, width, height, SET_BOUNDS);
    }

    public void handleEvent(AWTEvent e) {
          TraceMgr.trace(this, "handleEvent " + e, 10);
    }

    /**
     * Sums x and y of the target and each ancestor up to and including the first Window, so the
     * window's own position counts. Example: a button at (10,5) in a panel at (20,30) in a window
     * at (100,200) gives (130,235). With no Window ancestor, every ancestor's offset is added.
     */
    public Point getLocationOnScreen() {
          Point pt = new Point();
          Component c = target;
          while (c != null) {
            pt.x += c.getX();
            pt.y += c.getY();
            if (c instanceof Window) {
              break;
            }
            c = c.getParent();
          }
          return pt;
    }

    public Dimension getPreferredSize() {
          TraceMgr.trace(this, "getPreferredSize", 10);
          return delegate.getPreferredSize();
    }

    public Dimension getMinimumSize() {
          TraceMgr.trace(this, "getMinimumSize", 10);
          return delegate.getMinimumSize();
    }

    public ColorModel getColorModel() {
          TraceMgr.trace(this, "getColorModel", 6);
          return getToolkit().getColorModel();
    }

    public Toolkit getToolkit() {
          return Toolkit.getDefaultToolkit();
    }

    /**
     * Each call returns a new Graphics2D on the shared 1x1 image, so anything drawn is clipped to
     * that one pixel; callers should dispose it.
     */
    public synchronized Graphics getGraphics() {
          return image.createGraphics();
    }

    public FontMetrics getFontMetrics(Font font) {
          TraceMgr.trace(this, "getFontMetrics", 6);
          return getToolkit().getFontMetrics(font);
    }

    public void dispose() {
          TraceMgr.trace(this, "dispose");
    }

    public void setForeground(Color c) {}

    public void setBackground(Color c) {}

    public void setFont(Font font) {
    	delegate.setFont(font);
    }

    public void setCursor(Cursor cursor) {}

    public void requestFocus() {}

    public boolean isFocusTraversable() {
    	return false;
    }

    public Image createImage(ImageProducer producer) {
          TraceMgr.trace(this, "createImage, producer", 6);
          return getToolkit().createImage(producer);
    }

    /**
     * The cutoff check skips building the trace string unless the cutoff is above 5; a width or
     * height of zero or less makes the BufferedImage constructor throw IllegalArgumentException.
     */
    public Image createImage(int width, int height) {
        if(TraceMgr.getCutoffLevel()>5)
            TraceMgr.trace(this, "createImage, w = " + width + ", h = " + height, 6);
          return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public boolean prepareImage(Image img, int w, int h, ImageObserver o) {
    	return Toolkit.getDefaultToolkit().prepareImage(img, w, h, o);
    }

    public int checkImage(Image img, int w, int h, ImageObserver o) {
    	return Toolkit.getDefaultToolkit().checkImage(img, w, h, o);
    }

    public Dimension preferredSize() {
    	return getPreferredSize();
    }

    public Dimension minimumSize() {
    	return getMinimumSize();
    }

  public void show() {
      TraceMgr.trace(this, "show", 6);
  }

  public void hide() {
      TraceMgr.trace(this, "hide", 6);
  }

  public void enable() {
      TraceMgr.trace(this, "enable", 6);
  }

  public void disable() {
      TraceMgr.trace(this, "disable", 6);
  }

  public void reshape(int x, int y, int width, int height) {
    setBounds(x, y, width, height);
  }

	public boolean isObscured() {
		return false;
	}

	public boolean canDetermineObscurity() {
		return false;
	}

	public void updateCursorImmediately() {}

	public boolean isFocusable() {
		return false;
	}

	public VolatileImage createVolatileImage(int width, int height) {
		return null;
	}

	public boolean handlesWheelScrolling() {
		return false;
	}

	public void createBuffers(int numBuffers, BufferCapabilities caps) throws AWTException {}

	public Image getBackBuffer() {
		return null;
	}

	public void flip(BufferCapabilities.FlipContents flipAction) {}

	public void destroyBuffers() {}

	public GraphicsConfiguration getGraphicsConfiguration() {
		return null;
	}

	public void coalescePaintEvent(PaintEvent e) {}

    /**
     * @return the delegate component
     */
    public JComponent getDelegate() {
        return delegate;
    }

    /**
     * @param delegate the delegate component
     */
    public void setDelegate(JComponent delegate) {
        this.delegate = delegate;
    }


    public Image getImage() {
		return image;
	 }

    public Component getTarget() {
        return target;
    }

    public void setTarget(Component target) {
        this.target = target;
    }

    /**
     * The rectangle is ignored; like every setBounds overload, this ends up copying the target's
     * current bounds.
     */
    public void setBounds(Rectangle bounds) {
        setBounds(target.getX(), target.getY(), target.getWidth(), target.getHeight());
    }

    /**
     * Reports the delegate's bounds, which match the target's only as of the last setBounds or
     * reshape.
     */
    public Rectangle getBounds() {
        return getDelegateComponent().getBounds();
    }

    /**
     * All five parameters are unused.
     */
    public void setBounds(int x, int y, int width, int height, int pos) {
        TraceMgr.trace(this, "setBounds", 10);
        // The delegate always mirrors the target's current bounds
        getDelegateComponent().setBounds(target.getX(), target.getY(), target.getWidth(), target.getHeight());
    }

    public void layout() {}

    public boolean isReparentSupported() {
        return false;
    }

    public void reparent(ContainerPeer newContainer) {}

    /**
     * Returns true at once. The focus change itself runs through NativeEmulator on the event
     * dispatch thread, immediately if the caller is already on it and otherwise in a later queued
     * task. Only lightweightChild is used; the other parameters are ignored.
     */
    public boolean requestFocus(Component lightweightChild, boolean temporary, boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause) {
        if(SwingUtilities.isEventDispatchThread())
            NativeEmulator.emulateFocusNative(lightweightChild);
        else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    NativeEmulator.emulateFocusNative(lightweightChild);
                }
            });
        }
        return true;
    }

    public void applyShape(Region shape) {
        // TODO implement
    }

    public void flip(int x1, int y1, int x2, int y2, BufferCapabilities.FlipContents flipAction) {
        // TODO implement
    }

    public boolean updateGraphicsData(GraphicsConfiguration gc) {
        return false; // TODO implement
    }

    public void setZOrder(ComponentPeer above) {
        // TODO implement
    }

    public GraphicsConfiguration getAppropriateGraphicsConfiguration(GraphicsConfiguration gc) {
        return gc; // TODO implement
    }

}
