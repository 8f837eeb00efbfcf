/*
 * Builds a Swing panel, shown inside an option dialog, where the user sets a label sheet's grid of
 * columns and rows, the sheet size and four margins, and sees how many sheets a batch of labels
 * will fill. The static print method creates the panel with the batch size and repeats the dialog
 * until the user submits or cancels. It then turns the entered values into a layout spec, saves
 * it, pads the batch with skipped leading labels and passes it to the batch printer. The int
 * fields rows and cols hold the grid last parsed from the text fields, and the sheet-count,
 * preview and spec code all read them. Sheet size presets come from numbered configuration
 * entries, and the last saved layout is reloaded into the fields when the panel is built.
 */
package com.ralvevio.console;

import com.ralvevio.action.BatchLabelPrinter;
import com.ralvevio.action.Order;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.CommonUtils;
import com.ralvevio.util.Config;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.print.PrintException;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;

/**
 * The panel is its own listener: action events drive the preview, the size presets and sheet-count
 * updates, and losing focus on the count fields also refreshes the sheet count.
 */
public class BatchLabels extends JPanel implements ActionListener, FocusListener {

	private final static String SIZE_PIPE = "|";
	/**
	 * Separates width from height in a preset dimension string, so "200x300" gives width 200 and
	 * height 300.
	 */
	private final static String SIZE_SPLIT = "x";

	/**
	 * LAYOUT_GROUP and LAYOUT_NAME form the key under which getSpex saves the layout and
	 * updateLabelSpex reads it back; the group is public so other code can address the same saved
	 * settings.
	 */
	public final static String LAYOUT_GROUP = "BatchLabelsSettings";
	private final static String LAYOUT_NAME = "LabelSheet";
	private final static String SIZE_GROUP = "BatchLabelsSheetSizes";

	private ResourceBundle screenLabels = AppUtils.getScreenLabels();
	/**
	 * Maps each preset name in the sizes combo to its "WxH" string; the custom entry is never put
	 * here, so looking it up returns null.
	 */
	private Properties sheetsizes = new Properties();
	private JTable labelTable;
	private String title;
	private String submitOption;
	private String cancelOption;
	private String selectPrinter;

	/**
	 * Printer chosen in the dialog; it stays null until the user picks one or getPrinterSpex loads
	 * the saved one.
	 */
	private PrinterSpex pspex;

	public BatchLabels(int count) {
		// The controls must exist before the presets fill the combo boxes and the saved values are
		// written into the fields.
		initComponents();
		initSheetSizes();
		// Runs after the presets are loaded so a saved size name can match a combo item; selecting
		// it fires sizechanged, which rewrites width and height, and this method then overwrites
		// both with the saved page size.
		updateLabelSpex(); // load pre-configured values
		// Runs last because the sheet count depends on the columns and rows just loaded.
		initLabelCount(count);
	}

	/**
	 * Puts the batch size into the read-only count field and derives the sheet count from it.
	 */
	private void initLabelCount(int count) {
		labelCount.setText(String.valueOf(count));
		resetSheetCount();
	}

	/**
	 * Adds the skipped labels to the label count, divides by labels per sheet and rounds up; if
	 * any grid or count value fails to parse, or columns times rows is zero, the field stays
	 * blank.
	 */
	private void resetSheetCount() {
		sheetCount.setText("");
		// An empty or non-numeric skip count is treated as 0.
		int dnp = 0;
		try {
			dnp = Integer.parseInt(leaveCount.getText());
		} catch (Exception ex) {}
		try {
			// Also updates the shared cols and rows fields, which showDialog checks before it
			// accepts a submit; if columns fail to parse, rows keeps its earlier value.
			cols = Integer.parseInt(labelColumns.getText());
			rows = Integer.parseInt(labelRows.getText());

			int count = Integer.parseInt(labelCount.getText());
			count += dnp; // DNP labels
			// Example: 25 labels plus 3 skipped gives 28; 3 columns by 7 rows holds 21 per sheet,
			// so 28 / 21 = 1 with remainder 7, rounded up to 2 sheets. A zero grid throws
			// ArithmeticException here, which the catch absorbs.
			int sheets = count / (rows*cols);
			if (count % (rows*cols)>0) {
				sheets++; // round up
			}
			sheetCount.setText(String.valueOf(sheets));
		} catch (Exception ex) {

		}
	}

