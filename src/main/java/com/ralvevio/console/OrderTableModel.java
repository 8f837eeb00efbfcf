/*
 * Order table model built on InvoiceTableModel with localized column titles. Its static helpers
 * configure a JTable's selection, renderers, row height and column widths for order lists and
 * order views.
 */
package com.ralvevio.console;

import com.ralvevio.util.AppUtils;

import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class OrderTableModel extends InvoiceTableModel {
	
	private static final long serialVersionUID = 1302674668614392137L;

	public OrderTableModel() {}
	
	public OrderTableModel(String[] columns, Object[] rowdata) {
		super(columns, rowdata);
	}
	
	public boolean isCellEditable(int row, int col) { 
		boolean editable = false; 
		// Only the first column is editable, and only in rows whose second column holds a
		// non-empty string; for example, a row with an empty item cell cannot be edited.
		if (col==0) { if (getValueAt(row,1)!=null && ((String)getValueAt(row,1)).length()>0) { editable = true; } }
		return editable; 
	}
	
	public static OrderTableModel createTableModel() {
		
		ResourceBundle screenLabels = AppUtils.getScreenLabels();
		
		String[] columns = new String[] {
				screenLabels.getString("ItemTable.Select.title"),
				screenLabels.getString("ItemTable.Item.title"),
				screenLabels.getString("ItemTable.Detail.title"),
				screenLabels.getString("ItemTable.Price.title"),
				screenLabels.getString("ItemTable.Qty.title"),
				screenLabels.getString("ItemTable.Status.title"),
				""};

		// Seven entries, one per column, with Boolean.FALSE first to match the first column.
		Object[] rowdata = {Boolean.FALSE,"","","","","",""};
		return new OrderTableModel(columns, rowdata);
	}


	public static void initTable(JTable table) { initTable(table, true); }
	
	public static void initTable(JTable table, boolean basic) {
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setRowMargin(4);
		
		int start = 0;
		// Non-basic tables pass 1 instead of 0 to the renderer and keep their column widths
		// unchanged.
		if (!basic) { start = 1; }
		table.setDefaultRenderer(Object.class, new ColorFontCellRenderer(start));
		table.setDefaultRenderer(Boolean.class, new ColorFontCellRenderer(start));
		table.setRowHeight(40);
		
		if (basic) {
			TableColumnModel tcm = table.getColumnModel();
			TableColumn col = tcm.getColumn(0);
			col.setPreferredWidth(30);
			col = tcm.getColumn(1);
			col.setPreferredWidth(400);		
			col = tcm.getColumn(2);
			col.setPreferredWidth(30);		
			col = tcm.getColumn(3);
			col.setPreferredWidth(60);
		}
	}
	
	/**
	 * Expects at least seven columns. The last one is removed from the view only, so the model
	 * still holds its data, and the view's column indexes then stop at 5.
	 */
	public static void resizeOrderViewTable(JTable table) {
		TableColumnModel tcm = table.getColumnModel();
		TableColumn col = tcm.getColumn(0);
		col.setPreferredWidth(5);		
		col = tcm.getColumn(1);
		col.setPreferredWidth(30);		
		col = tcm.getColumn(2);
		col.setPreferredWidth(410);		
		col = tcm.getColumn(3);
		col.setPreferredWidth(30);		
		col = tcm.getColumn(4);
		col.setPreferredWidth(30);		
		col = tcm.getColumn(5);
		col.setPreferredWidth(60);		
		col = tcm.getColumn(6);
		table.removeColumn(col);		
	}
}
