package com.syveza.ajaxswing.gui.peer;

import com.syveza.ajaxswing.core.NativeEmulator;
import com.syveza.core.TraceMgr;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.AWTHelper;
import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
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

import sun.awt.CausedFocusEvent;
import sun.java2d.pipe.Region;

/**
 * Peer implementation for Generic components
 * 
 */
public class AjaxSwingComponentPeer implements ComponentPeer
{

  protected Component target;
  protected JComponent delegate;
  protected BufferedImage image;

  /**
   * Creates the delegate and a 1x1 backing image at construction, so getGraphics and the
   * delegate-forwarding methods never see a null field unless createDelegate returned null.
   */
  public AjaxSwingComponentPeer(Component target)
  {
    TraceMgr.trace(this, "constructor", 6);
    this.target = target;
    this.delegate = createDelegate();
    this.image = (BufferedImage) createImage(1, 1);
  }

  /**
   * Creates and returns the peer's delegate component.
   * 
   * @return the delegate, or null if it could not be created
   */
  public JComponent createDelegate()
  {
    // Any Throwable while building the panel yields null instead of failing peer construction;
    // callers that forward to the delegate then throw NullPointerException.
    try {
    return new JPanel();
    } catch (Throwable e) {
      return null;
    }
  }

  public void setDelegateComponent(JComponent delegate)
  {
    this.delegate = delegate;
  }

  public JComponent getDelegateComponent()
  {
    return this.delegate;
  }

  public void setVisible(boolean b)
  {
    TraceMgr.trace(this, "setVisible = " + b, 6);
    if (b)
      show();
    else
      hide();
  }

  public void setEnabled(boolean b)
  {
    delegate.setEnabled(b);
  }

  public void paint(Graphics g)
  {
    TraceMgr.trace(this, "paint", 10);
    return;
  }

  public void repaint(long tm, int x, int y, int width, int height)
  {
    TraceMgr.trace(this, "repaint", 10);
    return;
  }

  public void print(Graphics g)
  {
    return;
  }

  public void setBounds(int x, int y, int width, int height)
  {
    setBounds(x, y, width, height, ComponentPeer.SET_BOUNDS);
  }

  public void handleEvent(AWTEvent e)
  {
    TraceMgr.trace(this, "handleEvent " + e, 10);
    return;
  }

  /**
   * Sums the x and y offsets from the target up through its parents, stopping after the first
   * Window, so the window's own location is included. For a button at (10,20) in a panel at (5,5)
   * in a window at (100,50), this returns (115,75).
   */
  public Point getLocationOnScreen()
  {
    Point pt = new Point();
    Component c = target;
    while (c != null) {
      pt.x += c.getX();
      pt.y += c.getY();
      if (c instanceof Window)
        break;
      c = c.getParent();
    }
    return pt;
  }

  public Dimension getPreferredSize()
  {
    TraceMgr.trace(this, "getPreferredSize", 10);
    return delegate.getPreferredSize();
  }

  public Dimension getMinimumSize()
  {

    TraceMgr.trace(this, "getMinimumSize", 10);
    return delegate.getMinimumSize();
  }

  public ColorModel getColorModel()
  {
    TraceMgr.trace(this, "getColorModel", 6);
    return getToolkit().getColorModel();
  }

  public Toolkit getToolkit()
  {
    return Toolkit.getDefaultToolkit();
  }

  /**
   * Every Graphics drawn here lands on the shared 1x1 image, so drawing through it never reaches a
   * visible surface.
   */
  public synchronized Graphics getGraphics()
  {
    Graphics2D g = image.createGraphics();
    return g;
  }

  public FontMetrics getFontMetrics(Font font)
  {
    TraceMgr.trace(this, "getFontMetrics", 6);
    return getToolkit().getFontMetrics(font);
  }

  public void dispose()
  {
    TraceMgr.trace(this, "dispose");
    return;
  }

  public void setForeground(Color c)
  {
  }

  public void setBackground(Color c)
  {
  }

  public void setFont(Font font)
  {
    delegate.setFont(font);
  }

  public void setCursor(Cursor cursor)
  {
  }

  public void requestFocus()
  {
  }

  public boolean isFocusTraversable()
  {
    return false;
  }

  public Image createImage(ImageProducer producer)
  {
    TraceMgr.trace(this, "createImage, producer", 6);
    
    Toolkit tk = getToolkit();
    Image ai = tk.createImage(producer);
    return ai;
  }

  /**
   * The trace message is only built when the cutoff level is above 5, which avoids string
   * concatenation on this frequently called path.
   */
  public Image createImage(int width, int height)
  {
    if( TraceMgr.getCutoffLevel() > 5 )
      TraceMgr.trace(this, "createImage, w = "+width
          +", h = "+height, 6);
    // Width and height must be positive; BufferedImage rejects zero or negative sizes.
    return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  }

