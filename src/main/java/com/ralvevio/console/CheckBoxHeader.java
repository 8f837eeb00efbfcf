package com.ralvevio.console;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Column header drawn as a check box. A header renderer receives no clicks, so on first use it
 * listens to the table header: a left click on its column toggles the box, and the box reports the
 * change to the listener as an ItemEvent whose source is the JCheckBox.
 */
public class CheckBoxHeader implements TableCellRenderer {

	private final JCheckBox checkBox = new JCheckBox();
	private JTableHeader header;

	public CheckBoxHeader(ItemListener listener) {
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setBorderPainted(true);
		checkBox.addItemListener(listener);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (table != null && table.getTableHeader() != null) {
			JTableHeader tableHeader = table.getTableHeader();
			if (tableHeader != header) {
				listenTo(tableHeader);
			}
			checkBox.setForeground(tableHeader.getForeground());
			checkBox.setBackground(tableHeader.getBackground());
			checkBox.setFont(tableHeader.getFont());
			checkBox.setEnabled(tableHeader.isEnabled());
		}
		checkBox.setText(value == null ? "" : value.toString());
		checkBox.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return checkBox;
	}

	/**
	 * Installs the click listener once per header; clicks on a header used before are ignored.
	 */
	private void listenTo(JTableHeader tableHeader) {
		header = tableHeader;
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JTableHeader source = (JTableHeader) e.getSource();
				if (source != header || !SwingUtilities.isLeftMouseButton(e) || !source.isEnabled()) {
					return;
				}
				int viewColumn = source.columnAtPoint(e.getPoint());
				if (viewColumn >= 0 && source.getColumnModel().getColumn(viewColumn).getHeaderRenderer() == CheckBoxHeader.this) {
					checkBox.setSelected(!checkBox.isSelected());
					source.repaint();
				}
			}
		});
	}
}
