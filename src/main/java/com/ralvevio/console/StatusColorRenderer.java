package com.ralvevio.console;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

/**
 * Colors a cell's text from an RGB integer held in model column keyCol of the same row, over the
 * fonts and alignment of ColorFontCellRenderer.
 */
public class StatusColorRenderer extends ColorFontCellRenderer {

	private int keyCol = 0;
	
    public StatusColorRenderer(int keyCol) {
    	this.keyCol = keyCol;
    }

    public Component getTableCellRendererComponent(JTable table, 
        Object value, boolean isSelected, boolean hasFocus, int row, int col) {

    	Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
    	
    	// A focused cell keeps the foreground set by the superclass. A null or non-numeric key
    	// gives 0, which is black.
    	if (!hasFocus) {
    		int rgb = 0;
    		Object colorkey = table.getModel().getValueAt(row, keyCol);
    		
    		if (colorkey != null) {
    			try {
    				rgb = Integer.parseInt(colorkey.toString());
    			} catch (Exception ex) { }
    		}
    		Color color = new Color(rgb);
    		c.setForeground(color);
    	}

    	return c;
    }
}
