package com.syveza.ajaxswing.laf.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Used to ensure that the Frame icon dimensions are fixed to a particular size
 */
public class FrameIcon implements Icon{
	private Icon icon;
	/**
	 * A null icon paints nothing, but the size is still reported as 19x19.
	 */
	public FrameIcon(Icon icon) {
		this.icon = icon;
	}
	
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if(icon!=null){
			if (icon instanceof ImageIcon) {
				// Image icons are scaled to 19x19; other icons paint at their own size.
				g.drawImage(((ImageIcon)icon).getImage(), x, y, 19, 19, c);
			}else{
				icon.paintIcon(c, g, x, y);
			}
		}
	}
	
	public int getIconWidth() {
        return 19;
    }

    public int getIconHeight() {
        return 19;
    }
}
