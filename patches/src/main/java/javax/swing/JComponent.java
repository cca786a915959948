package javax.swing;

import com.syveza.ajaxswing.core.AjaxSwingComponentHint;
import com.syveza.ajaxswing.core.AjaxSwingCssClassHint;
import com.syveza.ajaxswing.v4.ComponentGraphics;

import java.awt.AWTHelper;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.io.Serializable;

import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;

/**
 * Donor class: ClassPatcher copies its methods paint and paintChildren into the JDK's
 * javax.swing.JComponent. The other members stand for the real class's fields and methods of the
 * same names and descriptors, which those bodies and the other donors use; their bodies are stubs
 * that are never copied.
 *
 * On a page's graphics (ComponentGraphics) each component is painted between
 * setRenderingHint(AjaxSwingComponentHint, component) and setRenderingHint(AjaxSwingComponentHint,
 * null), which open and close its element, and straight into that graphics, never through the
 * repaint manager's back buffer; its border is painted between the AjaxSwingCssClassHint values
 * "border" and null. On any other graphics both methods behave as in the JDK.
 */
public abstract class JComponent extends Container implements Serializable {

	/**
	 * Indexes into the real class's flag bits. COMPLETELY_OBSCURED is a result of
	 * getObscuredState, not a flag, so it may share the value 2 with IS_PAINTING_TILE.
	 */
	private static final int ANCESTOR_USING_BUFFER = 1;
	private static final int IS_PAINTING_TILE = 2;
	private static final int IS_PRINTING = 11;
	private static final int IS_PRINTING_ALL = 12;
	private static final int IS_REPAINTING = 13;
	private static final int COMPLETELY_OBSCURED = 2;

	protected transient ComponentUI ui;

	transient Component paintingChild;

