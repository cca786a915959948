/*
 * Backs an AWT List with a JList over a DefaultListModel: item edits go to the model, and
 * selection and sizing go to the list. The constructor copies the target's mode and items, and the
 * old-style AWT methods forward to their newer counterparts.
 */
package com.syveza.ajaxswing.gui.peer;

import java.awt.List;
import java.awt.peer.ListPeer;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class AjaxSwingListPeer extends AjaxSwingComponentPeer implements ListPeer {

	/**
	 * Initializers run after super(target) returns, so this reads the delegate as it exists then;
	 * model is set inside createDelegate and has no initializer, so it must also be set by then.
	 */
	JList list = (JList) getDelegateComponent();
	DefaultListModel model;

	public AjaxSwingListPeer(List target) {
		super(target);
		setMultipleMode(target.isMultipleMode());

		String items[] = target.getItems();
		if (items != null)
			for (int i = 0; i < items.length; i++)
				model.addElement(items[i]);
	}

	public JComponent createDelegate() {
		model = new DefaultListModel();
		return new JList(model);
	}

	public int[] getSelectedIndexes() {
		return list.getSelectedIndices();
	}

	public void add(String item, int index) {
		addItem(item, index);
	}

	/**
	 * DefaultListModel.removeRange treats both ends as inclusive, so delItems(2, 4) drops three
	 * items.
	 */
	public void delItems(int start, int end) {
		model.removeRange(start, end);
	}

	public void removeAll() {
		model.removeAllElements();
	}

	public void select(int index) {
		list.setSelectionInterval(index, index);
	}

	public void deselect(int index) {
		list.removeSelectionInterval(index, index);
	}

	public void setMultipleMode(boolean multiple) {
		if (multiple) {
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
	}

	public void makeVisible(int index) {
	}

	public void addItem(String item, int index) {
		// -1 appends; any other value inserts before that position, for example 0 puts the item
		// first.
		if (index == -1)
			model.addElement(item);
		else
			model.add(index, item);
	}

	public void clear() {
		removeAll();
	}

	public void setMultipleSelections(boolean v) {
		setMultipleMode(v);

	}

	// Counterparts of the old-style java.awt.List sizing methods.

	public java.awt.Dimension preferredSize(int v) {
		return getPreferredSize(v);
	}

	public java.awt.Dimension minimumSize(int v) {
		return getMinimumSize(v);
	}

	/**
	 * Changes the visible row count as a side effect, so the list keeps that many rows until it is
	 * set again.
	 */
	public java.awt.Dimension getPreferredSize(int rowsInList) {
		list.setVisibleRowCount(rowsInList);
		return list.getPreferredSize();
	}

	public java.awt.Dimension getMinimumSize(int rowsInList) {
		list.setVisibleRowCount(rowsInList);
		return list.getMinimumSize();
	}

	public void clearSelection() {
		list.clearSelection();
	}
	
	public boolean isFocusable(){
		return true;
	}
}
