/*
 * Holds a grid of cell values for a JTable together with three parallel per-row lists of editable
 * flags, fonts and colors, which every row insert, delete and column change keeps in step with the
 * value rows. New cells start uneditable, with null font and color. Column headers are numbers
 * starting at 1 and are rebuilt that way whenever a column is added or removed. Before rows or
 * columns shift, ScalableImageIcon cells are told their new row or column index, and setTable
 * hands the JTable to each icon.
 */
package com.ralvevio.console;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A table model for a TemplateTable.  Extends AbstractTableModel with
 * added features for more complex tables: per-cell editable state,
 * fonts and colors.
 */
public class TemplateTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null under the no-argument constructor until initTable or setColumnNames runs, and
	 * getColumnCount reports zero meanwhile.
	 */
	private Object[] columnNames = null;
	/**
	 * Row i of data, edit, datafonts and datacolors all describe the same table row, so the four
	 * lists must grow and shrink together.
	 */
	private List<Object[]> data = new ArrayList<Object[]>();
	private List<boolean[]> edit = new ArrayList<boolean[]>();
	private List<Font[]> datafonts = new ArrayList<Font[]>();
	private List<Color[]> datacolors = new ArrayList<Color[]>();
	
	public TemplateTableModel() {}
	
	/**
	 * Makes x * y empty-string cells spread over y rows, so x becomes the column count.
	 */
	public TemplateTableModel(int x, int y) {
		int sz = x * y;
        Object[] fields = new Object[sz];
        for (int i=0; i<sz; i++) {
        	fields[i] = "";
        }
        initTable(fields, y);
	}
	
	public TemplateTableModel(Object[] fields) {
		this(fields, 2);
	}
	
	public TemplateTableModel(Object[] fields, int y) {
		if (fields == null) {
			fields = new Object[1];
			fields[0] = "";
		}
		initTable(fields, y);
	}
	
	/**
	 * Lays fields out row by row over y rows with ceil(length / y) columns, padding leftovers with
	 * empty strings: five fields and y = 2 give three columns, rows {f0, f1, f2} and {f3, f4, ""}.
	 * Rows are appended after any rows that already exist, and the headers "1" to "x" are stored
	 * only after the rows are added.
	 */
	public void initTable(Object[] fields, int y) {
		int l = fields.length;
		int x = l/y;
		if ((l%y) > 0) x++;
		// create header
		Object[] colnames = new Object[x];
		// create data
        Object[][] rowdata = new Object[y][x];
        int i = 0;
        for (int j=0; j<y; j++) {
	        for (int k=0; k<x; k++) {
	        	// update column header
	        	if (j == 0)
	        		colnames[k] = String.valueOf(k+1);
	        	if (i < l)
	        		rowdata[j][k] = fields[i++];
	        	else
	        		rowdata[j][k] = "";
	        }
	        addRow(rowdata[j]);
        }
		columnNames = colnames;
	}
	
	public int getColumnCount() {
		int count = 0;
		if (columnNames != null) {
			count = columnNames.length;
		}
        return count;
    }
	
	public int getRowCount() {
        return data.size();
    }
	
	public String getColumnName(int col) {
        return columnNames[col].toString();
    }
	
	public Object getValueAt(int row, int col)
    {
        return data.get(row)[col];
    }

    /**
     * Takes the class of the value in row 0, so it needs at least one row and a non-null value in
     * that cell.
     */
    public Class getColumnClass(int c) {
        return getValueAt(0, c).getClass();
    }
	
    public boolean isCellEditable(int row, int col) {
        return edit.get(row)[col];
    }
    
    public void setCellEditable(boolean value, int row, int col) {
        edit.get(row)[col] = value;
    }
    
    /**
     * Any lookup failure, such as an out-of-range row or column, is swallowed and yields null, as
     * does a cell with no font set.
     */
    public Font getDataFont(int row, int col) {
    	Font font = null;
    	try {
    		font = datafonts.get(row)[col];
    	} catch (Exception ex) { }
        return font;
    }
    
    public void setDataFont(Font value, int row, int col) {
        datafonts.get(row)[col] = value;
        fireTableCellUpdated(row, col);
    }
    
    public Color getDataColor(int row, int col) {
    	Color color = null;
    	try {
    		color = datacolors.get(row)[col];
    	} catch (Exception ex) { }
        return color;
    }
    
    public void setDataColor(Color value, int row, int col) {
        datacolors.get(row)[col] = value;
        fireTableCellUpdated(row, col);
    }
    
    public void setValueAt(Object value, int row, int col) {
    	data.get(row)[col] = value;
        fireTableCellUpdated(row, col);
    }
    
	public Object[] getRowData() {
		int cols = getColumnCount();
	    Object[] rowdata = new Object[cols];
	    for (int i=0; i<cols; i++) {
	        rowdata[i] = "";
	    }
	    return rowdata;
	}
	
	public Object[] getRowData(int row) {
		return data.get(row);
	}
	
	public void addRow() {
		addRow(getRowData());
	}
	
	public void addRow(Object[] rowdata) {
		data.add(rowdata);
		boolean[] editing = new boolean[rowdata.length];
	    edit.add(editing);
	    Font[] fonts = new Font[rowdata.length];
	    datafonts.add(fonts);
	    Color[] colors = new Color[rowdata.length];
	    datacolors.add(colors);
	    int row = data.size() - 1;
	    fireTableRowsInserted(row, row);
	}
	
	public void addRow(int row) {
		addRow(row, getRowData());
	}
	
	public void addRow(int row, Object[] rowdata) {
		// update pointers to images
		int cols = getColumnCount();
		int rows = getRowCount();
		// Icons at index row and below will move down one, so each is given i + 1 before the new
		// row is spliced in.
		for (int i=row; i<rows; i++) {
			for (int col=0; col<cols; col++) {
        		Object value = getValueAt(i, col);
        		if (value instanceof ScalableImageIcon) {
        			((ScalableImageIcon)value).setRow(i+1);
        		}
        	}
		}
		
		data.add(row, rowdata);
		boolean[] editing = new boolean[rowdata.length];
	    edit.add(row, editing);
	    Font[] fonts = new Font[rowdata.length];
	    datafonts.add(row, fonts);
	    Color[] colors = new Color[rowdata.length];
	    datacolors.add(row, colors);
	    fireTableRowsInserted(row, row);
	}
	
	public void removeRow(int row) {
		// update image pointers
		int cols = getColumnCount();
		int rows = getRowCount();
		// Only icons after the removed row move up; the removed row's own icons are left
		// unchanged.
		for (int i=row+1; i<rows; i++) {
			for (int col=0; col<cols; col++) {
        		Object value = getValueAt(i, col);
        		if (value instanceof ScalableImageIcon) {
        			((ScalableImageIcon)value).setRow(i-1);
        		}
        	}
		}
		
		data.remove(row);
		edit.remove(row);
		datafonts.remove(row);
		datacolors.remove(row);
		fireTableRowsDeleted(row, row);
	}
	
	/**
	 * Removing index count repeatedly trims the tail: with five rows and count 3, index 3 is
	 * removed twice. A count at or above the current size does nothing, and rows are never added.
	 */
	public void setRowCount(int count) {
		int sz = getRowCount();
		for (int i=count; i<sz; i++) {
			removeRow(count);
		}
	}
	
	public void addColumn() {
		addColumn(getColumnCount());
	}
	
	public void addColumn(int col) {
		// update images pointers
		int cols = getColumnCount();
		int rows = getRowCount();
		for (int row=0; row<rows; row++) {
			for (int i=col; i<cols; i++) {
	    		Object value = getValueAt(row, i);
	    		if (value instanceof ScalableImageIcon) {
	    			((ScalableImageIcon)value).setCol(i+1);
	    		}
	    	}
		}
		
		// add column header
		columnNames = getNewColumn(col, columnNames, true);
		
		// add column for each row
		int sz = getRowCount();
		for (int i=0; i<sz; i++) {
			Object[] rowdata = getRowData(i);
			rowdata = getNewColumn(col, rowdata, false);
			data.remove(i);
			data.add(i, rowdata);
			boolean[] editing = new boolean[rowdata.length];
			// Copies the edit flags around the gap at col, so the new column starts false; for col
			// 1 in a three-column row, flag 0 stays and flags 1 and 2 move to 2 and 3.
			System.arraycopy(edit.get(i), 0, editing, 0, col);
			System.arraycopy(edit.get(i), col, editing, col + 1, editing.length - col - 1);
			edit.remove(i);
			edit.add(i, editing);
			
			Font[] fonts = datafonts.get(i);
			fonts = addColumnFonts(col, fonts);
			datafonts.remove(i);
			datafonts.add(i, fonts);
			
			Color[] colors = datacolors.get(i);
			colors = addColumnColors(col, colors);
			datacolors.remove(i);
			datacolors.add(i, colors);
		}
		fireTableStructureChanged();
	}
	
	public void removeColumn(int col) {
		// update image pointers
		int cols = getColumnCount();
		int rows = getRowCount();
		for (int row=0; row<rows; row++) {
			for (int i=col+1; i<cols; i++) {
	    		Object value = getValueAt(row, i);
	    		if (value instanceof ScalableImageIcon) {
	    			((ScalableImageIcon)value).setCol(i-1);
	    		}
	    	}
		}
		
		// remove column header
		columnNames = removeColumn(col, columnNames, true);
		
		// remove column from each row
		int sz = getRowCount();
		for (int i=0; i<sz; i++) {
			Object[] rowdata = getRowData(i);
			rowdata = removeColumn(col, rowdata, false);
			data.remove(i);
			data.add(i, rowdata);
			boolean[] editing = new boolean[rowdata.length];
			System.arraycopy(edit.get(i), 0, editing, 0, col);
			// Flags after col shift left by one; the length editing.length - col copies exactly
			// the remaining cols - col - 1 entries.
			System.arraycopy(edit.get(i), col + 1, editing, col, editing.length - col);
			edit.remove(i);
			edit.add(i, editing);
			
			Font[] fonts = datafonts.get(i);
			fonts = removeColumnFonts(col, fonts);
			datafonts.remove(i);
			datafonts.add(i, fonts);
			
			Color[] colors = datacolors.get(i);
			colors = removeColumnColors(col, colors);
			datacolors.remove(i);
			datacolors.add(i, colors);
		}
		fireTableStructureChanged();
	}
	
	private Object[] getNewColumn(int col, Object[] column, boolean isNames) {
		int cols = column.length;
		Object[] names = new Object[cols+1];
		int j=0;
		for (int i=0;i<cols+1;i++) {
			if (isNames) {
				// Headers ignore the old names and are regenerated as "1" to "cols + 1".
				names[i] = String.valueOf(i+1);
			} else {
				if (i == col) {
					names[i] = "";
				} else {
					names[i] = column[j++];
				}
			}
		}
		return names;
	}
	
	private Font[] addColumnFonts(int col, Font[] column) {
		int cols = column.length;
		Font[] fonts = new Font[cols+1];
		int j=0;
		for (int i=0;i<cols+1;i++) {
			if (i == col) {
				fonts[i] = null;
			} else {
				fonts[i] = column[j++];
			}
		}
		return fonts;
	}
	
	private Color[] addColumnColors(int col, Color[] column) {
		int cols = column.length;
		Color[] colors = new Color[cols+1];
		int j=0;
		for (int i=0;i<cols+1;i++) {
			if (i == col) {
				colors[i] = null;
			} else {
				colors[i] = column[j++];
			}
		}
		return colors;
	}
	
	private Object[] removeColumn(int col, Object[] column, boolean isNames) {
		int cols = column.length;
		Object[] names = new Object[cols-1];
		int j=0;
		for (int i=0;i<cols;i++) {
			if (isNames) {
				// j++ claims the slot first, then String.valueOf reads the incremented j, so the
				// kept headers are renumbered "1", "2" and onward.
				if (i != col) names[j++] = String.valueOf(j);
			} else {
				if (i != col) names[j++] = column[i];
			}
		}
		return names;
	}
	
	private Font[] removeColumnFonts(int col, Font[] column) {
		int cols = column.length;
		Font[] fonts = new Font[cols-1];
		int j=0;
		for (int i=0;i<cols;i++) {
			if (i != col) fonts[j++] = column[i];
		}
		return fonts;
	}
	
	private Color[] removeColumnColors(int col, Color[] column) {
		int cols = column.length;
		Color[] colors = new Color[cols-1];
		int j=0;
		for (int i=0;i<cols;i++) {
			if (i != col) colors[j++] = column[i];
		}
		return colors;
	}
	
	public Object[] getColumnNames() {
		return columnNames;
	}
	
	public void setColumnNames(Object[] names) {
		columnNames = names;
		fireTableStructureChanged();
	}
	
	/**
	 * List.toArray reuses the one-element seed when there is at most one row; with no rows it
	 * returns that seed with its single slot set to null, not an empty array.
	 */
	public Object[][] getData() {
		Object[][] o = {{""}};
		return data.toArray(o);
	}
	
	/**
	 * Appends through addRow, so existing rows are kept and each new row gets fresh uneditable
	 * flags and null fonts and colors.
	 */
	public void setData(Object[][] rows) {
		int len = rows.length;
		for (int i=0; i<len; i++) {
			addRow(rows[i]);
		}
	}
	
	public Font[][] getDataFonts() {
		Font[][] o = {{Font.getFont("Arial")}};
		return datafonts.toArray(o);
	}
	
	/**
	 * Replaces the whole font list; called before setData, the addRow calls would then append
	 * extra font rows, so this belongs after the data is loaded.
	 */
	public void setDataFonts(Font[][] rows) {
		datafonts.clear();
		int len = rows.length;
		for (int i=0; i<len; i++) {
			datafonts.add(rows[i]);
		}
	}

	public Color[][] getDataColors() {
		Color[][] o = {{Color.black}};
		return datacolors.toArray(o);
	}
	
	public void setDataColors(Color[][] rows) {
		datacolors.clear();
		int len = rows.length;
		for (int i=0; i<len; i++) {
			datacolors.add(rows[i]);
		}
	}
	
	public boolean[][] getEditing() {
		boolean[][] o = {{false}};
		return edit.toArray(o);
	}
	
	/**
	 * Uses List.set, so the edit list must already hold at least rows.length entries, as supplied
	 * by setData or the row-building constructors.
	 */
	public void setEditing(boolean[][] rows) {
		int len = rows.length;
		for (int i=0; i<len; i++) {
			edit.set(i, rows[i]);
		}
	}
	
	/**
	 * Hands the table to every ScalableImageIcon cell, skipping null and non-icon cells.
	 */
	public void setTable(JTable table) {
		int r = getRowCount();
		for (int i=0; i<r; i++) {
			Object[] rowdata = getRowData(i);
			int c = rowdata.length;
			for (int j=0; j<c; j++) {
				if (rowdata[j] != null) {
					if (rowdata[j] instanceof ScalableImageIcon) {
						((ScalableImageIcon)rowdata[j]).setTable(table);
					}
				}
			}
		}
	}
}
