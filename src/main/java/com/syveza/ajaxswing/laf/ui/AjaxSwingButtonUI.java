package com.syveza.ajaxswing.laf.ui;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalButtonUI;

import sun.awt.AppContext;

/**
 * Button UI that paints an image background, shared per AppContext.
 */
public class AjaxSwingButtonUI extends MetalButtonUI {

	 /**
	  * Shared by every button in the AppContext, so each installDefaults call replaces it with the
	  * current "JButton.buttonBackground" icon.
	  */
	 private ImageIcon background;
	
	 private static final Object AJAXSWING_BUTTON_UI_KEY = new Object();
	 
	 /**
	  * Returns one instance per AppContext, created on first use and cached under a private key.
	  */
	 public static ComponentUI createUI(JComponent c) {
		 AppContext appContext = AppContext.getAppContext();
		 AjaxSwingButtonUI ajaxSwingButtonUI = (AjaxSwingButtonUI) appContext.get(AJAXSWING_BUTTON_UI_KEY);
		 if (ajaxSwingButtonUI == null) {
		     ajaxSwingButtonUI = new AjaxSwingButtonUI();
		     appContext.put(AJAXSWING_BUTTON_UI_KEY, ajaxSwingButtonUI);
		 }
		 return ajaxSwingButtonUI;
	 }

	 static boolean isToolBarButton(JComponent c) {
		 return (c.getParent() instanceof JToolBar);
	 }

	 public void installDefaults(AbstractButton b) {
	     background = (ImageIcon) UIManager.getIcon("JButton.buttonBackground");
	     super.installDefaults(b);
	 }
	 
	 public void update(Graphics g, JComponent c) {
		 AbstractButton b = (AbstractButton) c;
		 // A custom background, a button that is not opaque or not filled, or a disabled one
		 // falls back to plain Metal painting.
		 if (!(c.getBackground() instanceof UIResource) || !b.isOpaque() || !b.isContentAreaFilled() || !c.isEnabled()) {
		     super.update(g, c);
		     return;
		 }
		 ButtonModel model = b.getModel();
		 // Regular buttons get the image while idle (not armed or pressed); toolbar buttons get it
		 // only on rollover.
		 if (!isToolBarButton(c) ? !(model.isArmed() || model.isPressed()) : model.isRollover()) {
			// this needs to be in order to paint button background and follow LAF
            g.drawImage(background.getImage(),0,0,c.getWidth(),c.getHeight(),null);
            // Calls paint, not super.update, so the Metal fill does not cover the image.
            paint(g,c);
            return;
		 }
		 super.update(g, c);
	 }
}