	private void initComponents() {
		// The dialog title and the submit button share the same label text.
		title = screenLabels.getString("print.text");
		submitOption = screenLabels.getString("print.text");
		cancelOption = screenLabels.getString("itemPopup.cancel.text");
		selectPrinter = screenLabels.getString("printer.select.text");

        labelControls = new JPanel();
        labelColumns = new JTextField();
        colLbl = new JLabel();
        rowLbl = new JLabel();
        labelRows = new JTextField();
        layoutControls = new JPanel();
        updateBtn = new JButton();
        layLeft = new JTextField();
        leftLbl = new JLabel();
        rightLbl = new JLabel();
        layRight = new JTextField();
        topLbl = new JLabel();
        layTop = new JTextField();
        bottomLbl = new JLabel();
        layBottom = new JTextField();
        sizes = new JComboBox<>();
        layHeight = new JTextField();
        layWidth = new JTextField();
        heightLabel = new JLabel();
        widthLabel = new JLabel();
        unitSize = new JComboBox<>();
        calcControls = new JPanel();
        labelCount = new JTextField();
        labelCountLbl = new JLabel();
        sheetCountLbl = new JLabel();
        sheetCount = new JTextField();
        leaveLbl1 = new JLabel();
        leaveCount = new JTextField();
        leaveLbl2 = new JLabel();
        designPanel = new JPanel();

        // Border titles and labels come from resourceMap, a field declared further down; Java runs
        // field initializers before the constructor body, so it is already set here.
        labelControls.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("batchControls.border.title"))); // NOI18N
        labelControls.setName("labelControls"); // NOI18N

        colLbl.setText(resourceMap.getString("columns.text")); // NOI18N

        labelColumns.setHorizontalAlignment(SwingConstants.CENTER);
        labelColumns.setName("labelColumns"); // NOI18N
        // Columns and rows listen for both Enter (action) and leaving the field (focus loss), and
        // each path recomputes the sheet count.
        labelColumns.addFocusListener(this);
        labelColumns.addActionListener(this);

        rowLbl.setText(resourceMap.getString("rows.text")); // NOI18N

        labelRows.setHorizontalAlignment(SwingConstants.CENTER);
        labelRows.setName("labelRows"); // NOI18N
        labelRows.addFocusListener(this);
        labelRows.addActionListener(this);

        GroupLayout labelControlsLayout = new GroupLayout(labelControls);
        labelControls.setLayout(labelControlsLayout);
        labelControlsLayout.setHorizontalGroup(
            labelControlsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(labelControlsLayout.createSequentialGroup()
                .addComponent(colLbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelColumns, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))
            .addGroup(GroupLayout.Alignment.TRAILING, labelControlsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rowLbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelRows, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))
        );
        labelControlsLayout.setVerticalGroup(
            labelControlsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(labelControlsLayout.createSequentialGroup()
                .addGroup(labelControlsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(colLbl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelColumns, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(labelControlsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelRows, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(rowLbl))
                .addContainerGap(3, Short.MAX_VALUE))
        );

        layoutControls.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("batchSheetSize.border.title"))); // NOI18N
        layoutControls.setName("layoutControls"); // NOI18N

        sizes.setName("sizes"); // NOI18N
        // This command lets actionPerformed tell a combo selection apart from the other controls.
        sizes.setActionCommand("sizechanged"); // NOI18N
        sizes.addActionListener(this);

        layHeight.setHorizontalAlignment(SwingConstants.CENTER);
        layHeight.setName("layHeight"); // NOI18N
        // Width, height and the margins only register a focus listener, which ignores them, so
        // their values are read only when a preview or submit runs.
        layHeight.addFocusListener(this);

        layWidth.setHorizontalAlignment(SwingConstants.CENTER);
        layWidth.setName("layWidth"); // NOI18N
        layWidth.addFocusListener(this);

        heightLabel.setText(resourceMap.getString("heightLabel.text")); // NOI18N
        heightLabel.setName("heightLabel"); // NOI18N

        widthLabel.setText(resourceMap.getString("widthLabel.text")); // NOI18N
        widthLabel.setName("widthLabel"); // NOI18N

        layLeft.setHorizontalAlignment(SwingConstants.CENTER);
        layLeft.setName("layLeft"); // NOI18N
        layLeft.addFocusListener(this);

        leftLbl.setText(resourceMap.getString("leftLbl.text")); // NOI18N
        leftLbl.setName("leftLbl"); // NOI18N

        rightLbl.setText(resourceMap.getString("rightLbl.text")); // NOI18N
        rightLbl.setName("rightLbl"); // NOI18N

        layRight.setHorizontalAlignment(SwingConstants.CENTER);
        layRight.setName("layRight"); // NOI18N
        layRight.addFocusListener(this);

        topLbl.setText(resourceMap.getString("topLbl.text")); // NOI18N
        topLbl.setName("topLbl"); // NOI18N

        layTop.setHorizontalAlignment(SwingConstants.CENTER);
        layTop.setName("layTop"); // NOI18N
        layTop.addFocusListener(this);

        bottomLbl.setText(resourceMap.getString("bottomLbl.text")); // NOI18N
        bottomLbl.setName("bottomLbl"); // NOI18N

        layBottom.setHorizontalAlignment(SwingConstants.CENTER);
        layBottom.setName("layBottom"); // NOI18N
        layBottom.addFocusListener(this);

        updateBtn.setText(resourceMap.getString("batchPreview.update.text")); // NOI18N
        // The button's command routes to updatePreview in actionPerformed.
        updateBtn.setActionCommand("updatePreview"); // NOI18N
        updateBtn.addActionListener(this);

        GroupLayout layoutControlsLayout = new GroupLayout(layoutControls);
        layoutControls.setLayout(layoutControlsLayout);
        layoutControlsLayout.setHorizontalGroup(
            layoutControlsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layoutControlsLayout.createSequentialGroup()
                .addComponent(sizes, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(widthLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layWidth, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(heightLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layHeight, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(unitSize, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
            .addGroup(GroupLayout.Alignment.TRAILING, layoutControlsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(updateBtn)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 60, Short.MAX_VALUE)
                .addComponent(leftLbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layLeft, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(topLbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layTop, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rightLbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layRight, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bottomLbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layBottom, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))
        );
        layoutControlsLayout.setVerticalGroup(
            layoutControlsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layoutControlsLayout.createSequentialGroup()
                .addGroup(layoutControlsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(sizes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(widthLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(layWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(heightLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(layHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(unitSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layoutControlsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(updateBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(layTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(topLbl)
                    .addComponent(layBottom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(bottomLbl)
                    .addComponent(layLeft, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(leftLbl)
                    .addComponent(layRight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(rightLbl))
                .addContainerGap(3, Short.MAX_VALUE))
        );

        calcControls.setBorder(BorderFactory.createTitledBorder("")); // NOI18N
        calcControls.setName("labelControls"); // NOI18N

        labelCountLbl.setText(resourceMap.getString("labelCount.label.text")); // NOI18N

        labelCount.setHorizontalAlignment(SwingConstants.CENTER);
        // Read-only because the count comes from the batch size passed to the constructor.
        labelCount.setEditable(false);
        labelCount.setName("labelCount"); // NOI18N
        labelCount.addFocusListener(this);

        sheetCountLbl.setText(resourceMap.getString("sheetCount.label.text")); // NOI18N

        sheetCount.setHorizontalAlignment(SwingConstants.CENTER);
        // Read-only because resetSheetCount computes it.
        sheetCount.setEditable(false);
        sheetCount.setName("sheetCount"); // NOI18N
        sheetCount.addFocusListener(this);

        leaveLbl1.setText(resourceMap.getString("leaveLabel.label1.text")); // NOI18N

        leaveCount.setHorizontalAlignment(SwingConstants.CENTER);
        leaveCount.setName("leaveLabelCount"); // NOI18N
        leaveCount.addFocusListener(this);
        leaveCount.addActionListener(this);
        // Defaults to 0 so no leading labels are skipped unless the user changes it.
        leaveCount.setText("0");

        leaveLbl2.setText(resourceMap.getString("leaveLabel.label2.text")); // NOI18N

        GroupLayout calcControlsLayout = new GroupLayout(calcControls);
        calcControls.setLayout(calcControlsLayout);
        calcControlsLayout.setHorizontalGroup(
            calcControlsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(calcControlsLayout.createSequentialGroup()
                .addComponent(labelCountLbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelCount, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sheetCountLbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sheetCount, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 60, Short.MAX_VALUE)
                .addGroup(calcControlsLayout.createSequentialGroup()
                    .addComponent(leaveLbl1)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(leaveCount, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(leaveLbl2))
                .addGap(12, 12, 12))
        );
        calcControlsLayout.setVerticalGroup(
            calcControlsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(calcControlsLayout.createSequentialGroup()
                .addGroup(calcControlsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCountLbl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(sheetCountLbl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(sheetCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(leaveLbl1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(leaveCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(leaveLbl2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(3, Short.MAX_VALUE))
        );

        // The column/row panel (180 wide) and the sheet size panel (410 wide) sit side by side,
        // each up to 120 high, with the counts panel below and designPanel taking the remaining
        // space.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(labelControls, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layoutControls, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addComponent(calcControls, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(designPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            	.addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(labelControls, 0, 120, Short.MAX_VALUE)
                    .addComponent(layoutControls, 0, 120, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(calcControls, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(designPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
	}

	private JTextField layLeft;
    private JLabel leftLbl;
    private JLabel rightLbl;
    private JTextField layRight;
    private JLabel topLbl;
    private JTextField layTop;
    private JLabel bottomLbl;
    private JTextField layBottom;
    private JComboBox sizes;
    private JTextField layHeight;
    private JTextField layWidth;
    private JLabel heightLabel;
    private JLabel widthLabel;
    private JComboBox unitSize;
    private JPanel labelControls;
    private JTextField labelColumns;
    private JLabel colLbl;
    private JLabel rowLbl;
    private JTextField labelRows;
    private JPanel calcControls;
    private JTextField labelCount;
    private JLabel labelCountLbl;
    private JLabel sheetCountLbl;
    private JTextField sheetCount;
    private JLabel leaveLbl1;
    private JTextField leaveCount;
    private JLabel leaveLbl2;
    private JPanel layoutControls;
    private JButton updateBtn;
    private Container designPanel;

    /**
     * Grid size shared between the sheet count, preview bounds, submit check and spec builder; 0
     * means not set or unparsable.
     */
    private int cols;
    private int rows;
    /**
     * Initialized at declaration, so it is ready before initComponents reads it during
     * construction.
     */
    private ResourceBundle resourceMap = AppUtils.getScreenLabels();
    /**
     * Rebuilt on each preview by updateLabelPanel.
     */
    private JPanel labelPanel;


    /**
     * The unit combo gets a single millimetre entry. The size combo gets the custom entry first
     * and then one item per configured preset.
     */
    private void initSheetSizes() {

    	// Set up supported sheet lay out sizes
    	ResourceBundle factorySizes =
    			CommonUtils.getScreenLabels("com.ralvevio.resources.ShippingLabelSizes");
    	unitSize.removeAllItems();
    	unitSize.addItem(factorySizes.getString("unit.mm.text"));

    	sizes.removeAllItems();
    	sizes.addItem(factorySizes.getString("custom.text"));

    	Config config = Config.getInstance();
    	String key = "BatchLabels.sheet.size";	// must start from 1
    	String item = null;
    	int i=1;
    	// Each entry is read as "name|WxH"; the loop stops at the first missing index, so presets
    	// after a gap in the numbering are never loaded.
    	while ((item=config.getProperty(key+"."+i))!=null) {
    		// split takes a regex, so the pipe is escaped; "Sheet 1|200x300" gives the name "Sheet
    		// 1" and the dimensions "200x300".
    		String[] keyValue = item.split("\\|");
    		sizes.addItem(keyValue[0]);  // sheet size name

    		// A repeated name replaces the earlier dimensions in the map, although both names stay
    		// in the combo.
    		sheetsizes.put(keyValue[0], keyValue[1]); // sheet size dimensions
    		i++;
    	}
    	// Starts on the custom entry, so no preset dimensions are applied until a saved layout or
    	// the user selects one.
    	sizes.setSelectedIndex(0);

    }

    /**
     * Label Panel:
     * Map corresponding page
     */
    private void updateLabelPanel() {
    	// Re-parses the grid into the shared cols and rows, using 0 for anything unparsable.
    	cols = 0;
    	try {cols = Integer.parseInt(labelColumns.getText());} catch (Exception e) {}
    	rows = 0;
    	try {rows = Integer.parseInt(labelRows.getText());} catch (Exception e) {}

    	// Without at least one row and one column nothing is rebuilt and the method returns.
    	if (cols < 1 || rows < 1) {
    		return;
    	}

        TemplateTableModel tableModel = new TemplateTableModel(cols, rows);

        labelTable = new JTable(tableModel);
        // The model is handed the table it belongs to.
        tableModel.setTable(labelTable);
        labelTable.setDefaultRenderer(Object.class, new BatchLabelsCellRenderer());
        labelTable.setGridColor(Color.gray);

    	labelPanel = new JPanel();
        // With no layout manager, the table is placed by the explicit setBounds call in
        // updateBounds, using the margins as its offset.
        labelPanel.setLayout(null);
        labelPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        labelPanel.setBackground(Color.white);
        labelPanel.add(labelTable);

        updateBounds();
    }

    /**
     * Sizes the table to the page area inside the margins. Example: width 210, height 297, left
     * and right 10, top and bottom 15 give an inner area of 190 by 267. Any unparsable field
     * counts as 0.
     */
    private void updateBounds() {
    	int w=0;
    	int h=0;
    	int l=0;
    	int r=0;
    	int t=0;
    	int b=0;
    	try {w = Integer.parseInt(layWidth.getText());} catch (Exception e) {}
    	try {h = Integer.parseInt(layHeight.getText());} catch (Exception e) {}
    	try {l = Integer.parseInt(layLeft.getText());} catch (Exception e) {}
    	try {t = Integer.parseInt(layTop.getText());} catch (Exception e) {}
    	try {r = Integer.parseInt(layRight.getText());} catch (Exception e) {}
    	try {b = Integer.parseInt(layBottom.getText());} catch (Exception e) {}
    	// Passed as Dimension(width, height) below, so the gap is 2 between columns and 4 between
    	// rows.
    	final int dv = 2;
    	final int dh = 4;

    	int wi = w - l - r;
    	int hi = h - t - b;

    	labelTable.setPreferredSize(new Dimension(wi, hi));
    	labelPanel.setPreferredSize(new Dimension(w, h));

    	// Offsets by the border insets so the margins are measured inside the line border.
    	Insets insets = labelPanel.getInsets(); // Adjust to border
        Dimension size = labelTable.getPreferredSize();
        labelTable.setBounds(l+insets.left, t+insets.top, size.width, size.height);

    	// Integer division drops the remainder: 267 / 7 gives rows of 38, leaving 1 unit unused;
    	// rows is at least 1 because updateLabelPanel returns early otherwise.
    	int rowHeight = hi / rows;
    	labelTable.setRowHeight(rowHeight);
		labelTable.setIntercellSpacing(new Dimension(dv, dh));

        // Set column width - avoid truncation
        TableColumnModel colModel = labelTable.getColumnModel();
        // Example: 190 / 3 gives each column a preferred width of 63.
        int colWidth = wi / cols;
        for (int i=0; i<cols; i++) {
        	colModel.getColumn(i).setPreferredWidth(colWidth);
        }
    }

    public JComSpex showDialog()
    {
    	// The option indexes 0, 1 and 2 are what the loop in the two-argument showDialog tests: 0
    	// picks a printer, 1 submits, 2 cancels.
    	String[] options = {selectPrinter, submitOption, cancelOption};

    	return showDialog(title, options);
    }

    /**
     * Returns the built and saved spec when the user submits, or null for any other choice that
     * ends the loop.
     */
    public JComSpex showDialog(String title, String[] options) {
    	JComSpex spex = null;
    	boolean success = true;
        int selected = 0;
    	// Choosing the printer option (0), or submitting (1) without rows and columns, shows the
    	// dialog again. Closing the window returns -1, which also keeps the loop going.
    	while (selected<1) {
	        selected = JOptionPane.showOptionDialog(null,
	    			this,
	    			title,
	    		    JOptionPane.OK_CANCEL_OPTION,
	    			JOptionPane.INFORMATION_MESSAGE,
	    			new ImageIcon(screenLabels.getString("print.icon")),
	    			options,
	    			options[0]);

	        // Implement custom responses
	        if (selected == 0) {
	        	// Select printer
	        	PrintDialog dialog = new PrintDialog("batchLabelPrinter");
	        	// Only a confirmed printer choice replaces pspex; cancelling the printer dialog
	        	// keeps the earlier choice.
	        	boolean ok = dialog.showDialog();
	        	if (ok) {
	        		// remember printer
	        		pspex = dialog.getPrinterSpex();
	        	}
	        } else if (selected == 1 && (rows < 1 || cols < 1)) {
	        	// getSpex needs at least one row and one column; the dialog is shown again.
	        	JOptionPane.showMessageDialog(null, screenLabels.getString("batchLabels.missingGrid.text"),
	        			title, JOptionPane.ERROR_MESSAGE);
	        	// Forcing 0 keeps the loop running, so the dialog reappears with the entered
	        	// values intact.
	        	selected = 0;
	        }
    	}

        // The loop ends only with an index of 1 or more; with the default options, 2 is cancel and
        // leaves spex null.
        success = selected==1;

    	if (success) {
    		// getSpex also saves the layout, so the next panel opens with these values.
    		spex = getSpex();
    	}

        return spex;
    }

    /**
     * Number of leading labels to leave blank, or 0 when the field is empty or non-numeric; a
     * negative value is returned as typed.
     */
    public int getDNP() {
    	int dnp = 0;
		try {
			dnp = Integer.parseInt(leaveCount.getText());
		} catch (Exception ex) {}
		return dnp;
    }

    public PrinterSpex getPrinterSpex() {
    	// Loads the saved printer only when none was chosen in the dialog.
    	if (pspex==null) {
	    	LayoutSpexManager mgr = new LayoutSpexManager();
	    	// Uses the same name that showDialog passes to PrintDialog.
	    	pspex = mgr.getPrinterSpex("batchLabelPrinter");
	   	}
    	return pspex;
    }
    /**
     * Apply pre-configured sheet layout settings
     */
    private void updateLabelSpex() {

    	// With no saved layout, cols and rows are reset to 0 and the fields keep their current
    	// text.
    	LayoutSpexManager mgr = new LayoutSpexManager();
        // Try pre-configured settings
        JComSpex spex = mgr.getSpex(LAYOUT_GROUP, LAYOUT_NAME);
        cols=0;
        rows=0;
        if (spex==null) return;

        // Apply pre-configured settings
        String sizeName = spex.getSizeName();
        if (sizeName!=null) {
        	// A non-editable combo ignores a name that is not among its items; a match fires
        	// sizechanged, whose width and height are overwritten just below.
        	sizes.setSelectedItem(sizeName);
        }
        int[] colWidths = spex.getColumnWidths();
        if (colWidths!=null) {
 	        // The grid size is the length of the saved width and height arrays; a missing array
 	        // leaves that count at 0.
 	        cols = colWidths.length;
        }
        int[] rowHeights = spex.getRowHeights();
        if (rowHeights!=null) {
            rows = rowHeights.length;
        }
        labelColumns.setText(String.valueOf(cols));
        labelRows.setText(String.valueOf(rows));

        // Set after the size selection so the saved page size wins over the preset's dimensions.
        layWidth.setText(String.valueOf(spex.getPageWidth()));
        layHeight.setText(String.valueOf(spex.getPageHeight()));
        layLeft.setText(String.valueOf(spex.getMarginLeft()));
        layTop.setText(String.valueOf(spex.getMarginTop()));
        layRight.setText(String.valueOf(spex.getMarginRight()));
        layBottom.setText(String.valueOf(spex.getMarginBottom()));

    }

    /**
     * Build a new template from the entered sheet layout and save it
     */
    public JComSpex getSpex() {
    	// Get input values
    	int w=0;
    	// Each unparsable field counts as 0, the same way updateBounds reads them.
    	int h=0;
    	int l=0;
    	int r=0;
    	int t=0;
    	int b=0;
    	try {w = Integer.parseInt(layWidth.getText());} catch (Exception e) {}
    	try {h = Integer.parseInt(layHeight.getText());} catch (Exception e) {}
    	try {l = Integer.parseInt(layLeft.getText());} catch (Exception e) {}
    	try {t = Integer.parseInt(layTop.getText());} catch (Exception e) {}
    	try {r = Integer.parseInt(layRight.getText());} catch (Exception e) {}
    	try {b = Integer.parseInt(layBottom.getText());} catch (Exception e) {}

    	// Calculate body area and tile dimensions
    	int wi = w - l - r;
    	// rows and cols must be at least 1 here; showDialog refuses a submit until they are, while
    	// a direct call with a zero grid throws ArithmeticException.
    	int hi = h - t - b;
    	// The division happens before the multiplication, so the remainder is lost first: 267 / 7
    	// = 38, then 38 * 3 = 114.
    	int rowheight = hi / rows * 3;
    	int colwidth = wi / cols * 3;

    	// Reconstruct tile attributes
    	int heights[] = new int[rows];
    	int widths[] = new int[cols];
    	// Every row gets the same height and every column the same width.
    	for (int i=0; i<rows; i++) {
    		heights[i] = rowheight;
    	}
    	for (int i=0; i<cols; i++) {
    		widths[i] = colwidth;
    	}
        // An empty rows by cols grid of cell values.
        Object [][] data = new Object[rows][cols];

    	// construct spex object
    	JComSpex spex = new JComSpex();
    	spex.setDimensions(w, h, l, t, r, b);
    	spex.setRowHeights(heights);
        spex.setColumnWidths(widths);
        spex.setData(data);
        // Group and name match what updateLabelSpex reads, so this layout is reloaded the next
        // time the panel opens.
        spex.setLayoutGroup(LAYOUT_GROUP);
        spex.setLayoutName(LAYOUT_NAME);
        spex.setSizeGroup(SIZE_GROUP);
        // The selection is never empty because the custom entry is always the first item.
        spex.setSizeName(sizes.getSelectedItem().toString());

        // keep layout settings
    	LayoutSpexManager mgr = new LayoutSpexManager();
        // Saves the layout on every submit, before the spec is returned for printing.
        mgr.newSession().save(spex, true);

        return spex;
    }

    /**
     * Preview label layout with margins
     */
    private void updatePreview() {
    	// Rebuilds the table from the current field values, then shows it in a modal dialog with a
    	// single close button.
    	updateLabelPanel();

        String[] options = {resourceMap.getString("closeSession.text")};

        // show print preview
		JOptionPane.showOptionDialog(null,
				labelPanel,
				resourceMap.getString("previewLayout.text"),
			    JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				new ImageIcon(screenLabels.getString("print.icon")),
				options,
				options[0]);
    }

    /**
     * Update size properties according to sheet size selection
     */
    private void sizeChanged() {
    	// The custom entry has no map entry, which clears both fields; a preset fills them from
    	// its stored string.
    	String key = (String)sizes.getSelectedItem();
    	String size = (String)sheetsizes.get(key);
    	if (size==null) {
    		// custom size
    		layWidth.setText("");
    		layHeight.setText("");
    	} else {
    		// split takes a regex, but "x" is a literal character: "200x300" gives "200" and
    		// "300".
    		String[] dim = size.split(SIZE_SPLIT);
    		layWidth.setText(dim[0]);
    		layHeight.setText(dim[1]);
    	}
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		// The button and combo commands are checked first; otherwise the event source decides
		// whether the sheet count is recomputed.
		if ("updatePreview".equals(e.getActionCommand())) {
			updatePreview();
		} else if ("sizechanged".equals(e.getActionCommand())) {
			sizeChanged();
		} else if (e.getSource().equals(leaveCount) ||
				e.getSource().equals(labelColumns) ||
				e.getSource().equals(labelRows)) {
			resetSheetCount();
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Do nothing
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Only the skip count, columns and rows affect the sheet count, so other fields losing
		// focus do nothing here.
		if (e.getSource()==leaveCount ||
				e.getSource()==labelColumns ||
				e.getSource()==labelRows) {
			resetSheetCount();
		}
	}

	public static void print(final List<Order> orderBatch) {
		// The panel gets the batch size before padding; resetSheetCount adds the skipped labels
		// from the skip field.
		BatchLabels dialog = new BatchLabels(orderBatch.size());
		JComSpex spex = dialog.showDialog();
		boolean ok = spex != null;
		if (ok) {
        	AppUtils.getStatusBar().setMsg2(AppUtils.getScreenLabels().getString("print.status.text"));
			BatchLabelPrinter printer = new BatchLabelPrinter();
			// leave DNP labels
			int dnp = dialog.getDNP();
			for (int i=0; i<dnp; i++) {
				// Each skipped label is a null at the front: with 2 skipped, [o1, o2] becomes
				// [null, null, o1, o2]. This changes the caller's list, which must accept
				// insertions.
				orderBatch.add(0, null);
			}
			printer.setOrderBatch(orderBatch);
			// A fixed XML document with an empty root element is passed as the data argument.
			String dataXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><BatchLabels/>";

	    	// Default output name, replaced when a soft copy is required.
	    	String filename = "BatchLabels.pdf";
	    	PrinterSpex pspex = dialog.getPrinterSpex();
	    	// With no printer chosen or saved, nothing is printed and only the status message is
	    	// cleared.
	    	if (pspex!=null) {
	    		try {
		    		if (pspex.isSoftCopyRequired()) {
		    	    	// The pattern is read from the configuration key built from the class name
		    	    	// plus ".output", and its {0} placeholder is replaced by the current time
		    	    	// string.
		    	    	String output = Config.getInstance().getProperty(BatchLabels.class.getName()+".output");
		    	    	Object[] args = {AppUtils.getNowString()};
		    	    	filename = MessageFormat.format(output, args);
		    		}
		    		printer.print(spex, dataXml, filename, pspex);
	    		} catch (IOException | PrintException e) {
	    			// Print or file errors are shown in an error dialog titled like the panel.
	    			JOptionPane.showMessageDialog(null, e.getMessage(), dialog.title, JOptionPane.ERROR_MESSAGE);
	    		}
	    	}
        	// Clears the status message whether printing ran, failed or was skipped.
        	AppUtils.getStatusBar().setMsg2("");

		}
	}
}
