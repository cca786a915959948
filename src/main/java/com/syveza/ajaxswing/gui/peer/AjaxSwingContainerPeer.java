package com.syveza.ajaxswing.gui.peer;

import java.awt.Container;
import java.awt.Insets;
import java.awt.peer.ContainerPeer;

/**
 * <p>Title: ContainerPeer implementation</p>
 */

public class AjaxSwingContainerPeer extends AjaxSwingComponentPeer implements ContainerPeer {
    // various container specific variables
    protected Insets insets = new Insets(0, 0, 0, 0);

    public AjaxSwingContainerPeer(Container c) {
        super(c);
    }

    /**
     * TODO Validation needs to be checked closely especially in case we are a top level component and need
     * our parents to be validated!
     */
    public void beginValidate() {
    }

    public void endValidate() {
    }

    public Insets insets() {
        return getInsets();
    }

    public void beginLayout() {
    }

    public void endLayout() {
    }


    public boolean isPaintPending() {
        return false;
    }

    public void restack() {
        // We have no need of restacking at least not yet
    }

    /**
     * Returns the stored object itself, so a caller that mutates it changes this peer's insets;
     * they stay zero unless changed.
     */
    public Insets getInsets() {
        return insets;
    }

	public boolean isRestackSupported() {
		return false;
	}

	public void cancelPendingPaint(int x, int y, int width, int height) {}
}
