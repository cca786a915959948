package java.awt.dnd;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.peer.DropTargetContextPeer;

/**
 * Target side of a drag played by AjaxSwingDndSupport: it serves the drag source's transferable
 * to the drop target and reports the drop's end back to the drag source.
 */
public class AjaxSwingDropTargetContextPeer implements DropTargetContextPeer {

	private final AjaxSwingDragListener dragListener;

	private final Component source;

	private final Component target;

	/**
	 * Copy or move until the drop target sets its own actions.
	 */
	private int targetActions = DnDConstants.ACTION_COPY_OR_MOVE;

	/**
	 * ACTION_NONE until the target accepts a drag or drop. It is reported only on a successful
	 * drop.
	 */
	private int dropAction = DnDConstants.ACTION_NONE;

	/**
	 * Set once the source has been told. Later calls do nothing, so a rejectDrop followed by
	 * dropComplete notifies only once.
	 */
	private boolean dropEnded;

	/**
	 * @param source the component the drag starts in
	 * @param target the component whose drop target gets the drop
	 */
	public AjaxSwingDropTargetContextPeer(AjaxSwingDragListener dragListener, Component source, Component target) {
		this.dragListener = dragListener;
		this.source = source;
		this.target = target;
	}

	public void setTargetActions(int actions) {
		targetActions = actions;
	}

	public int getTargetActions() {
		return targetActions;
	}

	public DropTarget getDropTarget() {
		// Requires a non-null target. A peer built without one is only used to end the drop as
		// failed.
		return target.getDropTarget();
	}

	public DataFlavor[] getTransferDataFlavors() {
		DragSourceContext dsc = dragListener.getDragSourceContext();
		// With no drag started, or no transferable, the target sees an empty flavor list.
		if (dsc == null || dsc.getTransferable() == null)
			return new DataFlavor[0];
		return dsc.getTransferable().getTransferDataFlavors();
	}

	public Transferable getTransferable() throws InvalidDnDOperationException {
		DragSourceContext dsc = dragListener.getDragSourceContext();
		// Here, unlike the flavor list, a drag that never started is an error.
		if (dsc == null)
			throw new InvalidDnDOperationException("no drag started in " + source);
		return dsc.getTransferable();
	}

	/**
	 * Source and target live in the same JVM: the drag is played on the server.
	 */
	public boolean isTransferableJVMLocal() {
		return true;
	}

	public void acceptDrag(int dragAction) {
		dropAction = dragAction;
	}

	public void rejectDrag() {
		dropAction = DnDConstants.ACTION_NONE;
	}

	public void acceptDrop(int action) {
		dropAction = action;
	}

	public void rejectDrop() {
		dropAction = DnDConstants.ACTION_NONE;
		dropComplete(false);
	}

	/**
	 * Ends the drag at its source once: DragSourceListeners get dragDropEnd with the accepted
	 * action, or ACTION_NONE when the drop failed.
	 */
	public void dropComplete(boolean success) {
		DragSourceContext dsc = dragListener.getDragSourceContext();
		// With no drag context nothing is notified, and dropEnded stays false.
		if (dropEnded || dsc == null)
			return;
		dropEnded = true;
		dsc.dragDropEnd(new DragSourceDropEvent(dsc, success ? dropAction : DnDConstants.ACTION_NONE, success));
	}
}
