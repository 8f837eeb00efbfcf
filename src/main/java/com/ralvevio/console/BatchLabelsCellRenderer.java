package com.ralvevio.console;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws each cell of the batch label sheet preview as one label: white, with a rounded grey edge.
 * A blank cell shows its place in the print order, counted row by row from 1 as the batch fills
 * the sheet, so the labels to leave blank can be counted off. Icons and text are shown as they
 * are. The preview is not selectable, so selection and focus are not drawn.
 */
public class BatchLabelsCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int col) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, false, false, row, col);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBackground(Color.white);
		label.setIcon(null);
		label.setForeground(table.getForeground());
		if (value instanceof Icon) {
			label.setIcon((Icon) value);
			label.setText("");
		} else if (value == null || value.toString().length() == 0) {
			int position = row * table.getColumnCount() + col + 1;
			label.setText(String.valueOf(position));
			label.setForeground(Color.gray);
		}
		label.setBorder(BorderFactory.createLineBorder(Color.gray, 1, true));
		return label;
	}
}
