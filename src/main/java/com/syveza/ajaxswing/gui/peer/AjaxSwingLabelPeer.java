/*
 * Backs an AWT Label with a JLabel delegate: the text is copied at construction, and AWT alignment
 * constants are mapped to the JLabel ones.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.Component;
import java.awt.Label;
import java.awt.peer.LabelPeer;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class AjaxSwingLabelPeer extends AjaxSwingComponentPeer implements LabelPeer {

	protected JLabel label;

	public AjaxSwingLabelPeer(Component target) {
		super(target);
		if(target instanceof Label){
			// Needs label already set by createDelegate; because it has no initializer, it keeps a
			// value set during super(target).
			this.setText(((Label)target).getText());
		}
	}
	
	public JComponent createDelegate(){
		label = new JLabel();
		return label;
	}

	public void setText(String label) {
		this.label.setText(label);
	}
	
	/**
	 * Any value other than the three Label constants leaves the alignment unchanged.
	 */
	public void setAlignment(int alignment){
		if(alignment==Label.LEFT){
			this.label.setHorizontalAlignment(JLabel.LEFT);
		}else if(alignment == Label.CENTER){
			this.label.setHorizontalAlignment(JLabel.CENTER);
		}else if(alignment == Label.RIGHT){
			this.label.setHorizontalAlignment(JLabel.RIGHT);
		}
	}
	
	public boolean isFocusable(){
		return true;
	}
}
