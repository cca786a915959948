/*
 * AWT choice peer that keeps the default JPanel delegate, takes item changes and selection without
 * recording them, and reports itself focusable.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.Component;
import java.awt.peer.ChoicePeer;

/**
 * <p>Description:
 * ChoicePeer implementation whose item operations do nothing.
 * </p>
 */

public class AjaxSwingChoicePeer extends AjaxSwingComponentPeer implements ChoicePeer {
    public AjaxSwingChoicePeer(Component target) {
	super(target);
    }

    public void add(String item, int index) {}

    public void remove(int index) {}

    public boolean isFocusable() {
		return true;
	}

    public void select(int index) {}

    public void addItem(String item, int index) {}

    public void removeAll() {}
}
