package java.awt.dnd;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.dnd.peer.DragSourceContextPeer;

/**
 * The mouse drag gesture recognizer the toolkit hands out. Browsers send no real mouse drags, so
 * it recognizes nothing by itself: AjaxSwingDndSupport starts each drag through startDrag and
 * plays the drop onto the target's AjaxSwingDropTargetContextPeer.
 */
public class AjaxSwingDragListener extends MouseDragGestureRecognizer {

	private static final long serialVersionUID = 1L;

	/**
	 * Per-drag state that is not serialized with the recognizer.
	 */
	private transient AjaxSwingDropTargetContextPeer dropTargetContextPeer;

	private transient DragSourceContext dragSourceContext;

	public AjaxSwingDragListener(DragSource ds, Component c, int actions, DragGestureListener dgl) {
		super(ds, c, actions, dgl);
	}

	/**
	 * Each new drop clears the previous drag's context, so the peer never serves an older drag's
	 * transferable. It must come before startDrag.
	 */
	public void setAjaxSwingDropTargetContextPeer(AjaxSwingDropTargetContextPeer peer) {
		dropTargetContextPeer = peer;
		dragSourceContext = null;
	}

	public AjaxSwingDropTargetContextPeer getAjaxSwingDropTargetContextPeer() {
		return dropTargetContextPeer;
	}

	/**
	 * The drag under way since the gesture listener called DragSource.startDrag, or null.
	 */
	public DragSourceContext getDragSourceContext() {
		return dragSourceContext;
	}

	/**
	 * Recognizes a drag gesture starting with the given press: the gesture listener gets it and
	 * normally calls DragSource.startDrag. Returns the drag action, ACTION_NONE when the source
	 * allows none.
	 */
	public int startDrag(MouseEvent e) {
		int action = getDragAction(e);
		// Drops events left from an earlier gesture, so the fired gesture carries only this press.
		resetRecognizer();
		if (action != DnDConstants.ACTION_NONE) {
			appendEvent(e);
			fireDragGestureRecognized(action, e.getPoint());
		}
		return action;
	}

	/**
	 * Control copies, shift moves, both link; without modifiers the first of move, copy and link
	 * the source allows.
	 */
	private int getDragAction(MouseEvent e) {
		// Example: with source actions COPY_OR_MOVE, shift gives MOVE, while control plus shift
		// gives LINK masked to 0, which is ACTION_NONE.
		int mods = e.getModifiersEx();
		boolean ctrl = (mods & InputEvent.CTRL_DOWN_MASK) != 0;
		boolean shift = (mods & InputEvent.SHIFT_DOWN_MASK) != 0;
		int actions = getSourceActions();
		if (ctrl && shift)
			return actions & DnDConstants.ACTION_LINK;
		if (ctrl)
			return actions & DnDConstants.ACTION_COPY;
		if (shift)
			return actions & DnDConstants.ACTION_MOVE;
		if ((actions & DnDConstants.ACTION_MOVE) != 0)
			return DnDConstants.ACTION_MOVE;
		if ((actions & DnDConstants.ACTION_COPY) != 0)
			return DnDConstants.ACTION_COPY;
		return actions & DnDConstants.ACTION_LINK;
	}

	/**
	 * The peer of a drag this recognizer started (the toolkit hands it out).
	 */
	public DragSourcePeer createDragSourceContextPeer() {
		return new DragSourcePeer();
	}

	/**
	 * Only records the drag's context: the drop happens through the target peer. A public type
	 * of an exported package, so the toolkit can name it where java.awt.dnd.peer is not exported.
	 */
	public class DragSourcePeer implements DragSourceContextPeer {

		private Cursor cursor;

		/**
		 * Records the context so the target peer can read its transferable. The drag image and its
		 * offset are not used.
		 */
		public void startDrag(DragSourceContext dsc, Cursor c, Image dragImage, Point imageOffset) {
			dragSourceContext = dsc;
			cursor = c;
		}

		public Cursor getCursor() {
			return cursor;
		}

		public void setCursor(Cursor c) {
			cursor = c;
		}

		public void transferablesFlavorsChanged() {
		}
	}
}
