package javax.swing;

import com.syveza.ajaxswing.core.ClientAgent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Donor class: ClassPatcher copies its methods prepareRenderer and prepareEditor into the JDK's
 * javax.swing.JTable. The other members stand for the real class's fields and methods of the same
 * names and descriptors, which those bodies and the other donors use; their bodies are stubs that
 * are never copied.
 *
 * Inside a client agent both methods first set the table's client property
 * "ajaxswing.table.cellPostfix" to "_&lt;row&gt;_&lt;column&gt;". ComponentGraphics takes it when
 * the cell's component is painted next (and clears it), so the one renderer component painted in
 * every cell gives each cell an element id of its own.
 */
public abstract class JTable extends JComponent {

	protected TableColumnModel columnModel;

	protected ListSelectionModel selectionModel;

	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		ClientAgent agent = ClientAgent.findCurrentInstance();
		if (agent != null) {
			// Set before the renderer is asked for its component, so the postfix is in place when
			// that component paints; row 3, column 1 gives "_3_1".
			putClientProperty("ajaxswing.table.cellPostfix", "_" + row + "_" + column);
		}
		Object value = getValueAt(row, column);
		boolean selected = false;
		boolean focused = false;
		// A table painted for printing shows neither selection nor focus.
		if (!isPaintingForPrint()) {
			selected = isCellSelected(row, column);
			// A cell shows focus only if it is the lead of both the row and the column selection
			// and the table owns focus.
			boolean leadRow = selectionModel.getLeadSelectionIndex() == row;
			boolean leadColumn = columnModel.getSelectionModel().getLeadSelectionIndex() == column;
			focused = leadRow && leadColumn && isFocusOwner();
		}
		// The renderer may return the same component for every cell; the postfix set above is what
		// tells the cells apart.
		return renderer.getTableCellRendererComponent(this, value, selected, focused, row, column);
	}

	public Component prepareEditor(TableCellEditor editor, int row, int column) {
		ClientAgent agent = ClientAgent.findCurrentInstance();
		if (agent != null) {
			putClientProperty("ajaxswing.table.cellPostfix", "_" + row + "_" + column);
		}
		Component editorComponent = editor.getTableCellEditorComponent(this, getValueAt(row, column), isCellSelected(row, column), row, column);
		// Only a JComponent editor is touched; any other editor component is returned as it is.
		if (editorComponent instanceof JComponent) {
			JComponent swingEditor = (JComponent) editorComponent;
			// Focus leaves the editor back to the table, unless the editor names its own next one.
			if (swingEditor.getNextFocusableComponent() == null) {
				swingEditor.setNextFocusableComponent(this);
			}
		}
		return editorComponent;
	}

	// Stand-ins for members of the real class.

	public Object getValueAt(int row, int column) {
		return null;
	}

	public boolean isCellSelected(int row, int column) {
		return false;
	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}

	public Color getSelectionForeground() {
		return null;
	}

	public Color getSelectionBackground() {
		return null;
	}

	public final DropLocation getDropLocation() {
		return null;
	}

	public static final class DropLocation extends TransferHandler.DropLocation {
		private DropLocation() {
			super(new Point());
		}

		public int getRow() {
			return 0;
		}

		public int getColumn() {
			return 0;
		}

		public boolean isInsertRow() {
			return false;
		}

		public boolean isInsertColumn() {
			return false;
		}
	}
}
