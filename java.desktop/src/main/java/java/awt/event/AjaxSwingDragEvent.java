package java.awt.event;

import java.awt.Component;
import java.awt.Point;

/**
 * An emulated drag step that also carries where the drag was before this step (in the
 * coordinates of the window).
 */
public class AjaxSwingDragEvent extends MouseEvent {

	/**
	 * Null until setStartLocation is called. It is in window coordinates, whereas the event's own
	 * x and y are relative to the source.
	 */
	private Point startLocation;

	public AjaxSwingDragEvent(Component source, int id, long when, int modifiers, int x, int y,
			int clickCount, boolean popupTrigger, int button) {
		super(source, id, when, modifiers, x, y, clickCount, popupTrigger, button);
	}

	public void setStartLocation(Point startLocation) {
		this.startLocation = startLocation;
	}
}
