/*
 * Mouse-info peer that reports nothing: the point is left unchanged, the result is 0, and no
 * window is ever under the mouse.
 */
package sun.awt;

import java.awt.Point;
import java.awt.Window;
import java.awt.peer.MouseInfoPeer;

public class AjaxSwingMouseInfoPeer implements MouseInfoPeer {

	public int fillPointWithCoords(Point point) {
		return 0;
	}

	public boolean isWindowUnderMouse(Window window) {
		return false;
	}

}
