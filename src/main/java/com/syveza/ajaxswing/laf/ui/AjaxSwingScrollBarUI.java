package com.syveza.ajaxswing.laf.ui;

import com.syveza.ajaxswing.core.NameUtils;
import com.syveza.ajaxswing.v4.ComponentGraphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class AjaxSwingScrollBarUI extends MetalScrollBarUI{
	public AjaxSwingScrollBarUI(){
		super();
		// Turns off grouping so large ratios have no separators, and keeps at most five decimals;
		// 1000/300 prints as "3.33333".
		format.setGroupingUsed(false);
		if(format instanceof DecimalFormat)
			((DecimalFormat)format).applyPattern("#.#####");
	}

    /**
     * One per scroll bar, so no two threads share it, and fixed to Locale.US so a '.' always
     * separates decimals in the HTML attributes, whatever the default locale.
     */
    public NumberFormat format = NumberFormat.getInstance(Locale.US);
    
    public static ComponentUI createUI(JComponent c) {
    	return new AjaxSwingScrollBarUI();
    }
    
    /** 
     * Here we put the divs for dragging the thumb, and the track click events will work too.
     */
	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds){
    	ComponentGraphics cg = g instanceof ComponentGraphics?(ComponentGraphics)g:null;
        
        // HTML is written only for ComponentGraphics; other Graphics get plain Metal painting.
        if (cg!=null){
            
            // compute the outer-div position & size on screen (relative to the scrollbar, not thumb)
            Rectangle trackBounds = getTrackBounds();
            
            cg.append("<div class=\"track\" style=\"position:absolute;left:");
            cg.append(trackBounds.x);
            cg.append("px;top:");
            cg.append(trackBounds.y);
            cg.append("px;width:");
            cg.append(trackBounds.width);
            cg.append("px;height:");
            cg.append(trackBounds.height+"px;\">");
            // translate graphics position to the track origin, so the thumb div is placed relative to it
            
            cg.translateNoClip(-trackBounds.x, -trackBounds.y);
            cg.append("<div class=\"thumb\" style=\"position:absolute;left:");
            cg.append(thumbBounds.x-trackBounds.x);
            cg.append("px;top:");
            cg.append(thumbBounds.y-trackBounds.y);
            cg.append("px;width:");
            cg.append(thumbBounds.width);
            cg.append("px;height:");
            cg.append(thumbBounds.height+"px;\"");

            if (c.getParent() instanceof JScrollPane) {
	            JScrollPane scrollPane = (JScrollPane)c.getParent();
	            JViewport viewport = scrollPane.getViewport();
	            Dimension size = viewport==null ? null : viewport.getViewSize();
	            Rectangle vRect = viewport==null ? null : viewport.getViewRect();
	            // Positive width and height prevent division by zero.
	            if(size!=null && vRect!=null && vRect.width > 0 && vRect.height > 0) {
			        //calc the relation between the total view size and the visible size
			        float f = (float)size.width/vRect.width;
			        cg.append(" scrollWidthPerPxX=\"");
			        cg.append(format.format(f));
			        cg.append("\"");
			        f = (float)size.height/vRect.height;
			        cg.append(" scrollWidthPerPxY=\"");
			        cg.append(format.format(f));
			        cg.append("\"");

			        cg.append(" scrollViewportId=\"");
			        cg.append(NameUtils.getComponentName(viewport));
			        cg.append("\"");
	            }
            }
            // Closes the thumb div's opening tag after the optional scroll attributes.
            cg.append(">");
            
            // The total translation is now (-thumb.x, -thumb.y), so Metal paints the thumb at the
            // div's origin; with thumb 10,40 it paints at 0,0.
            cg.translateNoClip(-(thumbBounds.x-trackBounds.x), -(thumbBounds.y-trackBounds.y));
         }
        	
    	super.paintThumb(g, c, thumbBounds);
    	
        if (cg!=null){
        	// Closes the thumb and track divs in the order they were opened.
        	cg.append("</div>");
        	cg.append("</div>");
        }
	}
}
