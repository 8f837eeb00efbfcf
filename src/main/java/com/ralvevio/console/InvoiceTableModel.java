package com.ralvevio.console;

import com.ralvevio.util.AppUtils;

import javax.swing.table.DefaultTableModel;

/**
 * Table of packed orders: 0 order number, 1 dispatched flag, 2 buyer, 3 pack type or status and 4
 * order id. Only column 1 is editable. OrderTableModel reuses it with its own columns.
 */
public class InvoiceTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 4127539027311052388L;

	/**
	 * Takes the five column titles from AppUtils.getInvoiceTableStructure(). The structure's seed
	 * row is not copied, so the table starts empty and rows come from addRow.
	 */
	public InvoiceTableModel() {
		DefaultTableModel structure = AppUtils.getInvoiceTableStructure();
		int count = structure.getColumnCount();
		Object[] columns = new Object[count];
		for (int i = 0; i < count; i++) {
			columns[i] = structure.getColumnName(i);
		}
		setColumnIdentifiers(columns);
	}

	/**
	 * The given columns and one row holding rowdata.
	 */
	public InvoiceTableModel(String[] columns, Object[] rowdata) {
		super(columns, 0);
		addRow(rowdata);
	}

	/**
	 * Column 1, the dispatched flag, is the only editable column.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 1;
	}

	/**
	 * A column whose first non-null value is a Boolean reports Boolean.class, so JTable edits it
	 * with a check box that stores a Boolean. Every other column stays Object.class.
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		Class<?> type = Object.class;
		int rows = getRowCount();
		for (int row = 0; row < rows; row++) {
			Object value = getValueAt(row, column);
			if (value != null) {
				if (value instanceof Boolean) {
					type = Boolean.class;
				}
				break;
			}
		}
		return type;
	}

	/**
	 * Returns the first row whose column 0 equals orderNumber, or -1 when none does.
	 */
	public int getRowFor(String orderNumber) {
		int found = -1;
		if (orderNumber != null) {
			int rows = getRowCount();
			for (int row = 0; row < rows && found < 0; row++) {
				Object value = getValueAt(row, 0);
				if (value != null && orderNumber.equals(value.toString())) {
					found = row;
				}
			}
		}
		return found;
	}
}
