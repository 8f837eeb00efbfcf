/*
 * Table model whose rows live in an insertion-ordered map keyed by the text of each row's first
 * cell. Row index follows insertion order, and a key appears at most once. Cells are read-only
 * through the table.
 */
package com.ralvevio.console;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class MappingTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = 1L;
	private Object[] columnNames = null;
	public Map<String, Object[]> data = new LinkedHashMap<>();
	
    public MappingTableModel(Object[] columns) {
       	columnNames = columns;
    }
    
	public MappingTableModel(Object[] columns, Map<String, Object[]> data) {
    	columnNames = columns;
    	this.data = new LinkedHashMap<>(data);
	}

	public int getColumnCount() { int count = 0; if (columnNames!=null) { count = columnNames.length; } return count; }
	public int getRowCount() { return data.size(); }
	public String getColumnName(int col) { return columnNames[col].toString(); }
	/**
	 * Copies the map values into an array on every call to reach the row by its position.
	 */
	public Object getValueAt(int row, int col) { return ((Object[])data.values().toArray()[row])[col]; }
	public boolean isCellEditable(int row, int col) { return false; }
	
	public void addRow(Object[] rowdata) {
    	int size = data.size();
    	data.put(rowdata[0].toString(), rowdata);
    	int rows = data.size();
    	// Adding a row whose key already exists replaces it in place; the size is unchanged, so no
    	// insertion event fires.
    	if (rows!=size) { 
    		int row = rows - 1;
    		this.fireTableRowsInserted(row,row); 
    	}
	}

	public void removeRow(int row) {
    	String key = (String)getValueAt(row,0);
    	data.remove(key);
        this.fireTableRowsDeleted(row,row);
	}
	
}
