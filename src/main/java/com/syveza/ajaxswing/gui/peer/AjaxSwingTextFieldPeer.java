/*
 * Backs an AWT text field with a JTextField delegate. Echo character calls are dropped, and the
 * sizing methods set the column count before reading the delegate's size.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.peer.TextFieldPeer;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class AjaxSwingTextFieldPeer extends AjaxSwingTextComponentPeer
		implements TextFieldPeer {

	/**
	 * Set after super(target) returns, from the delegate present at that point.
	 */
	protected JTextField textField = (JTextField) getDelegateComponent();

	public AjaxSwingTextFieldPeer(Component target) {
		super(target);
	}

	public JComponent createDelegate() {
		return new JTextField();
	}

	public void setEchoChar(char echoChar) {
	}

	public void setEchoCharacter(char c) {
		// not implemented
	}

	public Dimension preferredSize(int cols) {
		return getPreferredSize(cols);
	}

	public Dimension minimumSize(int cols) {
		return getMinimumSize(cols);
	}

	/**
	 * The column count stays on the delegate afterwards; for example, getPreferredSize(10) leaves
	 * it sized for ten columns in later layouts.
	 */
	public Dimension getPreferredSize(int columns) {
		// Bring text field for the specific number of columns
		textField.setColumns(columns);
		return textField.getPreferredSize();
	}

	public Dimension getMinimumSize(int columns) {
		// Bring text field for the specific number of columns
		textField.setColumns(columns);
		return textField.getMinimumSize();
	}

}