  public boolean prepareImage(Image img, int w, int h, ImageObserver o)
  {
    return Toolkit.getDefaultToolkit().prepareImage(img, w, h, o);
  }

  public int checkImage(Image img, int w, int h, ImageObserver o)
  {
    return Toolkit.getDefaultToolkit().checkImage(img, w, h, o);
  }

  public Dimension preferredSize()
  {
    return getPreferredSize();
  }

  public Dimension minimumSize()
  {
    return getMinimumSize();
  }

  public void show()
  {
    TraceMgr.trace(this, "show", 6);
  }

  public void hide()
  {
    TraceMgr.trace(this, "hide", 6);
  }

  public void enable()
  {
    TraceMgr.trace(this, "enable", 6);
  }

  public void disable()
  {
    TraceMgr.trace(this, "disable", 6);
  }

  public void reshape(int x, int y, int width, int height)
  {
    setBounds(x, y, width, height);
  }

  public boolean isObscured()
  {
    return false;
  }

  public boolean canDetermineObscurity()
  {
    return false;
  }

  public void updateCursorImmediately()
  {
  }

  /**
   * Focus is recorded directly as the global focus owner and always reported as granted.
   */
  public boolean requestFocus(Component lightweightChild, boolean temporary,
      boolean focusedWindowChangeAllowed, long time)
  {
    AWTHelper.setGlobalFocusOwner(lightweightChild);
    return true;
  }

  public boolean isFocusable()
  {
    return false;
  }

  /**
   * Returning null means callers must not rely on accelerated images from this peer.
   */
  public VolatileImage createVolatileImage(int width, int height)
  {
    return null;
  }

  public boolean handlesWheelScrolling()
  {
    return false;
  }

  public void createBuffers(int numBuffers, BufferCapabilities caps)
      throws AWTException
  {
  }

  public Image getBackBuffer()
  {
    return null;
  }

  public void flip(BufferCapabilities.FlipContents flipaction)
  {
  }

  public void destroyBuffers()
  {
  }

  public GraphicsConfiguration getGraphicsConfiguration()
  {
    return null;
  }

  public void coalescePaintEvent(PaintEvent e)
  {
  }

  public JComponent getDelegate()
  {
    return delegate;
  }

  public void setDelegate(JComponent delegate)
  {
    this.delegate = delegate;
  }
    
  public Image getImage(){
    return image;
  }
    
  public Component getTarget(){
    return target;
  }
    
  public void setTarget(Component target){
    this.target = target;
  }
    
  /**
   * The rectangle argument is ignored; the target's current bounds are used instead.
   */
  public void setBounds(Rectangle bounds){
    setBounds(target.getX(), 
        target.getY(), 
        target.getWidth(), 
        target.getHeight());
  }
    
  public Rectangle getBounds(){
    return getDelegateComponent().getBounds();
  }
  
  /**
   * A simplified version that only uses available java.awt.Component properties... 
   */
  public void setBounds(int x, int y, int w, int h, int mode){
    TraceMgr.trace(this, "setBounds", 10);
    getDelegateComponent().setBounds(target.getX(), target.getY(),
        target.getWidth(), target.getHeight());
  }

  

  public void layout()
  {
  }

  public boolean isReparentSupported()
  {
    return false;
  }

  public void reparent(ContainerPeer newContainer)
  {
  }

  /**
   * Focus emulation must run on the event dispatch thread. Off that thread it is queued, and this
   * method returns true before the focus has actually changed.
   */
  public boolean requestFocus(Component lightweightChild, boolean temporary,
      boolean focusedWindowChangeAllowed, long time,
      CausedFocusEvent.Cause cause)
  {
    // emulate focus on the event dispatch thread
    if (SwingUtilities.isEventDispatchThread()) {
      NativeEmulator.emulateFocusNative(lightweightChild);
    } else {
      final Component finalComp = lightweightChild;
      EventQueue.invokeLater(new Runnable() {
        public void run()
        {
          NativeEmulator.emulateFocusNative(finalComp);
        }
      });
    }

    return true;
  }
  public void applyShape(Region shape) {
  }
  public void flip(int x1, int y1, int x2, int y2, BufferCapabilities.FlipContents flipAction) {
  }
  public boolean updateGraphicsData(GraphicsConfiguration gc) {
      return false;
  }
  @Override
  public void setZOrder(ComponentPeer above) {
  }

  public GraphicsConfiguration getAppropriateGraphicsConfiguration(GraphicsConfiguration gc) {
    return gc;
  }

}
