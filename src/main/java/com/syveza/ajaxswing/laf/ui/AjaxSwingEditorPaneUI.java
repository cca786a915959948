/*
 * Picks the editor-pane UI from a per-component client setting. When "richTextEditor" is "true",
 * the AjaxSwing UI paints no text for editable, enabled, non-plain content. Otherwise the standard
 * basic UI is used.
 */
package com.syveza.ajaxswing.laf.ui;

import com.syveza.ajaxswing.core.ClientAgent;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicEditorPaneUI;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public class AjaxSwingEditorPaneUI extends BasicEditorPaneUI {
    transient JTextComponent editor;
    
    /**
     * Private, so instances come only from createUI; each one is tied to the single component it
     * was made for and cannot be shared.
     */
    private AjaxSwingEditorPaneUI(JComponent comp){
        this.editor = (JTextComponent)comp;
    }
    
    public static ComponentUI createUI(JComponent comp){
        // The match ignores case, so "TRUE" also qualifies; any other value, including an absent
        // one, gets a plain BasicEditorPaneUI.
        if ("true".equalsIgnoreCase(ClientAgent.getCurrentInstance().getComponentProperty(comp, "richTextEditor")))
            return new AjaxSwingEditorPaneUI(comp);
        else
            return new BasicEditorPaneUI();
    }

	protected void paintSafely(Graphics g) {
		// The cast assumes the component is a JEditorPane. Any content type containing "plain",
		// such as "text/plain", gets full painting, as do read-only or disabled panes.
		if(!editor.isEditable() || !editor.isEnabled() || ((JEditorPane)editor).getContentType().toLowerCase().contains("plain"))
		{
			super.paintSafely(g);
		}else{
			// rich editable content: only background and highlights are painted
			if(editor.isOpaque()){
				paintBackground(g);
			}
	        Highlighter highlighter = editor.getHighlighter();
	        if (highlighter !=null){
	            highlighter.paint(g);
	        }
	        
	        // nothing more
		}
	}
}
