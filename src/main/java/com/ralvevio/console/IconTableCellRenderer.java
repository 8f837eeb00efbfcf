/*
 * Renders table cells as icons when the value is an Icon and as text otherwise, with a gray line
 * border. Font and foreground come from the model when it is a TemplateTableModel.
 */
package com.ralvevio.console;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class IconTableCellRenderer extends DefaultTableCellRenderer {


	@Override
	public Component getTableCellRendererComponent(JTable table,
												   Object value,
												   boolean isSelected,
												   boolean hasFocus,
												   int row,
												   int col) {

		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		// The renderer returns itself, a JLabel, so the cast holds.
		JLabel imageLabel = (JLabel)component;
		if ( value instanceof Icon ) {
			imageLabel.setIcon( (Icon)value );
			// Super has already set the text from the value's string form, so it is blanked to
			// show only the image.
			imageLabel.setText("");
		} else
			imageLabel.setIcon(null);

		TableModel tm = table.getModel();
		if ( tm instanceof TemplateTableModel ) {
			TemplateTableModel model = (TemplateTableModel)tm;
			// The model supplies font and colour per cell; other models keep what super set.
			imageLabel.setFont( model.getDataFont(row, col));
			imageLabel.setForeground(model.getDataColor(row, col));
		}

		imageLabel.setBorder(BorderFactory.createLineBorder(Color.gray));

		return component;
	}

}
