/*
 * AWT checkbox peer backed by a JToggleButton, with the Checkbox's label and selected state copied
 * into it at construction and on later calls; setCheckboxGroup does nothing.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.peer.CheckboxPeer;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class AjaxSwingCheckboxPeer extends AjaxSwingComponentPeer implements CheckboxPeer {
    /**
     * Set by createDelegate during super(target), which is why it has no initializer; a
     * non-Checkbox target leaves its text and state untouched.
     */
    JToggleButton button;

    public AjaxSwingCheckboxPeer(Component target) {
	super(target);
	if (target instanceof Checkbox) {
	    setLabel(((Checkbox)target).getLabel());
	    setState(((Checkbox)target).getState());
	}
    }

    public JComponent createDelegate() {
	button=new JToggleButton();
	return button;
    }

    public void setLabel(String label) {
		button.setText(label);
	}

    public void setState(boolean b) {
		button.setSelected(b);
	}

    public void setCheckboxGroup(CheckboxGroup g) {}

    public boolean isFocusable() {
		return true;
	}
}
