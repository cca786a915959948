package com.syveza.ajaxswing.v4;

import com.syveza.ajaxswing.core.AjaxSwingComponentHint;
import com.syveza.ajaxswing.core.NameUtils;
import com.syveza.ajaxswing.rendering.html.HTMLPage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JComponent;

/**
 * Renders a component as an absolutely positioned div with its own id, context menu and wheel
 * handlers, then paints its content inside the div.
 */
public class AjaxSwingV4Renderer {

	public void renderComponent(HTMLPage page, Object component, AjaxSwingV4Handler handler) throws Exception{
		Component comp = (Component) component;
		StringBuilder body = page.getBody();
		body.append("<div class=\"ajaxswingv4");
		Object customClass = page.getClientAgent().getComponentProperty(comp, "cssClass");
		Rectangle bounds = comp.getBounds();
		if (customClass!=null){
			body.append(" ");
			body.append(customClass.toString());
		}
		if (comp instanceof Window){
			page.getRenderContext().setWindowContainer((Container) comp);
			// Windows are pulled back onto the visible area, so a negative y or x becomes 0;
			// bounds are re-read afterwards so the style uses the moved position.
			if (bounds.y<0){
				comp.setLocation(bounds.x, 0);
			}
			if (bounds.x<0){
				comp.setLocation(0, comp.getY());
			}
			bounds = comp.getBounds();
		}
		body.append("\" "); //close class attr
		//IDs
		body.append("id=\"");
		body.append(page.getComponentName(comp));
		body.append("\" ");
		
		if ( comp instanceof JComponent ){
            JComponent jcomp = (JComponent) comp;
            // Marks the component as a v4 root so later painting can tell it apart from its
            // children.
            jcomp.putClientProperty("ajaxswing.v4root", "true");
        }
		
		body.append("onContextMenu");
		body.append("=\"return submitMouseMenu('");
		body.append(NameUtils.getComponentName(comp));
		body.append("', event);\" ");
		
		//handle scroll events
		body.append("onmousewheel =\" return submitMouseWheelEvent('"+page.getComponentName(comp)+"', event); \"");
		// Both wheel attributes are emitted because browsers fire either mousewheel or wheel;
		// there is no space before the next attribute, which relies on the closing quote as a
		// separator.
		body.append("onwheel =\" return submitWheelEvent('"+page.getComponentName(comp)+"', event); \"");
		
		body.append("style=\"position:absolute;top:");
		body.append(bounds.y);
		body.append("px;left:");
		body.append(bounds.x);
		body.append("px;");
		//sizes
		body.append("width:");
		body.append(bounds.width);
		body.append("px;height:");
		body.append(bounds.height);
		body.append("px;\" "); //close style attr
		body.append(">");
		//end main div tag
		
		//paint component...
		//capture registered components to update all components that are dynamic
		handler.registerUpdatable(comp);
		
		//focus change must be allowed only when this component paint rendered, otherwise disable it
		boolean oldAllowed = page.getClientAgent().isFocusChangeAllowed(comp);
		// Focus changes are blocked only while painting and the old value is restored afterwards,
		// also when paintComponent throws.
		page.getClientAgent().setFocusChangeAllowed(false);
		try {
			paintComponent(page, comp, handler);
		} finally {
			page.getClientAgent().setFocusChangeAllowed(oldAllowed);
		}
		
		body.append("</div>"); 
	}
	
	/**
	 * AWT components get a clipped root graphics with the component passed as a rendering hint;
	 * the hint is cleared and the graphics disposed even if paint throws.
	 */
	protected void paintComponent(HTMLPage page, Component comp, AjaxSwingV4Handler handler) {
	    ComponentGraphics g = new ComponentGraphics(page, handler);
	    if ( !( comp instanceof JComponent ) ){
	        //need to wrap non javax.swing.JComponent now
	        //handle AWT components
	        Rectangle bounds = comp.getBounds();
	        g.setClip(0, 0, bounds.width, bounds.height);
            g.setV4Root(true);
            page.setV4RootComponent(comp);
	        g.setRenderingHint(AjaxSwingComponentHint.getInstance(), comp);
	        try{
	            comp.paint(g);
	        }finally{
	            g.setRenderingHint(AjaxSwingComponentHint.getInstance(), null);
	            g.dispose();
	        }
	    }else{
	        //use regular graphics context and decide at drawing time
	        comp.paint(g);
	    }
	}


}
