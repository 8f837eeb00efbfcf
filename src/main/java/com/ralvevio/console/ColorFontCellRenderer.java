/*
 * Renders table cells so that the column's position picks the alignment and font size, with
 * columns counted from a configurable first data column held in start. Boolean values are drawn as
 * a centred check box. The last column of the table is tested before the start-based columns, so
 * with start 0 and four columns, column 3 is centred by that test and the start+3 branch is not
 * reached.
 */
package com.ralvevio.console;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorFontCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Index of the first data column that the size and alignment rules below count from; 0 unless
	 * the second constructor sets it.
	 */
	private int start = 0;

	public ColorFontCellRenderer() {
	}
	public ColorFontCellRenderer( int start ) {
		this.start = start;
	}
	
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

		// Super fills in the text, colours and the table's font on each call, so the font changes
		// below apply only to this cell.
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		if ( value instanceof Boolean ) {
	    	if (value==null) {
	    		component = new JLabel();
			} else {	    			
				JCheckBox chk = new JCheckBox();
				chk.setSelected(((Boolean)value).booleanValue());
				// Copies the background super chose, so a selected row's highlight also shows
				// behind the check box.
				chk.setBackground( component.getBackground() );
				chk.setHorizontalAlignment(SwingConstants.CENTER);
				component = chk;
			}

		} else if (col==table.getColumnCount()-1 ) {
			((JLabel)component).setHorizontalAlignment( SwingConstants.CENTER );
		} else if (col==start) {
			component.setFont( new Font(component.getFont().getFontName(), Font.PLAIN, 16) );
			((JLabel)component).setHorizontalAlignment( SwingConstants.LEFT );
		} else if (col==start+1) {
			((JLabel)component).setHorizontalAlignment( SwingConstants.LEFT );
		} else if (col==start+2) {
			// With an offset layout, column 1 of the same row decides the font: a non-empty value
			// there gives this cell 14 point.
			if ( start>0 ) {
				Object key = table.getValueAt(row,1);
				if ( key!=null && key.toString().length()>0 )
					component.setFont( new Font(component.getFont().getFontName(), Font.PLAIN, 14) );
				((JLabel)component).setHorizontalAlignment( SwingConstants.RIGHT );
			} else 
				((JLabel)component).setHorizontalAlignment( SwingConstants.CENTER );
		} else if (col==start+3) {
			component.setFont( new Font(component.getFont().getFontName(), Font.PLAIN, 16) );
			((JLabel)component).setHorizontalAlignment( SwingConstants.CENTER );
		}

	    return component;

	}
	
}
