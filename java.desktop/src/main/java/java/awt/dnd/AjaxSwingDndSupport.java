package java.awt.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

import sun.awt.dnd.SunDragSourceContextPeer;

/**
 * Replays a drag and drop from a source component onto a target's nearest drop target, without
 * real mouse input.
 */
public class AjaxSwingDndSupport {

	/**
	 * @param source
	 *            the source component
	 * @param finalTarget
	 *            the target component
	 * @param startPoint
	 *            the start location in source component
	 * @param targetPoint
	 *            the end location in target component
	 * @return true if drag and drop must continue, else must stop here
	 */
	public static boolean doDragAndDrop(final Component source,
			final Component finalTarget, final Point startPoint,
			final Point targetPoint) {
		MouseMotionListener[] listeners = source
				.getListeners(MouseMotionListener.class);
		// Only the first drag listener found drives the drop; a null target skips every listener
		// and returns true.
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] instanceof AjaxSwingDragListener
					&& finalTarget != null) {

				final AjaxSwingDragListener ajaxSwingDragListener = (AjaxSwingDragListener) listeners[i];
				// Run this in swing thread
				SwingUtilities.invokeLater(new Runnable() {
					// The whole sequence runs later on the event thread, so the caller gets false
					// before any drop happens.
					public void run() {
						Component target = finalTarget;
						MouseEvent event = new MouseEvent(source,
								MouseEvent.MOUSE_PRESSED,
								System.currentTimeMillis(),
								MouseEvent.BUTTON1_DOWN_MASK, startPoint.x,
								startPoint.y, 1, false, MouseEvent.BUTTON1);
						try {
							// Search nearest drop target
							while (target != null
									&& target.getDropTarget() == null) {
								target = target.getParent();
							}

							// If no ancestor has a drop target, target is null here: the drag
							// started below then ends as a failed drop.
							AjaxSwingDropTargetContextPeer targetPeer = new AjaxSwingDropTargetContextPeer(ajaxSwingDragListener, source, target);
								ajaxSwingDragListener.setAjaxSwingDropTargetContextPeer(targetPeer);
							
							// Dispatch the press event to the source
							source.dispatchEvent(event);
							// Init drag operation
							int action = ajaxSwingDragListener
									.startDrag(event);
							if (target == null) {
								targetPeer.dropComplete(false);
								return;
							}
							DropTargetContext dtc = new DropTargetContext(
									target.getDropTarget());
							dtc.setDropTargetContextPeer(targetPeer);

							// Start drag operation
							DropTargetDragEvent dte = new DropTargetDragEvent(
									dtc, targetPoint, action,
									ajaxSwingDragListener.getSourceActions());
							// drag enter into target
							target.getDropTarget().dragEnter(dte);
							// drag over into target
							target.getDropTarget().dragOver(dte);

							DropTargetDropEvent dropEvent = new DropTargetDropEvent(
									dtc, targetPoint, action,
									ajaxSwingDragListener.getSourceActions(),
									true);
							// Perform drop
							target.getDropTarget().drop(dropEvent);

						} finally {
							// Clears the in-progress flag even when a step throws, so later drags
							// are not blocked.
							SunDragSourceContextPeer.setDragDropInProgress(false);
						}

					}
				});
				// False means the drop was queued here and the caller must not continue its own
				// handling.
				return false;
			}
		}

		return true;
	}

}
