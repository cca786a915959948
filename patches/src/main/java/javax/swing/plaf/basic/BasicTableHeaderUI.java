package javax.swing.plaf.basic;

import com.syveza.ajaxswing.core.ClientAgent;

import java.awt.Component;

import javax.swing.plaf.TableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Donor class: ClassPatcher copies its method getHeaderRenderer into the JDK's
 * javax.swing.plaf.basic.BasicTableHeaderUI. The other members stand for the real class's fields
 * and methods of the same names and descriptors, which that body uses; their bodies are stubs that
 * are never copied.
 *
 * Inside a client agent it sets the header's client property "ajaxswing.table.cellPostfix" to
 * "_&lt;column&gt;", so each header cell painted by the one header renderer gets an element id of
 * its own (see ComponentGraphics).
 */
public abstract class BasicTableHeaderUI extends TableHeaderUI {

	protected JTableHeader header;

	private Component getHeaderRenderer(int columnIndex) {
		ClientAgent agent = ClientAgent.findCurrentInstance();
		if (agent != null) {
			// Set before the renderer is asked for its component, so the postfix is in place when
			// it paints; column 2 gives "_2".
			header.putClientProperty("ajaxswing.table.cellPostfix", "_" + columnIndex);
		}
		TableColumn column = header.getColumnModel().getColumn(columnIndex);
		TableCellRenderer renderer = column.getHeaderRenderer();
		// A column without its own header renderer uses the header's default one.
		if (renderer == null) {
			renderer = header.getDefaultRenderer();
		}
		// The selected column's header shows focus while the header has it, except in print.
		boolean focused = !header.isPaintingForPrint() && columnIndex == getSelectedColumnIndex() && header.hasFocus();
		// Header cells are passed as row -1 and never as selected.
		return renderer.getTableCellRendererComponent(header.getTable(), column.getHeaderValue(), false, focused, -1, columnIndex);
	}

	// Stand-ins for members of the real class.

	private int getSelectedColumnIndex() {
		return 0;
	}
}
