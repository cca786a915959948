package javax.swing.table;

import com.syveza.ajaxswing.core.ClientAgent;

import java.awt.Color;
import java.awt.Component;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

import sun.swing.DefaultLookup;

/**
 * Donor class: ClassPatcher copies its method getTableCellRendererComponent into the JDK's
 * javax.swing.table.DefaultTableCellRenderer. The other members stand for the real class's fields
 * and methods of the same names and descriptors, which that body uses; their bodies are stubs that
 * are never copied.
 *
 * Inside a client agent a body cell (row and column not negative) sets the table's client property
 * "ajaxswing.table.cellPostfix" to "_&lt;row&gt;_&lt;column&gt;", as JTable.prepareRenderer does,
 * for tables that ask the renderer without prepareRenderer.
 */
public abstract class DefaultTableCellRenderer extends JLabel implements TableCellRenderer, Serializable {

	private Color unselectedForeground;

	private Color unselectedBackground;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Without a table there are no colours or font to copy, so the renderer comes back
		// unchanged.
		if (table == null) {
			return this;
		}
		ClientAgent agent = ClientAgent.findCurrentInstance();
		if (row >= 0 && column >= 0 && agent != null) {
			// This is written for every body cell, so the property always names the cell being
			// rendered; row 3, column 1 gives "_3_1". A call with a negative row or column leaves
			// the previous value in place.
			table.putClientProperty("ajaxswing.table.cellPostfix", "_" + row + "_" + column);
		}
		// A cell that is the drop target of a drag shows as selected, in the drop colours.
		Color dropForeground = null;
		Color dropBackground = null;
		JTable.DropLocation drop = table.getDropLocation();
		// Insert drops point between rows or columns rather than at a cell. Only an on-cell drop
		// at exactly this row and column recolours the cell.
		if (drop != null && !drop.isInsertRow() && !drop.isInsertColumn() && drop.getRow() == row && drop.getColumn() == column) {
			dropForeground = DefaultLookup.getColor(this, ui, "Table.dropCellForeground");
			dropBackground = DefaultLookup.getColor(this, ui, "Table.dropCellBackground");
			// Forcing selection here also picks the selected-cell focus border further down.
			isSelected = true;
		}
		if (isSelected) {
			super.setForeground(dropForeground != null ? dropForeground : table.getSelectionForeground());
			super.setBackground(dropBackground != null ? dropBackground : table.getSelectionBackground());
		} else {
			Color background = unselectedBackground != null ? unselectedBackground : table.getBackground();
			// Odd rows take the look and feel's alternate colour, unless a colour of the
			// application's own is set.
			if (background == null || background instanceof UIResource) {
				Color alternate = DefaultLookup.getColor(this, ui, "Table.alternateRowColor");
				// Any row with a non-zero remainder counts. Rows 1, 3 and 5 take the alternate
				// colour, and row 0 keeps the base colour.
				if (alternate != null && row % 2 != 0) {
					background = alternate;
				}
			}
			super.setForeground(unselectedForeground != null ? unselectedForeground : table.getForeground());
			super.setBackground(background);
		}
		setFont(table.getFont());
		if (!hasFocus) {
			setBorder(getNoFocusBorder());
		} else {
			Border border = null;
			if (isSelected) {
				border = DefaultLookup.getBorder(this, ui, "Table.focusSelectedCellHighlightBorder");
			}
			if (border == null) {
				border = DefaultLookup.getBorder(this, ui, "Table.focusCellHighlightBorder");
			}
			setBorder(border);
			// An editable focused cell that is not selected takes the focus cell colours.
			if (!isSelected && table.isCellEditable(row, column)) {
				Color focusForeground = DefaultLookup.getColor(this, ui, "Table.focusCellForeground");
				if (focusForeground != null) {
					super.setForeground(focusForeground);
				}
				Color focusBackground = DefaultLookup.getColor(this, ui, "Table.focusCellBackground");
				if (focusBackground != null) {
					super.setBackground(focusBackground);
				}
			}
		}
		setValue(value);
		return this;
	}

	// Stand-ins for members of the real class.

	private Border getNoFocusBorder() {
		return null;
	}

	protected void setValue(Object value) {
	}
}
