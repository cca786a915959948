/*
 * Shared peer for AWT text components that forwards text, selection, caret and editability calls
 * to a JTextComponent delegate. Subclasses supply that delegate through createDelegate. Input
 * method queries get fixed answers.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.im.InputMethodRequests;
import java.awt.peer.TextComponentPeer;

import javax.swing.text.JTextComponent;

public class AjaxSwingTextComponentPeer extends AjaxSwingComponentPeer
		implements TextComponentPeer {

	/**
	 * Initialized after super(target) returns; the constructor body then copies the AWT
	 * component's text into it.
	 */
	JTextComponent textComponent = (JTextComponent) getDelegateComponent();

	public AjaxSwingTextComponentPeer(Component target) {
		super(target);
		if(target instanceof TextComponent){
			// We have been created for an AWT text component: copy its text
			this.textComponent.setText(((TextComponent)target).getText());
		}
	}

	public void setEditable(boolean editable) {
		textComponent.setEditable(editable);
	}

	public String getText() {
		return textComponent.getText();
	}

	public void setText(String l) {
		textComponent.setText(l);
	}

	/**
	 * Selection and caret offsets come straight from the delegate, so they count characters in its
	 * document.
	 */
	public int getSelectionStart() {
		return textComponent.getSelectionStart();
	}

	public int getSelectionEnd() {
		return textComponent.getSelectionEnd();
	}

	public void select(int selStart, int selEnd) {
		this.textComponent.select(selStart, selEnd);
	}

	public void setCaretPosition(int pos) {
		textComponent.setCaretPosition(pos);
	}

	public int getCaretPosition() { return textComponent.getCaretPosition(); }

	public long filterEvents(long filter) {
		return 0;
	}

	/**
	 * Always a 1-by-1 rectangle at the origin, whatever index is given.
	 */
	public Rectangle getCharacterBounds(int i) {
		// FIXME: not implemented yet, we are asked about InputMethod support.
		return new Rectangle (1,1);
	}

	public int getIndexAtPoint(int x, int y) {
		// FIXME: not implemented yet, we are asked about InputMethod support.
		return 0;
	}

	public boolean isFocusable(){
		return true;
	}

	/**
	 * Returns null, so no input method requests are offered.
	 */
	public InputMethodRequests getInputMethodRequests() {
		return null;
	}

}
