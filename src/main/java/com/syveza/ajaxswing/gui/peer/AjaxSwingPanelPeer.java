/*
 * Panel peer that adds nothing to the container peer it extends.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.Panel;
import java.awt.peer.PanelPeer;

public class AjaxSwingPanelPeer extends AjaxSwingContainerPeer implements
		PanelPeer {

	public AjaxSwingPanelPeer(Panel target) {
        super(target);	
	}

}
