/*
 * AWT button peer whose Swing delegate is a JButton; the Button's label is copied into it at
 * construction and on each setLabel.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.Button;
import java.awt.Component;
import java.awt.peer.ButtonPeer;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * <p>Description:
 * ButtonPeer implementation backed by a JButton delegate.
 * </p>
 */

public class AjaxSwingButtonPeer extends AjaxSwingComponentPeer implements ButtonPeer {
    /**
     * Assigned by createDelegate while the superclass constructor runs; an initializer here would
     * reset it to null after super returns.
     */
    JButton button;

    public AjaxSwingButtonPeer(Component target) {
	super(target);
	if (target instanceof Button)
	    button.setText(((Button)target).getLabel());
    }

    public JComponent createDelegate() {
	button=new JButton();
	return button;
    }

    public void setLabel(String label) {
		button.setText(label);
	}

    public boolean isFocusable() {
		return true;
	}
}
