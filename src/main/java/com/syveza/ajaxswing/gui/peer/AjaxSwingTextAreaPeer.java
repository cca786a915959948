/*
 * Backs an AWT text area with a JTextArea delegate. Edits forward to it, and the old insertText,
 * replaceText and size methods call the newer ones.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.peer.TextAreaPeer;

import javax.swing.JComponent;
import javax.swing.JTextArea;

public class AjaxSwingTextAreaPeer extends AjaxSwingTextComponentPeer implements
		TextAreaPeer {

	/**
	 * This initializer runs after super(target) returns, so the delegate must exist by then.
	 */
	protected JTextArea textArea = (JTextArea) getDelegateComponent();

	public AjaxSwingTextAreaPeer(Component target) {
		super(target);
	}

	public JComponent createDelegate() {
		return new JTextArea();
	}

	public void insert(String str, int pos) {
		textArea.insert(str, pos);
	}

	public void replaceRange(String str, int start, int end) {
		textArea.replaceRange(str, start, end);
	}

	public void insertText(String txt, int pos) {
		insert(txt, pos);
	}

	public void replaceText(String txt, int start, int end) {
		replaceRange(txt, start, end);
	}

	public Dimension preferredSize(int rows, int cols) {
		return getPreferredSize(rows, cols);
	}

	public Dimension minimumSize(int rows, int cols) {
		return getMinimumSize(rows, cols);
	}

	/**
	 * Leaves the rows and columns set on the delegate, so its size keeps following them after this
	 * call; for example, getPreferredSize(5, 20) sizes it for five rows of twenty columns.
	 */
	public Dimension getPreferredSize(int rows, int columns) {
		// Bring text area for the specific number of rows and columns
		textArea.setRows(rows);
		textArea.setColumns(columns);
		return textArea.getPreferredSize();
	}

	public Dimension getMinimumSize(int rows, int columns) {
		// Bring text area for the specific number of rows and columns
		textArea.setRows(rows);
		textArea.setColumns(columns);
		return textArea.getMinimumSize();
	}

}