	/**
	 * AjaxSwingV4Renderer marks the component it is about to paint as the root of that rendering
	 * with the client property "ajaxswing.v4root"; the first paint that sees the mark takes it
	 * away and makes this component the root of the page's graphics, as the renderer does itself
	 * for AWT components.
	 */
	public void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		// A component with no area returns before any hint is set, so no element is opened for it.
		if (width <= 0 || height <= 0) {
			return;
		}
		ComponentGraphics page = null;
		if (g instanceof ComponentGraphics) {
			page = (ComponentGraphics) g;
			// Only the string "true" counts; a Boolean.TRUE value does not match.
			if ("true".equals(getClientProperty("ajaxswing.v4root"))) {
				putClientProperty("ajaxswing.v4root", null);
				page.setV4Root(true);
				page.getPage().setV4RootComponent(this);
			}
			// Set before the try so the finally always closes the element, even if create or
			// painting throws.
			page.setRenderingHint(AjaxSwingComponentHint.getInstance(), this);
		}
		boolean topOfSwingTree = false;
		Graphics inner = null;
		try {
			// A page's graphics skips getComponentGraphics so the page itself reaches the
			// painters; the copy keeps state changes local and is disposed in the finally.
			inner = (page != null ? g : getComponentGraphics(g)).create();
			Rectangle clip = inner.getClipBounds();
			int cx = 0;
			int cy = 0;
			int cw = width;
			int ch = height;
			if (clip != null) {
				cx = clip.x;
				cy = clip.y;
				// The clip's origin is kept and its size capped at the component's, e.g. clip (10,
				// 5, 500, 40) on a 200x30 component gives (10, 5, 200, 30).
				cw = Math.min(clip.width, width);
				ch = Math.min(clip.height, height);
			}
			Container parent = getParent();
			// Only a JComponent whose parent is not a JComponent sets up the paint flags, and the
			// finally clears them after the whole subtree is painted.
			if (parent != null && !(parent instanceof JComponent)) {
				adjustPaintFlags();
				topOfSwingTree = true;
			}
			boolean printing = getFlag(IS_PRINTING);
			RepaintManager manager = RepaintManager.currentManager(this);
			// A page's graphics is never buffered, so the output goes into the page, not into the
			// repaint manager's image.
			boolean buffered = page == null && !printing && manager.isDoubleBufferingEnabled()
					&& !getFlag(ANCESTOR_USING_BUFFER) && isDoubleBuffered()
					&& (getFlag(IS_REPAINTING) || manager.isPainting());
			if (buffered) {
				manager.beginPaint();
				try {
					manager.paint(this, this, inner, cx, cy, cw, ch);
				} finally {
					manager.endPaint();
				}
			} else {
				// A page's graphics without a clip is unclipped on purpose (scrolled content is
				// sent whole), so it keeps no clip; any other graphics gets the visible area.
				if (clip == null && page == null) {
					inner.setClip(cx, cy, cw, ch);
				}
				// Only the component's own content and border are skipped when obscured; its
				// children are still painted below.
				if (!rectangleIsObscured(cx, cy, cw, ch)) {
					if (printing) {
						printComponent(inner);
						printBorder(inner);
					} else {
						paintComponent(inner);
						// the border hint gives an editable text component that painted no
						// text (an empty one) its input all the same
						if (page != null) {
							((ComponentGraphics) inner).setRenderingHint(AjaxSwingCssClassHint.getInstance(), "border");
						}
						paintBorder(inner);
						if (page != null) {
							((ComponentGraphics) inner).setRenderingHint(AjaxSwingCssClassHint.getInstance(), null);
						}
					}
				}
				if (printing) {
					printChildren(inner);
				} else {
					paintChildren(inner);
				}
			}
		} finally {
			if (inner != null) {
				inner.dispose();
			}
			// Only the component that set the flags up clears them, so children never clear flags
			// their ancestors still need.
			if (topOfSwingTree) {
				setFlag(ANCESTOR_USING_BUFFER, false);
				setFlag(IS_PAINTING_TILE, false);
				setFlag(IS_PRINTING, false);
				setFlag(IS_PRINTING_ALL, false);
			}
			// Closes the element opened before the try.
			if (page != null) {
				page.setRenderingHint(AjaxSwingComponentHint.getInstance(), null);
			}
		}
	}

	/**
	 * As in the JDK; on a page's graphics a child that is not a JComponent (whose own paint sets
	 * no hint) is painted between the component hints too, a heavy panel (an applet) among them.
	 */
	protected void paintChildren(Graphics g) {
		synchronized (getTreeLock()) {
			// Children are painted from the highest index down to 0, so lower indexes end up on
			// top.
			int index = getComponentCount() - 1;
			if (index < 0) {
				return;
			}
			// Children under an opaque child that is painting itself need no painting.
			if (paintingChild instanceof JComponent && paintingChild.isOpaque()) {
				// If paintingChild is not among the children, index ends at -1 and no child is
				// painted.
				while (index >= 0 && getComponent(index) != paintingChild) {
					index--;
				}
			}
			boolean onPage = g instanceof ComponentGraphics;
			boolean printing = getFlag(IS_PRINTING);
			boolean checkSiblings = !isOptimizedDrawingEnabled() && checkIfChildObscuredBySibling();
			Rectangle visible = null;
			if (checkSiblings) {
				visible = g.getClipBounds();
				if (visible == null) {
					// Without a clip the whole component counts as visible.
					visible = new Rectangle(0, 0, getWidth(), getHeight());
				}
			}
			Window window = SwingUtilities.getWindowAncestor(this);
			// In an opaque window, or with no window, heavyweight children are skipped below,
			// except heavy panels on a page, which only this method paints there.
			boolean windowOpaque = window == null || window.isOpaque();
			Rectangle bounds = fetchRectangle();
			for (; index >= 0; index--) {
				Component child = getComponent(index);
				if (child == null) {
					continue;
				}
				boolean swingChild = child instanceof JComponent;
				if (windowOpaque && !swingChild && !isLightweightComponent(child) && !(onPage && AWTHelper.isHeavyPanel(child))) {
					continue;
				}
				if (!child.isVisible()) {
					continue;
				}
				child.getBounds(bounds);
				Shape clip = g.getClip();
				if (clip != null && !clip.intersects(bounds.x, bounds.y, bounds.width, bounds.height)) {
					continue;
				}
				// Index 0 is the topmost child, with no sibling over it, so it needs no check.
				if (checkSiblings && index > 0) {
					Rectangle shown = SwingUtilities.computeIntersection(visible.x, visible.y, visible.width, visible.height, new Rectangle(bounds));
					if (getObscuredState(index, shown.x, shown.y, shown.width, shown.height) == COMPLETELY_OBSCURED) {
						continue;
					}
				}
				// The child's graphics is translated to the child's origin and clipped to its
				// bounds.
				Graphics childGraphics = g.create(bounds.x, bounds.y, bounds.width, bounds.height);
				childGraphics.setColor(child.getForeground());
				childGraphics.setFont(child.getFont());
				boolean flagsPassed = false;
				// hinted records that this loop opened the element of a child that is not a
				// JComponent, so the finally closes only that.
				boolean hinted = false;
				try {
					if (swingChild) {
						JComponent swing = (JComponent) child;
						if (getFlag(ANCESTOR_USING_BUFFER)) {
							swing.setFlag(ANCESTOR_USING_BUFFER, true);
							flagsPassed = true;
						}
						if (getFlag(IS_PAINTING_TILE)) {
							swing.setFlag(IS_PAINTING_TILE, true);
							flagsPassed = true;
						}
					} else if (onPage) {
						((ComponentGraphics) childGraphics).setRenderingHint(AjaxSwingComponentHint.getInstance(), child);
						hinted = true;
					}
					if (!printing) {
						child.paint(childGraphics);
					} else if (getFlag(IS_PRINTING_ALL)) {
						child.printAll(childGraphics);
					} else {
						child.print(childGraphics);
					}
				} finally {
					// The element is closed before the graphics is disposed, even if the child's
					// paint throws.
					if (hinted) {
						((ComponentGraphics) childGraphics).setRenderingHint(AjaxSwingComponentHint.getInstance(), null);
					}
					childGraphics.dispose();
					// Flags passed down are taken back from the child once it is painted, even if
					// its paint threw.
					if (flagsPassed) {
						((JComponent) child).setFlag(ANCESTOR_USING_BUFFER, false);
						((JComponent) child).setFlag(IS_PAINTING_TILE, false);
					}
				}
			}
			recycleRectangle(bounds);
		}
	}

	// Stand-ins for members of the real class.

	public final Object getClientProperty(Object key) {
		return null;
	}

	public final void putClientProperty(Object key, Object value) {
	}

	protected Graphics getComponentGraphics(Graphics g) {
		return null;
	}

	protected void paintComponent(Graphics g) {
	}

	protected void paintBorder(Graphics g) {
	}

	protected void printComponent(Graphics g) {
	}

	protected void printBorder(Graphics g) {
	}

	protected void printChildren(Graphics g) {
	}

	private void adjustPaintFlags() {
	}

	private boolean getFlag(int aFlag) {
		return false;
	}

	private void setFlag(int aFlag, boolean aValue) {
	}

	public boolean isDoubleBuffered() {
		return false;
	}

	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	boolean checkIfChildObscuredBySibling() {
		return false;
	}

	private int getObscuredState(int compIndex, int x, int y, int width, int height) {
		return 0;
	}

	boolean rectangleIsObscured(int x, int y, int width, int height) {
		return false;
	}

	public static boolean isLightweightComponent(Component c) {
		return false;
	}

	private static Rectangle fetchRectangle() {
		return null;
	}

	private static void recycleRectangle(Rectangle rect) {
	}

	public final boolean isPaintingForPrint() {
		return false;
	}

	public void setBorder(Border border) {
	}

	@Deprecated
	public Component getNextFocusableComponent() {
		return null;
	}

	@Deprecated
	public void setNextFocusableComponent(Component aComponent) {
	}
}
