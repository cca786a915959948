package com.syveza.ajaxswing.v4.render;

import com.syveza.ajaxswing.v4.ComponentGraphics;

import java.awt.Component;

import javax.swing.JEditorPane;

/**
 * Renderer for editor pane components. It renders the text of a component as is.
 */
public class HTMLJEditorPaneRenderer implements ComponentRenderer {
	public void initialize() {
	}

	public void renderComponent(ComponentGraphics g, Component component) throws Exception {
		// Throws ClassCastException unless the component is a JEditorPane.
		JEditorPane editor = (JEditorPane)component;
		// Text is appended unchanged, markup included.
		g.append(editor.getText());
	}

}
