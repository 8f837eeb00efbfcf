/*
 * Tests the label designer's per-cell editable flags, the painting of an image over the selected
 * cell, and the mapping model's row order. Each test builds its own models and table, so no state
 * is shared between them.
 */
package com.ralvevio.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import org.junit.Test;

/** The label designer's cell model, its table painter and the shipping service mapping model. */
public class TableModelsTest {

	private static List<Boolean> editable(TemplateTableModel model, int row) {
		List<Boolean> flags = new ArrayList<Boolean>();
		for (int col = 0; col < model.getColumnCount(); col++) flags.add(model.isCellEditable(row, col));
		return flags;
	}

	@Test
	public void editableFlagsFollowTheirCellsAndRows() {
		// The first argument is the column count: three columns, with row 0 column 2 editable.
		// Inserting at column 1 shifts that flag to column 3, and removing column 0 moves it back
		// to 2.
		TemplateTableModel model = new TemplateTableModel(3, 1);
		model.setCellEditable(true, 0, 2);
		model.addColumn(1);
		assertEquals(Arrays.asList(false, false, false, true), editable(model, 0));
		model.removeColumn(0);
		assertEquals(Arrays.asList(false, false, true), editable(model, 0));

		boolean[][] rows = { { true, false }, { false, true }, { true, true } };
		TemplateTableModel saved = new TemplateTableModel(2, 3);
		saved.setEditing(rows);
		// The whole flag grid, 3 rows of 2, must come back as it was set.
		assertArrayEquals(rows, saved.getEditing());
	}

	@Test
	public void anImageIsPaintedOverTheSelectedCell() {
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 10, 10);
		TemplateTableModel model = new TemplateTableModel(2, 2);
		model.setValueAt(new ImageIcon(red), 1, 1);
		JTable table = new JTable(model);
		table.setUI(new LabelTableUI());
		table.setRowHeight(20);
		table.setSize(100, 40);
		table.doLayout();
		table.changeSelection(1, 1, false, false);
		BufferedImage shown = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		table.paint(shown.getGraphics());
		// Two 50-pixel columns and 20-pixel rows put cell (1,1) at x 50 and y 20. So (55,25) lies
		// inside the 10-pixel red image, while (5,5) in cell (0,0) keeps the table background.
		assertEquals(Color.RED.getRGB(), shown.getRGB(55, 25));
		assertEquals(table.getBackground().getRGB(), shown.getRGB(5, 5));
	}

	@Test
	public void mappingRowsStayInTheOrderTheyWereAdded() {
		MappingTableModel model = new MappingTableModel(new Object[] { "Service", "Layout" });
		List<Integer> inserted = new ArrayList<Integer>();
		model.addTableModelListener(e -> inserted.add(e.getFirstRow()));
		for (String service : new String[] { "Second class", "First class", "Courier" })
			model.addRow(new Object[] { service, "Labels - " + service });
		assertEquals(Arrays.asList("Second class", "First class", "Courier"),
				Arrays.asList(model.getValueAt(0, 0), model.getValueAt(1, 0), model.getValueAt(2, 0)));
		// Rows are appended as added and not sorted, since Courier would otherwise come first.
		// Removing row 1 moves Courier up.
		assertEquals(Arrays.asList(0, 1, 2), inserted);
		model.removeRow(1);
		assertEquals(Arrays.asList("Second class", "Courier"), Arrays.asList(model.getValueAt(0, 0), model.getValueAt(1, 0)));
	}
}
