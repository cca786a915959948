/*
 * Canvas peer that adds nothing to the generic component peer it extends.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.Component;
import java.awt.peer.CanvasPeer;

public class AjaxSwingGenericPeer extends AjaxSwingComponentPeer implements CanvasPeer{

	public AjaxSwingGenericPeer(Component target) {
		super(target);
	}

}
