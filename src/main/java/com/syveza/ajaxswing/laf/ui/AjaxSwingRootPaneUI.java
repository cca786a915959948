/*
 * Keeps window title bars light. After Metal handles a root-pane property change, an "iconImage"
 * or "windowDecorationStyle" event triggers a scan of the layered pane for title panes. In each
 * one, buttons stop filling their background, and those showing the empty placeholder icon are
 * hidden. Each menu bar is shown only when its window has at least one icon image. Without icons,
 * the UI adds itself as an "iconImage" listener on the window, so setting an icon later runs this
 * path again.
 */
package com.syveza.ajaxswing.laf.ui;

import java.awt.AWTMethods;
import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRootPaneUI;

/**
 * For Ajax we need to use lighter buttons on the title bars. 
 */
public class AjaxSwingRootPaneUI extends MetalRootPaneUI {
  
  /**
   * A new instance per root pane; nothing is shared between components.
   */
  public static ComponentUI createUI(JComponent c) {
      return new AjaxSwingRootPaneUI();
  }
  
  public void installUI(JComponent c) {
      super.installUI(c);
  }
  
  public void propertyChange(PropertyChangeEvent e) {
      // Super runs first so that, on a windowDecorationStyle change, the title pane Metal installs
      // is already in the layered pane when it is scanned.
      super.propertyChange(e);
      String prop = e.getPropertyName();
      if (prop == null) {
          return;
      } else if (prop.equals("iconImage") || prop.equals("windowDecorationStyle")) {
          JRootPane rootPane = null;
          // A Window source comes from the listener lightenButtons adds; a JRootPane source comes
          // from the root pane's own listener. Any other source leaves rootPane null and nothing
          // changes.
          if (e.getSource() instanceof Window) {
              rootPane = SwingUtilities.getRootPane((Window)e.getSource()); 
          } else if (e.getSource() instanceof JRootPane) {
              rootPane = (JRootPane)e.getSource();
          }
          if (rootPane != null && rootPane.getLayeredPane()!=null) {
              for (int i = 0; i < rootPane.getLayeredPane().getComponentCount(); i++) {
                  Component comp = rootPane.getLayeredPane().getComponent(i);
                  // Only direct children of the layered pane are checked, and by exact simple
                  // class name, so a renamed subclass is skipped.
                  String clsName = comp.getClass().getSimpleName();
                  if ("MetalInternalFrameTitlePane".equals(clsName)) {
                      lightenButtons((JComponent)comp);
                  }
                  if ("MetalTitlePane".equals(clsName)) {
                      lightenButtons((JComponent)comp);
                  }
              }
          }
      }
  }
  
  private void lightenButtons(JComponent c) {
	    // Only direct children of the title pane are examined.
	    for (int i=0; i<c.getComponentCount(); i++) {
	        if (c.getComponent(i) instanceof JButton) {
	            //lighten buttons
	            JButton b = (JButton)c.getComponent(i);
	            b.setContentAreaFilled(false);
	            if(b.getIcon() instanceof ImageIcon){
	            	// ImageIcon.toString returns the description, which for a URL-loaded icon is
	            	// the URL. A button whose icon came from that empty.gif path is hidden;
	            	// buttons with non-ImageIcon icons keep their visibility.
	            	if(b.getIcon().toString().contains("syveza/ajaxswing/laf/icons/empty.gif")){
	            		b.setVisible(false);
	            	}else{
	            		b.setVisible(true);
	            	}
	            }
	        }
	        
	        //match the menubar visibility with the effective iconImages list of the window
	        if (c.getComponent(i) instanceof JMenuBar) {
	            JMenuBar mb = (JMenuBar)c.getComponent(i);
	            //Workout the window
	            Window w = SwingUtilities.getWindowAncestor(mb.getRootPane());
	            // A menu bar not yet inside a window is hidden.
	            if(w==null){
	            	mb.setVisible(false);
	        	}else{
	        		List<Image> lImage = AWTMethods.getIconsImages(w);
	        		if(lImage==null){
	        			mb.setVisible(false);
	        			// While no icons are set, listens for "iconImage" so this check runs again
	        			// once an icon is set; once, however often it runs.
	        			w.removePropertyChangeListener("iconImage", this);
	        			w.addPropertyChangeListener("iconImage", this);
	        		}else{
	        			// An empty icon list is treated like a null one.
	        			if(lImage.size()==0){
	        				mb.setVisible(false);
	        				w.removePropertyChangeListener("iconImage", this);
	        				w.addPropertyChangeListener("iconImage", this);
	        			}else{
	        				mb.setVisible(true);
	        			}
	        		}
	        	}
	            
	        }
	    }
	}
}
