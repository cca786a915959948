package javax.swing.plaf.metal;

import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Donor class: ClassPatcher copies its method paintIcon into the JDK's
 * javax.swing.plaf.metal.MetalComboBoxIcon. The code gives it no change of its own, so it paints
 * as in the JDK. The other members stand for the real class's methods of the same names and
 * descriptors; their bodies are stubs that are never copied.
 */
public abstract class MetalComboBoxIcon implements Icon, Serializable {

	/** The arrow: a trapezoid as wide as the icon, 5 pixels high, narrowing downwards. */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		JComponent owner = (JComponent) c;
		int width = getIconWidth();
		// The polygon coordinates below are relative to the icon's corner. The matching translate
		// after fillPolygon restores the caller's origin.
		g.translate(x, y);
		g.setColor(owner.isEnabled() ? MetalLookAndFeel.getControlInfo() : MetalLookAndFeel.getControlShadow());
		// With a width of 20 the top edge runs from x 0 to x 20 and the bottom edge from x 5 to x
		// 15, at y 5.
		int[] xs = { 0, 5, width - 5, width };
		int[] ys = { 0, 5, 5, 0 };
		g.fillPolygon(xs, ys, 4);
		g.translate(-x, -y);
	}

	// Stand-ins for members of the real class.

	public int getIconWidth() {
		return 0;
	}
}
