/*
 * Lets a user design shipping-label layouts as a grid of cells, size and margin them in label
 * units, save, delete, preview and apply them. The fields tree, the size and layout combos, the
 * margin fields and the label table are wired to this panel's listeners, and each user action goes
 * through actionPerformed, focusLost, itemStateChanged or mouseClicked into a private helper. A
 * LayoutSpexManager session holds edits between newLayout/editLayout and closeSession, and the
 * editingLayouts flag stops combo events from reloading the table while it is set. getCurrentSpex
 * turns the visible state into a JComSpex for saving, preview and apply, and updateLabelPanel does
 * the reverse, rebuilding the table from a stored spex. Table pixels are label units times
 * screenFactorWidth/Height, so values are scaled on the way in and divided on the way out.
 */
package com.ralvevio.console;

import com.ralvevio.action.InvoiceManager;
import com.ralvevio.action.Order;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.JComSpexPrinter;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.report.ShippingLabel;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.print.PrintException;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.FontDialog;

/**
 * Shipping label layout settings panel.
 */
public class LabelSettingsPanel extends JPanel implements ActionListener, FocusListener, 
MouseListener, ItemListener, TableColumnModelListener, ListSelectionListener {

    /**
     * Label units above this width (or the height below) are clipped in the on-screen preview:
     * updateLabelBounds sizes the visible panel to at most these values.
     */
    public static final int DISPLAY_WIDTH_MAX = 245;
    public static final int DISPLAY_HEIGHT_MAX = 120;
    /**
     * When the label width or height exceeds these thresholds, updateLabelBounds maximizes the
     * main frame to make room for the larger design area.
     */
    public static final int DISPLAY_WIDTH_RESIZE = 165;
    public static final int DISPLAY_HEIGHT_RESIZE = 85;
    /**
     * Default pixels per label unit, used until calcFactor replaces them with values derived from
     * the screen.
     */
    public static final int SCREEN_FACTOR_WIDTH = 3;
    public static final int SCREEN_FACTOR_HEIGHT = 3;
    /**
     * Reference screen size passed to ConsoleUtils.calcScreenFactor together with the default
     * factors.
     */
    public static final double SCREEN_WIDTH = 1024;
    public static final double SCREEN_HEIGHT = 768;
    /**
     * Pixels taken from a row when a new row is inserted next to it; ROW_HEIGHT_MIN is the
     * smallest height any row-resize step will leave.
     */
    public static final int ROW_HEIGHT_INC = 12;
    public static final int ROW_HEIGHT_MIN = 3;

    /**
     * Pixels per label unit along each axis; every conversion between typed sizes and table pixels
     * multiplies or divides by these.
     */
    private double screenFactorWidth = SCREEN_FACTOR_WIDTH;
    private double screenFactorHeight = SCREEN_FACTOR_HEIGHT;
    private int rowHeightInc = ROW_HEIGHT_INC;
    private int rowHeightMin = ROW_HEIGHT_MIN;
    /**
     * Screen texts come from the application bundle; factorySizes holds the predefined size groups
     * read under keys such as "group.N.name" and "group.N.size.M.width".
     */
    private ResourceBundle resourceMap = AppUtils.getScreenLabels();
    private ResourceBundle factorySizes = CommonUtils.getScreenLabels("com.ralvevio.resources.ShippingLabelSizes");
    /**
     * Header nodes of the fields tree: sender is root child 0 and sendee root child 1, and
     * getFieldsSelection/setFieldsSelection address them by those indexes.
     */
    private DefaultMutableTreeNode sender;
    private DefaultMutableTreeNode sendee;
    /**
     * Set once the address lines of an order have been added under the two headers, so
     * populateOrderFields adds them only once.
     */
    private boolean isFieldsPopped;
    /**
     * Hidden text fields that share a slot with the sizes and layouts combos; layoutName is shown
     * in place of the layouts combo while a new layout is being named.
     */
    private JTextField sizeName;
    private JTextField layoutName;
    private JComboBox unitSize;
    /**
     * Rebuilt by each updateLabelPanel call; null until the first layout is loaded, which the null
     * checks in getCurrentSpex and updateLabelBounds rely on.
     */
    private JTable labelTable;
    private JPanel labelPanel;
    private JScrollPane innerView;
    private JPopupMenu labelPopup;
    /**
     * Open edit session, or null when neither new nor edit mode is active; its changed flag
     * decides whether closeSession asks to save.
     */
    private LayoutSpexManager.Session session;
    private boolean isInitialized;
    private JButton delLayout;
    /**
     * Label built from the most recent order; previewLayout needs it, so preview does nothing
     * while no order has been found.
     */
    private ShippingLabel label;
    private JLabel appliedLabel;
    /**
     * Created on first image insert and reused afterwards.
     */
    private JFileChooser fc;
    private JButton applyLayout;
    private JLabel bottomLbl;
    private JPanel configPanel;
    private JPanel designPanel;
    private JToggleButton editLayout;
    private JTree fieldsTree;
    private JScrollPane fieldsView;
    private JLabel heightLabel;
    private JTextField layBottom;
    private JTextField layHeight;
    private JTextField layLeft;
    private JTextField layRight;
    private JTextField layTop;
    private JTextField layWidth;
    private JPanel layoutControls;
    private JComboBox layoutGroups;
    private JComboBox layouts;
    private JLabel leftLbl;
    private JToolBar mnuLayout;
    private JToggleButton newLayout;
    private JButton newSize;
    private JButton previewLayout;
    private JLabel rightLbl;
    private JButton saveLayout;
    private JPanel sizeControls;
    private JComboBox sizeGroups;
    private JComboBox sizes;
    private JLabel topLbl;
    private JLabel widthLabel;
    /**
     * While true, updateLayouts and updateSpex return at once, so repopulating combos or an open
     * session does not reload the table over the user's edits.
     */
    private boolean editingLayouts = false;
	/**
	 * Show the selected cell's height and width in label units; created in updateLabelPanel, so
	 * they are null before the first table exists.
	 */
	private JTextField cellSizeH;
	private JTextField cellSizeW;
    private LayoutSpexManager spexManager = new LayoutSpexManager();
    /**
     * Group and layout to reselect after closeSession rebuilds the combos.
     */
    private Object currentGroup;
    private Object currentLayout;

    
    /**
     * Constructor initializes components, fields tree, sizes and layouts.
     */
    public LabelSettingsPanel() {
        // Order matters: the factors are needed for sizing, the tree must exist before a spex
        // applies its field selections, and initLayouts loads the first stored layout into the
        // table, which reads the size fields set by initSizes.
        calcFactor();
        initComponents();
        initFieldsTree();
        initSizes();
        initLayouts();
    }

	/**
	 * Calculates the screen factor so that design can be consistent for various screen sizes.
	 */
	private void calcFactor() {
		// The returned array holds the width factor at index 0 and the height factor at index 1.
		double[] factors = ConsoleUtils.calcScreenFactor(SCREEN_WIDTH, SCREEN_FACTOR_WIDTH, SCREEN_HEIGHT, SCREEN_FACTOR_HEIGHT);
        screenFactorWidth = factors[0];
        screenFactorHeight = factors[1];
	}
    
    /**
     * Populates the order fields tree.
     */
    public void init() {
        // Can be called by the owner when the panel is shown; the same lookup also runs lazily on
        // focus and whenever a layout is built or read.
        populateOrderFields();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Builds every control and lays them out with GroupLayout; listeners are attached here,
        // but no data is loaded until the constructor's later steps.
        configPanel = new JPanel();
        fieldsView = new JScrollPane();
        fieldsTree = new JTree();
        designPanel = new JPanel();
        layoutControls = new JPanel();
        layoutGroups = new JComboBox();
        layouts = new JComboBox();
        layLeft = new JTextField();
        leftLbl = new JLabel();
        rightLbl = new JLabel();
        layRight = new JTextField();
        topLbl = new JLabel();
        layTop = new JTextField();
        bottomLbl = new JLabel();
        layBottom = new JTextField();
        sizeControls = new JPanel();
        sizeGroups = new JComboBox();
        sizes = new JComboBox();
        layHeight = new JTextField();
        layWidth = new JTextField();
        heightLabel = new JLabel();
        widthLabel = new JLabel();
        newSize = new JButton();
        unitSize = new JComboBox();
        mnuLayout = new JToolBar();
        newLayout = new JToggleButton();
        editLayout = new JToggleButton();
        saveLayout = new JButton();
        previewLayout = new JButton();
        applyLayout = new JButton();
        delLayout = new JButton();
        appliedLabel = new JLabel();
        
        fieldsView.setName("fieldsView"); // NOI18N

        fieldsTree.setName("fieldsTree"); // NOI18N
        // Gaining focus on the tree triggers populateOrderFields, so address lines appear once an
        // order exists.
        fieldsTree.addFocusListener(this);
        // Check-box renderer and editor plus setEditable let each address line be ticked on or off
        // in place; those ticks become the sender and recipient selections of a spex.
        fieldsTree.setCellRenderer(new FieldsTreeToolkit.CheckBoxNodeRenderer());
        fieldsTree.setCellEditor(new FieldsTreeToolkit.CheckBoxNodeEditor(fieldsTree));
        fieldsTree.setEditable(true);

        fieldsTree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
        // One click expands or collapses a header node.
        fieldsTree.setToggleClickCount(1);
        fieldsTree.setExpandsSelectedPaths(true);
        fieldsView.setViewportView(fieldsTree);

        javax.swing.GroupLayout configPanelLayout = new javax.swing.GroupLayout(configPanel);
        configPanel.setLayout(configPanelLayout);
        configPanelLayout.setHorizontalGroup(
            configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(configPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(fieldsView, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE))
             )
        );
        configPanelLayout.setVerticalGroup(
            configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(configPanelLayout.createSequentialGroup()
                .addGap(28, 28, 28)
                .addComponent(fieldsView, javax.swing.GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
          )
        );

        designPanel.setName("designPanel"); // NOI18N

        // The layout controls box holds the group and layout combos and the four margin fields.
        layoutControls.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("layoutControls.border.title"))); // NOI18N
        layoutControls.setName("layoutControls"); // NOI18N

        layoutGroups.setName("layoutGroups"); // NOI18N
        // Layout combos use item listeners so itemStateChanged can reload the chosen layout,
        // unlike the size combos which use action commands.
        layoutGroups.addItemListener(this);

        layouts.setName("layouts"); // NOI18N
        layouts.addItemListener(this);
        
        layoutName = new JTextField();
        // Hidden until newLayout shows it in place of the layouts combo so the user can type a new
        // layout name.
        layoutName.setVisible(false);

        layLeft.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // Margin fields stay read-only until newLayout or editLayout makes them editable, and
        // focusLost only reacts to them in those modes.
        layLeft.setEditable(false);
        layLeft.setName("layLeft"); // NOI18N
        layLeft.addFocusListener(this);

        leftLbl.setText(resourceMap.getString("leftLbl.text")); // NOI18N
        leftLbl.setName("leftLbl"); // NOI18N

        rightLbl.setText(resourceMap.getString("rightLbl.text")); // NOI18N
        rightLbl.setName("rightLbl"); // NOI18N

        layRight.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        layRight.setEditable(false);
        layRight.setName("layRight"); // NOI18N
        layRight.addFocusListener(this);

        topLbl.setText(resourceMap.getString("topLbl.text")); // NOI18N
        topLbl.setName("topLbl"); // NOI18N

        layTop.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        layTop.setEditable(false);
        layTop.setName("layTop"); // NOI18N
        layTop.addFocusListener(this);

        bottomLbl.setText(resourceMap.getString("bottomLbl.text")); // NOI18N
        bottomLbl.setName("bottomLbl"); // NOI18N

        layBottom.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        layBottom.setEditable(false);
        layBottom.setName("layBottom"); // NOI18N
        layBottom.addFocusListener(this);

        javax.swing.GroupLayout layoutControlsLayout = new javax.swing.GroupLayout(layoutControls);
        layoutControls.setLayout(layoutControlsLayout);
        layoutControlsLayout.setHorizontalGroup(
            layoutControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layoutControlsLayout.createSequentialGroup()
                .addComponent(layoutGroups, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layouts, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(layoutName, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layoutControlsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(leftLbl)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layLeft, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(topLbl)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layTop, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rightLbl)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layRight, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bottomLbl)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layBottom, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        layoutControlsLayout.setVerticalGroup(
            layoutControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layoutControlsLayout.createSequentialGroup()
                .addGroup(layoutControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(layoutGroups, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(layouts, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(layoutName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                )
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layoutControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(layTop, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(topLbl)
                    .addComponent(layBottom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(bottomLbl)
                .addComponent(layLeft, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(leftLbl)
                .addComponent(layRight, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(rightLbl))
                .addContainerGap(3, Short.MAX_VALUE))
        );

        sizeControls.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("sizeControls.border.title"))); // NOI18N
        sizeControls.setName("sizeControls"); // NOI18N

        sizeGroups.setName("sizeGroups"); // NOI18N
        // Size combos report through actionPerformed; selecting an entry fires the action, so
        // choosing a group rebuilds the size list and choosing a size refills width and height.
        sizeGroups.setActionCommand("sizegroupchanged");
        sizeGroups.addActionListener(this);

        sizes.setName("sizes"); // NOI18N
        sizes.setActionCommand("sizechanged");
        sizes.addActionListener(this);

        sizeName = new JTextField();
        sizeName.setVisible(false);

        // Width and height become editable only when the chosen size has no predefined value, as
        // decided in sizeChanged.
        layHeight.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        layHeight.setEditable(false);
        layHeight.setName("layHeight"); // NOI18N
        layHeight.addFocusListener(this);

        layWidth.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        layWidth.setEditable(false);
        layWidth.setName("layWidth"); // NOI18N
        layWidth.addFocusListener(this);

        heightLabel.setText(resourceMap.getString("heightLabel.text")); // NOI18N
        heightLabel.setName("heightLabel"); // NOI18N

        widthLabel.setText(resourceMap.getString("widthLabel.text")); // NOI18N
        widthLabel.setName("widthLabel"); // NOI18N

        newSize.setText(resourceMap.getString("newSize.text")); // NOI18N
        newSize.setActionCommand("newSize"); // NOI18N
        newSize.addActionListener(this);
        newSize.setName("newSize"); // NOI18N
        // The new-size button is created with a listener but starts hidden.
        newSize.setVisible(false);

        javax.swing.GroupLayout sizeControlsLayout = new javax.swing.GroupLayout(sizeControls);
        sizeControls.setLayout(sizeControlsLayout);
        sizeControlsLayout.setHorizontalGroup(
            sizeControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sizeControlsLayout.createSequentialGroup()
                .addGroup(sizeControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(sizeControlsLayout.createSequentialGroup()
                        .addComponent(unitSize, javax.swing.GroupLayout.PREFERRED_SIZE, 72, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(widthLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(layWidth, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(heightLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(layHeight, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(sizeControlsLayout.createSequentialGroup()
                        .addComponent(sizeGroups, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sizeName, javax.swing.GroupLayout.PREFERRED_SIZE, 144, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(sizes, javax.swing.GroupLayout.PREFERRED_SIZE, 144, javax.swing.GroupLayout.PREFERRED_SIZE)
                     )
                )
                .addGap(159, 159, 159)
            )
        );
        sizeControlsLayout.setVerticalGroup(
            sizeControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sizeControlsLayout.createSequentialGroup()
                .addGroup(sizeControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(sizeGroups, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(sizes, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(sizeName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                )
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 11, Short.MAX_VALUE)
                .addGroup(sizeControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(unitSize)
                        .addComponent(widthLabel)
                        .addComponent(layWidth, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(heightLabel)
                        .addComponent(layHeight, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
         )
        );

        mnuLayout.setFloatable(false);
        mnuLayout.setRollover(true);
        mnuLayout.setName("mnuLayout"); // NOI18N

        newLayout.setText(resourceMap.getString("newLayout.text")); // NOI18N
        newLayout.setActionCommand("newLayout"); // NOI18N
        newLayout.addActionListener(this);
        newLayout.setFocusable(false);
        newLayout.setHorizontalTextPosition(SwingConstants.CENTER);
        newLayout.setName("newLayout"); // NOI18N
        newLayout.setVerticalTextPosition(SwingConstants.BOTTOM);

        editLayout.setText(resourceMap.getString("editLayout.text")); // NOI18N
        editLayout.setActionCommand("editLayout"); // NOI18N
        editLayout.addActionListener(this);
        editLayout.setFocusable(false);
        editLayout.setHorizontalTextPosition(SwingConstants.CENTER);
        editLayout.setName("editLayout"); // NOI18N
        editLayout.setVerticalTextPosition(SwingConstants.BOTTOM);

        saveLayout.setText(resourceMap.getString("saveLayout.text")); // NOI18N
        saveLayout.setActionCommand("saveLayout"); // NOI18N
        saveLayout.addActionListener(this);
        saveLayout.setFocusable(false);
        saveLayout.setHorizontalTextPosition(SwingConstants.CENTER);
        saveLayout.setName("saveLayout"); // NOI18N
        // Save stays disabled until newSession enables it, and closeSession disables it again.
        saveLayout.setEnabled(false);
        saveLayout.setVerticalTextPosition(SwingConstants.BOTTOM);

        previewLayout.setText(resourceMap.getString("previewLayout.text")); // NOI18N
        previewLayout.setActionCommand("previewLayout"); // NOI18N
        previewLayout.addActionListener(this);
        previewLayout.setFocusable(false);
        previewLayout.setHorizontalTextPosition(SwingConstants.CENTER);
        previewLayout.setName("previewLayout"); // NOI18N
        previewLayout.setVerticalTextPosition(SwingConstants.BOTTOM);

        applyLayout.setText(resourceMap.getString("applyLayout.text")); // NOI18N
        applyLayout.setActionCommand("applyLayout"); // NOI18N
        applyLayout.addActionListener(this);
        applyLayout.setFocusable(false);
        applyLayout.setHorizontalTextPosition(SwingConstants.CENTER);
        applyLayout.setName("applyLayout"); // NOI18N
        applyLayout.setVerticalTextPosition(SwingConstants.BOTTOM);

        delLayout.setText(resourceMap.getString("delLayout.text")); // NOI18N
        delLayout.setActionCommand("delLayout"); // NOI18N
        delLayout.addActionListener(this);
        delLayout.setFocusable(false);
        delLayout.setHorizontalTextPosition(SwingConstants.CENTER);
        delLayout.setName("delLayout"); // NOI18N
        delLayout.setEnabled(true);
        delLayout.setVerticalTextPosition(SwingConstants.BOTTOM);

        
        // Toolbar row with the new, edit, save and preview buttons on the left and delete pushed
        // right by a fixed gap.
        javax.swing.GroupLayout toolPaneLayout = new javax.swing.GroupLayout(mnuLayout);
        mnuLayout.setLayout(toolPaneLayout);
        toolPaneLayout.setHorizontalGroup(
            toolPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(toolPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(newLayout)
                .addGap(12, 12, 12)
                .addComponent(editLayout)
                .addGap(12, 12, 12)
                .addComponent(saveLayout)
                .addGap(12, 12, 12)
                .addComponent(previewLayout)
                .addGap(12, 12, 12)
                .addGap(252, 252, 252)
                .addComponent(delLayout)
            )
        );
        toolPaneLayout.setVerticalGroup(
            toolPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
            .addGroup(toolPaneLayout.createSequentialGroup()
                .addGroup(toolPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(newLayout)
                .addComponent(editLayout)
                .addComponent(saveLayout)
                .addComponent(previewLayout)
                .addComponent(delLayout)
            ))
        );

        // Panel layout: the fields tree on the left, and on the right the toolbar, then the layout
        // and size boxes side by side, then the design area that grows with the window.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(configPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(layoutControls, javax.swing.GroupLayout.PREFERRED_SIZE, 310, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sizeControls, javax.swing.GroupLayout.PREFERRED_SIZE, 264, javax.swing.GroupLayout.PREFERRED_SIZE)
                        )
                    .addComponent(mnuLayout, javax.swing.GroupLayout.DEFAULT_SIZE, 564, Short.MAX_VALUE)
                    .addComponent(designPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap()
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(mnuLayout, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(layoutControls, 0, 81, Short.MAX_VALUE)
                    .addComponent(sizeControls, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(designPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(configPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

    }

    /**
     * Rebuilds the unit and size-group combos from the size bundle; combo index 0 is always the
     * custom entry, so index N lines up with the bundle keys "group.N". The final selection fires
     * sizeGroupChanged, which fills the sizes combo.
     */
    private void initSizes() {
        unitSize.removeAllItems();
        unitSize.addItem(factorySizes.getString("unit.mm.text"));
    	sizes.removeAllItems();
        sizeGroups.removeAllItems();
        sizeGroups.addItem(factorySizes.getString("custom.text"));
        // read groups until the bundle has no next key
        for (int i = 1;;i++) 
        	try {
        		// A missing key makes ResourceBundle.getString throw, which ends the loop; groups
        		// must therefore be numbered from 1 without gaps.
        		sizeGroups.addItem(factorySizes.getString("group." + i + ".name"));
        }
        catch (Exception ex) {
        	break;
        }
        // The first predefined group is preferred over the custom entry when one exists.
        if (sizeGroups.getItemCount() > 1) sizeGroups.setSelectedIndex(1);
        else sizeGroups.setSelectedIndex(0);
    }
    
    /**
     * Refills the layout group combo from the spex manager, skipping the "BatchLabelsSettings"
     * group, then lists the layouts of the selected group and loads the selected one. It does
     * nothing while editingLayouts is set, for example during an open session.
     */
    private void initLayouts() {
    	if (editingLayouts) return;
    	// Set during the refill so the item events fired by removing and adding groups do not
    	// start updateLayouts halfway through.
    	editingLayouts = true;
    	layouts.removeAllItems();
    	layoutGroups.removeAllItems();
    	for (String groupname: spexManager.getLayoutGroups()) 
    		if (!"BatchLabelsSettings".equals(groupname)) {
    			layoutGroups.addItem(groupname);
    		}
    	editingLayouts = false;
    	updateLayouts(layoutGroups.getSelectedItem());
    }
    
    /**
     * Creates the root with the two address headers; the texts carry the "[x:0]" and "[x:1]"
     * suffixes, and getFields hands these header strings to a new table model.
     */
    private void initFieldsTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(resourceMap.getString("labels.fields.select.text"));
        sender = new DefaultMutableTreeNode(resourceMap.getString("labels.fields.sender.text")+"[x:0]");
        sendee = new DefaultMutableTreeNode(resourceMap.getString("labels.fields.sendee.text")+"[x:1]");
        root.add(sender);
        root.add(sendee);
        DefaultTreeModel tree = new DefaultTreeModel(root);
        fieldsTree.setRootVisible(true);
        fieldsTree.setModel(tree);
        fieldsTree.setDragEnabled(true);
    }
    
    /**
     * Fills the two headers with check-box nodes, one per address line of the most recent order,
     * all ticked. With no order, nothing is added and label stays null, so a later call tries
     * again; once lines are added, isFieldsPopped stops any repeat.
     */
    private void populateOrderFields() {
        if (!isFieldsPopped) {
            final Order order = AppUtils.getOrderManager().getOrderFromLast(0);
            if (order != null) {
                label = InvoiceManager.getShippingLabel(order);

                String[] senderLines = label.getSenderAddressLines();
                int senderLen = senderLines.length;
                for (int i = 0; i<senderLen; i++) {
                    final DefaultMutableTreeNode line = new DefaultMutableTreeNode(new FieldsTreeToolkit.CheckBoxNode(senderLines[i], true));
                    sender.add(line);
                }
                String[] sendeeLines = label.getShippingAddressLines();
                int sendeeLen = sendeeLines.length;
                for (int i = 0; i<sendeeLen; i++) {
                    final DefaultMutableTreeNode line = new DefaultMutableTreeNode(new FieldsTreeToolkit.CheckBoxNode(sendeeLines[i], true));
                    sendee.add(line);
                }
                ((DefaultTreeModel)(fieldsTree.getModel())).reload();
                isFieldsPopped = true;
            }
        }
        AppUtils.expand(fieldsTree);
    }
    
    /**
     * Opens an edit session: remembers the current selection for closeSession, clears the new-name
     * field, enables save, and locks delete, apply and the layouts combo. Setting editingLayouts
     * keeps combo events from reloading the table while editing.
     */
    private boolean newSession() {
    	boolean result = true;
    	currentGroup = layoutGroups.getSelectedItem();
    	currentLayout = layouts.getSelectedItem();
    	layoutName.setText("");
		session = spexManager.newSession();
		saveLayout.setEnabled(true);
		delLayout.setEnabled(false);
		editingLayouts = true;
		layouts.setEnabled(false);
		applyLayout.setEnabled(false);
    	return result;
    }
    
    /**
     * Ends the session and restores view mode, returning false only when the user cancels. With
     * unsaved changes the user is asked: yes saves under the current group and layout (the typed
     * name in new mode), cancel keeps the session open, and no or closing the dialog discards the
     * changes.
     */
    private boolean closeSession() {
    	boolean success = true;
    	if ((session != null) && session.isChanged()) {
	    	int opt = JOptionPane.showConfirmDialog(this, 
	    			resourceMap.getString("LabelLayout.save.confirm.text")); 
	    	if (opt == JOptionPane.YES_OPTION) {
	        	currentGroup = layoutGroups.getSelectedItem();
	        	if (layoutName.isVisible()) {
	        		currentLayout = layoutName.getText();
	        	}
	        	else {
	        		currentLayout = layouts.getSelectedItem();
	        	}
	    		// A failed save, such as a missing group or name, leaves success false so the
	    		// session and mode stay as they are.
	    		success = saveLayout();
	    	}
	    	else if (opt == JOptionPane.CANCEL_OPTION) success = false;
    	}
    	if (success) {
    		session = null;
    		saveLayout.setEnabled(false);
    		delLayout.setEnabled(true);
    		layoutGroups.setEditable(false);
    		layouts.setVisible(true);
    		layoutName.setVisible(false);
    		layLeft.setEditable(false);
    		layRight.setEditable(false);
    		layTop.setEditable(false);
    		layBottom.setEditable(false);
    		editLayout.setSelected(false);
    		newLayout.setSelected(false);
    		editingLayouts = false;
    		layouts.setEnabled(true);
    		applyLayout.setEnabled(true);
    		appliedLabel.setVisible(true);
    		// The combos are rebuilt, then the remembered group and layout are reselected, which
    		// reloads that layout because editingLayouts is now false.
    		initLayouts();
    		layoutGroups.setSelectedItem(currentGroup);
    		layouts.setSelectedItem(currentLayout);
    	}
    	return success;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	if ("newLayout".equals(e.getActionCommand())) {
    		newLayout();
        	if (session != null) session.setChanged();
        }
        else if ("editLayout".equals(e.getActionCommand())) {
        	editLayout();
        	if (session != null) session.setChanged();
        }
        else if ("sizegroupchanged".equals(e.getActionCommand())) {
        	sizeGroupChanged();
        	if (session != null) session.setChanged();
        }
        else if ("sizechanged".equals(e.getActionCommand())) {
        	sizeChanged();
        	if (session != null) session.setChanged();
        }
        else if ("decreaseRowHeight".equals(e.getActionCommand())) {
        	// Row-height arrows only act in new or edit mode, since the arrow panel is visible in
        	// view mode as well.
        	if (newLayout.isSelected() || editLayout.isSelected()) {
        		decreaseRowHeight();
        		if (session != null) session.setChanged();
        	}
        }
        else if ("increaseRowHeight".equals(e.getActionCommand())) {
        	if (newLayout.isSelected() || editLayout.isSelected()) {
        		increaseRowHeight();
        		if (session != null) session.setChanged();
        	}
        }
        else if ("insertRowAbove".equals(e.getActionCommand())) {
        	insertRowAbove();
        	if (session != null) session.setChanged();
        }
        else if ("insertRowBelow".equals(e.getActionCommand())) {
        	insertRowBelow();
        	if (session != null) session.setChanged();
        }
        else if ("insertColumnLeft".equals(e.getActionCommand())) {
        	insertColumnLeft();
        	if (session != null) session.setChanged();
        }
        else if ("insertColumnRight".equals(e.getActionCommand())) {
        	insertColumnRight();
        	if (session != null) session.setChanged();
        }
        else if ("clearValue".equals(e.getActionCommand())) {
        	clearValue();
        	if (session != null) session.setChanged();
        }
        else if ("delRow".equals(e.getActionCommand())) {
        	delRow();
        	if (session != null) session.setChanged();
        }
        else if ("delColumn".equals(e.getActionCommand())) {
        	delColumn();
        	if (session != null) session.setChanged();
        }
        else if ("insertImage".equals(e.getActionCommand())) {
        	insertImage();
        	if (session != null) session.setChanged();
        }
        else if ("insertMessage".equals(e.getActionCommand())) {
        	insertMessage();
        	if (session != null) session.setChanged();
        }
        else if ("chooseFont".equals(e.getActionCommand())) {
        	chooseFont();
        	if (session != null) session.setChanged();
        }
        else if ("saveLayout".equals(e.getActionCommand())) {
        	saveLayout();
        }
     	else if ("previewLayout".equals(e.getActionCommand())) {
     		previewLayout();
     	}
     	else if ("applyLayout".equals(e.getActionCommand())) {
     		applyLayout();
     	}
     	else if ("delLayout".equals(e.getActionCommand())) {
     		delLayout();
     	}
    }

    /**
     * Opens the SWT font dialog preset with the selected cell's font and colour and writes the
     * choice back to the table model. AWT styles map to SWT styles and back: PLAIN to NORMAL, BOLD
     * to BOLD, ITALIC to ITALIC, and BOLD|ITALIC to both flags.
     */
    private void chooseFont() {
    	int row = labelTable.getSelectedRow();
    	int col = labelTable.getSelectedColumn();
    	// Nothing happens without a selected cell.
    	if (row < 0 || col < 0) return;
    	TemplateTableModel model = (TemplateTableModel)labelTable.getModel();
        Font font = model.getDataFont(row, col);
        Color color = model.getDataColor(row, col);
        FontDialog dialog = ConsoleUtils.getFontDialog();
    	if (color != null) {
	    	dialog.setRGB(new RGB(color.getRed(), color.getGreen(), color.getBlue()));
    	}
        // A cell with no font yet opens the dialog on Arial 15 bold.
        FontData defaultFont = new FontData("Arial", 15, SWT.BOLD);
        if (font != null) {
        	String fontFamily = font.getName();
        	int fontSize = font.getSize();
        	int fontWeight = font.getStyle();
        	int fontStyle = SWT.NORMAL;
        	switch (fontWeight) {
        	case Font.PLAIN:
        		fontStyle = SWT.NORMAL;
        		break;
        	case Font.BOLD:
        		fontStyle = SWT.BOLD;
        		break;
        	case Font.ITALIC:
        		fontStyle = SWT.ITALIC;
        		break;
        	case Font.BOLD | Font.ITALIC:
        		fontStyle = SWT.BOLD | SWT.ITALIC;
        		break;
        	}
        	defaultFont = new FontData(fontFamily, fontSize, fontStyle);
        }
        FontData fontlist[] = {defaultFont};
        dialog.setFontList(fontlist);
        FontData newFont = dialog.open();
        // Nothing else runs SWT's event loop, so the dialog's close is handed on here.
        while (ConsoleUtils.getSWTDisplay().readAndDispatch());
        // A null result means the dialog was cancelled, and the cell keeps its font and colour.
        if (newFont == null) return;
        String fontFamily = newFont.getName();
        // The SWT height is passed as the AWT font size, so a choice of 12 gives new Font(name,
        // style, 12).
        int fontSize = newFont.getHeight();
        int fontStyle = newFont.getStyle();
        int fontWeight = Font.PLAIN;
    	switch (fontStyle) {
    	case SWT.NORMAL:
    		fontWeight = Font.PLAIN;
    		break;
    	case SWT.BOLD:
    		fontWeight = Font.BOLD;
    		break;
    	case SWT.ITALIC:
    		fontWeight = Font.ITALIC;
    		break;
    	case SWT.BOLD | SWT.ITALIC:
    		fontWeight = Font.BOLD | Font.ITALIC;
    		break;
    	}
        // Font dialogs without a colour chooser (GTK) return no RGB; the cell colour is then kept.
        RGB rgb = dialog.getRGB();
    	model.setDataFont(new Font(fontFamily, fontWeight, fontSize), row, col);
    	if (rgb != null) model.setDataColor(new Color(rgb.red, rgb.green, rgb.blue), row, col);
	}

	/**
	 * Asks for a text and puts it into the selected cell through the table model.
	 */
	private void insertMessage() {
    	int row = labelTable.getSelectedRow();
    	int col = labelTable.getSelectedColumn();
    	if (row < 0 || col < 0) return;
        String msg = JOptionPane.showInputDialog(this, 
        		resourceMap.getString("labels.message.default.text"), 
        		resourceMap.getString("labels.message.title.text"), 
        		JOptionPane.PLAIN_MESSAGE);
        // Cancelling the dialog leaves the cell as it was.
        if (msg == null) return;
        final TemplateTableModel model = (TemplateTableModel)labelTable.getModel();
        model.setValueAt(msg, row, col);
	}

	/**
	 * Lets the user pick an image file and places it in the selected cell as a ScalableImageIcon,
	 * which is given the table, row and column.
	 */
	private void insertImage() {
    	int row = labelTable.getSelectedRow();
    	int col = labelTable.getSelectedColumn();
    	if (row < 0 || col < 0) return;
    	if (fc == null) {
    		fc = new JFileChooser();
    	}
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Each call starts browsing in the "resources" directory relative to the working
        // directory.
        fc.setCurrentDirectory(new java.io.File("resources")); // NOI18N
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        int option = fc.showDialog(this, resourceMap.getString("softCopy.selectFile.text"));
        File imageFile = option == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
        if (imageFile != null) {
            final ImageIcon imgIcon = new ScalableImageIcon(imageFile.getAbsolutePath(), labelTable, row, col);
            final TemplateTableModel model = (TemplateTableModel)labelTable.getModel();
            model.setValueAt(imgIcon, row, col);
        }
    }

	/**
	 * Exposes the manager that stores the layouts, so code outside the panel works on the same
	 * store.
	 */
	public LayoutSpexManager getSpexManager() {
		return spexManager;
	}

	/**
	 * Deletes the selected layout after a yes/no confirmation naming it as "group - layout", then
	 * refreshes the combos.
	 */
	private void delLayout() {
        // With no group or layout to delete there is nothing to confirm.
        if (layoutGroups.getSelectedItem() == null || layouts.getSelectedItem() == null) return;
        final String group = layoutGroups.getSelectedItem().toString();
        final String layout = layouts.getSelectedItem().toString();
    	String msg = MessageFormat.format(resourceMap.getString("LabelLayout.delete.confirm.text"), 
    			"\"" + group + " - " + layout + "\""); 
    	int opt = JOptionPane.showConfirmDialog(this, msg, delLayout.getText(), JOptionPane.YES_NO_OPTION); 
    	if (opt == JOptionPane.YES_OPTION) {
			spexManager.delSpex(group, layout);
    		initLayouts();
    	}
    }
    
    /**
     * Saves the visible state only if a session is open and marked changed; returns true when
     * there was nothing to save. On success the status bar shows the saved message.
     */
    private boolean saveLayout() {
    	boolean success = true;
    	if ((session != null) && session.isChanged()) {
	    	success = saveLayout(getCurrentSpex());
	    	if (success) AppUtils.getStatusBar().setMsg1(
	    			resourceMap.getString("label.layout.saved.text"));
    	}
    	return success;
    }
    
    /**
     * Checks that the spex has a non-empty group and layout name, showing an error and returning
     * false otherwise, then saves through the session. The second argument is true when edit mode
     * is on rather than new mode.
     */
    private boolean saveLayout(JComSpex spex) {
    	boolean success = true;
    	if ((session != null) && session.isChanged()) {
	    	if (spex.getLayoutGroup() == null || spex.getLayoutGroup().length() == 0) {
	    		JOptionPane.showMessageDialog(this, resourceMap.getString("saveLayout.MissingGroup.text"), 
	    				resourceMap.getString("saveDialog.title"), JOptionPane.ERROR_MESSAGE); 
	    		success = false;
	    	}
	    	else if (spex.getLayoutName() == null || spex.getLayoutName().length() == 0) {
	    		JOptionPane.showMessageDialog(this, resourceMap.getString("saveLayout.MissingName.text"), 
	    				resourceMap.getString("saveDialog.title"), JOptionPane.ERROR_MESSAGE); 
	    		success = false;
	    	}
	    	if (success) {
	    		success = session.save(spex, editLayout.isSelected());
	    	}
    	}
    	return success;
    }
    
    /**
     * Builds a JComSpex from what is on screen, or returns null before any table exists. It first
     * calls populateOrderFields so the field selections reflect the order's address lines.
     */
    private JComSpex getCurrentSpex() {
    	if (labelTable == null) return null;
        populateOrderFields();
    	final JComSpex spex = new JComSpex();
        spex.setTableModel((TemplateTableModel)labelTable.getModel());
        int w=0, h=0, l=0, r=0, t=0, b=0;
        // Empty or non-numeric size and margin fields count as 0.
        try {w = Integer.parseInt(layWidth.getText());} catch (Exception ex) {};
        try {h = Integer.parseInt(layHeight.getText());} catch (Exception ex) {};
        try {l = Integer.parseInt(layLeft.getText());} catch (Exception ex) {};
        try {t = Integer.parseInt(layTop.getText());} catch (Exception ex) {};
        try {r = Integer.parseInt(layRight.getText());} catch (Exception ex) {};
        try {b = Integer.parseInt(layBottom.getText());} catch (Exception ex) {};
        spex.setDimensions(w, h, l, t, r, b);
        final Object group = layoutGroups.getSelectedItem();
        Object layout = null;
        // In new mode the name typed into layoutName is used, otherwise the selected layout.
        if (layoutName.isVisible()) {
        	layout = layoutName.getText();
        }
        else {
        	layout = layouts.getSelectedItem();
        }
        // Group and name are set only when both are present, so a missing one leaves the spex
        // without them and saveLayout reports it.
        if (group != null && layout != null) {
            spex.setLayoutGroup(group.toString());
            spex.setLayoutName(layout.toString());
        }
        spex.setSizeGroup(sizeGroups.getSelectedItem().toString());
        spex.setSizeName(sizes.getSelectedItem().toString());
        // Row heights and column widths are stored in table pixels, not label units.
        spex.setRowHeights(getRowHeights(labelTable));
        spex.setColumnWidths(getColumnWidths(labelTable));
        spex.setSenderSelection(getSenderSelection());
        spex.setRecipientSelection(getRecipientSelection());
        // The chosen flag follows whether the applied icon is currently shown.
        if (appliedLabel.getIcon() != null) spex.setTheChosenOne(true);
        else spex.setTheChosenOne(false);
        return spex;
    }

	/**
	 * Renders the current design with the last order's data to a temporary PDF and opens it in the
	 * default browser. The spex is attached to the label only while its XML is produced and is
	 * detached again before printing; errors are shown in a dialog titled with the preview button
	 * text.
	 */
	private void previewLayout() {
        final JComSpex spex = getCurrentSpex();
        if (label != null && spex != null) {
            try {
            	PrinterSpex pspex = new PrinterSpex();
            	pspex.setSoftCopyRequired(true);
                File file = File.createTempFile("prv", ".pdf", new File(AppUtils.getTmpDir()));
                // The temporary file is removed when the JVM exits.
                file.deleteOnExit();
            	pspex.setFile(file);
	            label.setSpex(spex);
	            final String dataXml = label.getXmlString();
	            label.setSpex(null);
	            JComSpexPrinter.print(spex, dataXml, pspex);
                CommonUtils.launchDefaultBrowser(file.toURI());
            } catch (IOException | PrintException | URISyntaxException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), previewLayout.getText(), JOptionPane.ERROR_MESSAGE);
            }
        }
	}

	/**
	 * Makes the current design the applied layout. A session is opened if needed so saves can go
	 * through it; the previously active spex loses its chosen flag and is saved first, and the new
	 * one is saved only if that succeeds. closeSession then returns to view mode and asks to save
	 * only if the session was already marked changed.
	 */
	private void applyLayout() {
        final JComSpex spex = getCurrentSpex();
        if (spex != null) {
            if (session == null) newSession();
            spex.setTheChosenOne(true);
            showAppliedStatus(spex.isTheChosenOne());
			final JComSpex activeSpex = spexManager.getActiveSpex();
			if (activeSpex != null) {
				activeSpex.setTheChosenOne(false);
				if (session.save(activeSpex, true)) {
					session.save(spex, true);
				}
			}
			else session.save(spex, true);
			closeSession();
        }
    }

    /**
     * Sender is root child 0 and recipient root child 1 in the fields tree.
     */
    private void setSenderSelection(boolean[] selection) {
        setFieldsSelection(0, selection);
    }

    private void setRecipientSelection(boolean[] selection) {
        setFieldsSelection(1, selection);
    }

    private boolean[] getSenderSelection() {
        return getFieldsSelection(0);
    }

    private boolean[] getRecipientSelection() {
        return getFieldsSelection(1);
    }

    /**
     * Returns one tick state per address line under the header; before any order lines exist the
     * array is empty.
     */
    private boolean[] getFieldsSelection(int index) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)(fieldsTree.getModel().getRoot());
        DefaultMutableTreeNode addressNode = (DefaultMutableTreeNode)(root.getChildAt(index));
        int count = addressNode.getChildCount();
        boolean[] fields = new boolean[count];
        for (int i = 0; i<count; i++) {
            FieldsTreeToolkit.CheckBoxNode chk = (FieldsTreeToolkit.CheckBoxNode)(((DefaultMutableTreeNode)(addressNode.getChildAt(i))).getUserObject());
            fields[i] = chk.isSelected();
        }
        return fields;
    }

    /**
     * Applies as many flags as both the lines and the array allow; with 5 lines and 3 flags only
     * the first 3 change. The reload repaints the check boxes.
     */
    private void setFieldsSelection(int index, boolean[] selection) {
        DefaultTreeModel model = (DefaultTreeModel)(fieldsTree.getModel());
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
        DefaultMutableTreeNode addressNode = (DefaultMutableTreeNode)(root.getChildAt(index));
        int count = addressNode.getChildCount();
        int l = selection.length;
        for (int i = 0; i<count && i<l; i++) {
            FieldsTreeToolkit.CheckBoxNode chk = (FieldsTreeToolkit.CheckBoxNode)(((DefaultMutableTreeNode)(addressNode.getChildAt(i))).getUserObject());
            chk.setSelected(selection[i]);
        }
        model.reload();
    }

    /**
     * Removes the selected row unless it is the only one and gives its height to a neighbour so
     * the table keeps its total height.
     */
    private void delRow() {
    	int row = labelTable.getSelectedRow();
    	if (row < 0) return;
        if (labelTable.getRowCount() > 1) {
        	int rh = labelTable.getRowHeight(row);
        	((TemplateTableModel)labelTable.getModel()).removeRow(row);
        	// With heights 20, 30 and 40, deleting row 1 adds 30 to row 0, giving 50 and 40;
        	// deleting row 0 moves index 0 onto the former row 1 and adds 20 to it.
        	if (row - 1 >= 0) row--;
        	labelTable.setRowHeight(row, labelTable.getRowHeight(row) + rh);
        } 
    }

    /**
     * Removes the selected column unless it is the only one.
     */
    private void delColumn() {
    	int col = labelTable.getSelectedColumn();
    	if (col < 0) return;
        if (labelTable.getColumnCount() > 1) {
        	// Row heights are kept across the column change, as when a column is inserted.
        	int[] rowHeights = getRowHeights(labelTable);
        	((TemplateTableModel)labelTable.getModel()).removeColumn(col);
        	setRowHeights(labelTable, rowHeights);
        } 
    }

    /**
     * Empties the selected cell and marks it non-editable in the model; nothing happens while no
     * row is selected.
     */
    private void clearValue() {
        int row = labelTable.getSelectedRow();
        int col = labelTable.getSelectedColumn();
        if (row >= 0) {
            labelTable.setValueAt("", row, col);
        	((TemplateTableModel)labelTable.getModel()).setCellEditable(false, row, col);
        }
    }

    /**
     * Splits the selected row in two without changing the table's total height. With a 40-pixel
     * row and an increment of 12 the parts are 12 and 28, the 12 staying at the selected index; a
     * 10-pixel row splits 7 and 3; a 5-pixel row is left alone because the remaining 2 would be
     * below the minimum.
     */
    private void insertRowAbove() {
    	int row = labelTable.getSelectedRow();
    	if (row < 0) return;
    	int rowHeight = labelTable.getRowHeight(row);
    	int newHeight = rowHeight - rowHeightInc;
    	if (newHeight < rowHeightMin) newHeight = rowHeightMin;
    	int onewHeight = rowHeight - newHeight;
    	if (onewHeight >= rowHeightMin) {
    		((TemplateTableModel)labelTable.getModel()).addRow(row);
	        labelTable.setRowHeight(row+1, newHeight);
	        labelTable.setRowHeight(row, onewHeight);
    	}
    }

    /**
     * Same split as insertRowAbove, but the new row goes below: a 40-pixel row becomes 28 at the
     * selected index and 12 beneath it.
     */
    private void insertRowBelow() {
        int row = labelTable.getSelectedRow();
    	if (row < 0) return;
    	int rowHeight = labelTable.getRowHeight(row);
    	int newHeight = rowHeight - rowHeightInc;
    	if (newHeight < rowHeightMin) newHeight = rowHeightMin;
    	int onewHeight = rowHeight - newHeight;
    	if (onewHeight >= rowHeightMin) {
	    	((TemplateTableModel)labelTable.getModel()).addRow(row+1);
	        labelTable.setRowHeight(row, newHeight);
	        labelTable.setRowHeight(row+1, onewHeight);
    	}
    }

    /**
     * Inserts a column at the selected index, pushing the selected one right, and then restores
     * the earlier row heights so the column change leaves each row as it was.
     */
    private void insertColumnLeft() {
    	int col = labelTable.getSelectedColumn();
    	if (col < 0) return;
    	int[] rowHeights = getRowHeights(labelTable);
        ((TemplateTableModel)labelTable.getModel()).addColumn(col);
        setRowHeights(labelTable, rowHeights);
    }

    /**
     * Inserts a column after the selected one, restoring the row heights in the same way as
     * insertColumnLeft.
     */
    private void insertColumnRight() {
        int col = labelTable.getSelectedColumn();
    	if (col < 0) return;
    	int[] rowHeights = getRowHeights(labelTable);
        ((TemplateTableModel)labelTable.getModel()).addColumn(col+1);
        setRowHeights(labelTable, rowHeights);
    }

    /**
     * Applies stored heights row by row up to the shorter of the table and the array; a null array
     * or an empty table is ignored.
     */
    private void setRowHeights(JTable table, int[] rowHeights) {
    	if (table == null || rowHeights ==null) return;
    	int rows = table.getRowCount();
    	if (rows == 0) return;
    	int l = rowHeights.length;
    	for (int i = 0; i < rows && i < l; i++) {
    		table.setRowHeight(i, rowHeights[i]);
    	}
    }

    /**
     * Returns null for no table or no rows, which getCurrentSpex stores as is and setRowHeights
     * later ignores.
     */
    private int[] getRowHeights(JTable table) {
    	if (table == null) return null;
    	int rows = table.getRowCount();
    	if (rows == 0) return null;
    	int[] heights = new int[rows];
    	for (int i = 0; i < rows; i++) {
    		heights[i] = table.getRowHeight(i);
    	}
    	return heights;
    }

    /**
     * Reads the current widths, while setColumnWidths writes preferred widths, which the table
     * then lays out.
     */
    private int[] getColumnWidths(JTable table) {
    	if (table == null) return null;
    	int columns = table.getColumnCount();
    	if (columns == 0) return null;
    	int[] widths = new int[columns];
    	for (int i = 0; i < columns; i++) {
    		widths[i] = table.getColumnModel().getColumn(i).getWidth();
    	}
    	return widths;
    }

    private void setColumnWidths(JTable table, int[] columnWidths) {
    	if (table == null || columnWidths ==null) return;
    	int columns = table.getColumnCount();
    	if (columns == 0) return;
    	int l = columnWidths.length;
    	for (int i = 0; i < columns && i < l; i++) {
    		table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
    	}
    }

    /**
     * Grows the selected row by taking pixels from the next row, or from the previous one for the
     * last row; a single-row table is left unchanged. With a 30-pixel row and a 20-pixel neighbour
     * and a minimum of 3, the neighbour drops to 17 and the row grows to 33. The H field then
     * shows the new height in label units.
     */
    private void increaseRowHeight() {
        int row = labelTable.getSelectedRow();
    	if (row < 0) return;
    	// take the height from the next row, or from the previous one for the last row
    	int orow = row + 1;
    	if (orow >= labelTable.getRowCount()) orow = row - 1; 
    	if (orow >= 0) {
        	int rowHeight = labelTable.getRowHeight(row);
        	int orowHeight = labelTable.getRowHeight(orow);
	    	int onewHeight = orowHeight - rowHeightMin;
	    	// A neighbour already near the minimum gives less: at 5 it drops to 3 and the row
	    	// grows by 2; at 3 it gives nothing.
	    	if (onewHeight < rowHeightMin) onewHeight = rowHeightMin;
	    	int newHeight = rowHeight + orowHeight - onewHeight;
	        labelTable.setRowHeight(row, newHeight);
	        labelTable.setRowHeight(orow, onewHeight);
	        cellSizeH.setText(String.valueOf((int)(newHeight / screenFactorHeight)));
    	}
    }

    /**
     * Shrinks the selected row by the minimum step and gives the pixels to the neighbour chosen as
     * in increaseRowHeight, so the total height stays the same. A 30-pixel row next to a 20-pixel
     * row becomes 27 and the neighbour 23; a row at 3 or less is set to 3.
     */
    private void decreaseRowHeight() {
        int row = labelTable.getSelectedRow();
    	if (row < 0) return;
    	int orow = row + 1;
    	if (orow >= labelTable.getRowCount()) orow = row - 1; 
    	if (orow >= 0) {
        	int rowHeight = labelTable.getRowHeight(row);
        	int orowHeight = labelTable.getRowHeight(orow);
	    	int newHeight = rowHeight - rowHeightMin;
	    	if (newHeight < rowHeightMin) newHeight = rowHeightMin;
	    	int onewHeight = orowHeight + rowHeight - newHeight;
	        labelTable.setRowHeight(row, newHeight);
	        labelTable.setRowHeight(orow, onewHeight);
	        cellSizeH.setText(String.valueOf((int)(newHeight / screenFactorHeight)));
    	}
    }

    /**
     * Fills unit, width and height from the size bundle for the selected group and size indexes. A
     * numeric unit selects the unit combo by index, any other text selects it by item.
     */
    private void sizeChanged() {
    	int group = sizeGroups.getSelectedIndex();
        int size = sizes.getSelectedIndex();
        String unit = "";
    	try {
    		unit = factorySizes.getString("group." + group + ".size." + size + ".unit");         
    		int u = Integer.parseInt(unit);
            unitSize.setSelectedIndex(u);
    	} catch (Exception ex) {
            unitSize.setSelectedItem(unit);
    	}
    	try {
            int width = Integer.parseInt(factorySizes.getString("group." + group + ".size." + size + ".width"));
        	layWidth.setText(String.valueOf(width));
            layWidth.setEditable(false);
    	} catch (Exception ex) {
        	layWidth.setText("");
            layWidth.setEditable(true);
    	}
    	try {
            int height = Integer.parseInt(factorySizes.getString("group." + group + ".size." + size + ".height"));
        	layHeight.setText(String.valueOf(height));
            layHeight.setEditable(false);
    	} catch (Exception ex) {
        	layHeight.setText("");
            layHeight.setEditable(true);
    	}
        // The table is resized to the new dimensions; before the first table exists this returns
        // at once.
        updateLabelBounds();
    }

    /**
     * Rebuilds the sizes combo for the selected group, with the custom entry at index 0 so index N
     * matches "group.G.size.N" keys. Selecting the first predefined size, if any, fires
     * sizeChanged.
     */
    private void sizeGroupChanged() {
    	sizes.removeAllItems();
    	sizes.addItem(factorySizes.getString("custom.text"));
    	int group = sizeGroups.getSelectedIndex();
        // The loop ends at the first size number the bundle lacks.
        for (int i = 1;;i++) 
        	try {
        		sizes.addItem(factorySizes.getString("group." + group + ".size." + i + ".name"));
        }
        catch (Exception ex) {
        	break;
        }
        if (sizes.getItemCount() > 1) sizes.setSelectedIndex(1);
        else sizes.setSelectedIndex(0);
    }

    /**
     * Toggles edit mode. If new mode is already on, this button acts as its close button: a closed
     * session resets the label, a cancelled one undoes the toggle. Otherwise turning it on makes
     * the margins editable, relabels the new button as the close button and opens a session on the
     * loaded layout. Turning it off directly is refused by reselecting it.
     */
    private void editLayout() {
    	if (newLayout.isSelected()) {
    		if (closeSession()) editLayout.setText(resourceMap.getString("editLayout.text"));
    		else editLayout.setSelected(false);
    	}
    	else if (editLayout.isSelected()) {
    		newLayout.setText(resourceMap.getString("closeSession.text"));
    		layLeft.setEditable(true);
    		layRight.setEditable(true);
    		layTop.setEditable(true);
    		layBottom.setEditable(true);
	    	populateOrderFields();
	    	newSession();
    	}
    	else editLayout.setSelected(true);
    }

    /**
     * Toggles new mode, mirroring editLayout: with edit mode on this button closes that session.
     * Turning it on hides the applied marker, lets the group combo take a typed group, swaps the
     * layouts combo for the name field, makes the margins editable, starts an empty table from the
     * two address headers and opens a session. Turning it off directly is refused.
     */
    private void newLayout() {
        if (editLayout.isSelected()) {
        	if (closeSession()) newLayout.setText(resourceMap.getString("newLayout.text"));
        	else newLayout.setSelected(false);
        }
        else if (newLayout.isSelected()){
    		appliedLabel.setVisible(false);
    		editLayout.setText(resourceMap.getString("closeSession.text"));
    		layoutGroups.setEditable(true);
    		layouts.setVisible(false);
    		layoutName.setVisible(true);
    		layLeft.setEditable(true);
    		layRight.setEditable(true);
    		layTop.setEditable(true);
    		layBottom.setEditable(true);
        	updateLabelPanel((new TemplateTableModel(getFields())));
	    	newSession();
    	}
    	else newLayout.setSelected(true);
    }

	/**
	 * The applied icon marks the chosen layout; getCurrentSpex reads its presence back as the
	 * chosen flag.
	 */
	private void showAppliedStatus(boolean isApplied) {
		if (isApplied) {
			appliedLabel.setIcon(new ImageIcon(
					getClass().getResource(resourceMap.getString("appliedSpex.icon"))));
		}
		else {
			appliedLabel.setIcon(null);
		}
	}

    /**
     * Loads a stored spex into the controls and the table. The size combos are set first, and
     * their actions refill width and height from the bundle; the stored dimensions written right
     * after then override them. Row heights and column widths are applied after the table is
     * rebuilt, so they replace the even split made there.
     */
    private void updateLabelPanel(JComSpex spex) {
        if (spex == null) return;
        populateOrderFields();
    	sizeGroups.setSelectedItem(spex.getSizeGroup());
    	sizes.setSelectedItem(spex.getSizeName());
    	layWidth.setText(String.valueOf(spex.getPageWidth()));
    	layHeight.setText(String.valueOf(spex.getPageHeight()));
    	layLeft.setText(String.valueOf(spex.getMarginLeft()));
    	layTop.setText(String.valueOf(spex.getMarginTop()));
    	layRight.setText(String.valueOf(spex.getMarginRight()));
    	layBottom.setText(String.valueOf(spex.getMarginBottom()));
        setSenderSelection(spex.getSenderSelection());
        setRecipientSelection(spex.getRecipientSelection());
        TemplateTableModel tm = new TemplateTableModel();
        tm.setData(spex.getData());
        tm.setDataFonts(spex.getDatafonts());
        tm.setDataColors(spex.getDatacolors());
        tm.setEditing(spex.getEditing());
        tm.setColumnNames(spex.getColumnNames());
		updateLabelPanel(tm);
    	setRowHeights(labelTable, spex.getRowHeights());
    	setColumnWidths(labelTable, spex.getColumnWidths());
    	showAppliedStatus(spex.isTheChosenOne());
    }

    /**
     * Replaces the label table with a new one on the given model and rebuilds the design area. The
     * panel listens to the table's column model and both selection models to keep the cell-size
     * fields current, and to mouse clicks for the popup. The table sits in a scroll pane on an
     * absolutely positioned white panel whose bounds come from updateLabelBounds.
     */
    private void updateLabelPanel(TemplateTableModel tableModel) {
        populateOrderFields();
    	labelTable = new javax.swing.JTable(tableModel);
        tableModel.setTable(labelTable);
    	labelTable.setColumnSelectionAllowed(true);
    	labelTable.setRowSelectionAllowed(true);
    	labelTable.getColumnModel().addColumnModelListener(this);
    	labelTable.getSelectionModel().addListSelectionListener(this);
    	labelTable.getColumnModel().getSelectionModel().addListSelectionListener(this);
        labelTable.setDefaultRenderer(Object.class, new IconTableCellRenderer());
        labelTable.setDropMode(DropMode.ON);
        labelTable.setDragEnabled(true);
        // Drag from the fields tree and drop onto a single cell go through LabelTransferHandler.
        labelTable.setTransferHandler(new LabelTransferHandler());
        labelTable.addMouseListener(this);
    	innerView = new JScrollPane(labelTable);
        labelPanel = new javax.swing.JPanel();
        labelPanel.setLayout(null);
        labelPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        labelPanel.setBackground(Color.white);
        labelPanel.add(innerView);
        updateLabelBounds();

    	// The popup is built with this panel as an argument; the table-editing commands handled in
    	// actionPerformed have no other source in this class.
    	labelPopup = ConsoleUtils.buildPopup("labelManagerMenu", null, this);

    	// helper panel with the row height arrows and the cell size fields
        JButton decreaseRowHeight = new JButton();
        decreaseRowHeight.setActionCommand("decreaseRowHeight");
        decreaseRowHeight.addActionListener(this);
        decreaseRowHeight.setToolTipText(resourceMap.getString("decreaseRowHeight.tooltip"));
        decreaseRowHeight.setIcon(new ImageIcon(
				getClass().getResource(resourceMap.getString("decreaseRowHeight.icon"))));

        JButton increaseRowHeight = new JButton();
        increaseRowHeight.setActionCommand("increaseRowHeight");
        increaseRowHeight.addActionListener(this);
        increaseRowHeight.setToolTipText(resourceMap.getString("increaseRowHeight.tooltip"));
        increaseRowHeight.setIcon(new ImageIcon(
				getClass().getResource(resourceMap.getString("increaseRowHeight.icon"))));

		cellSizeH = new JTextField();
		cellSizeH.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		cellSizeH.setEditable(false);
		cellSizeH.setPreferredSize(new Dimension(36, 27));
		cellSizeH.setName("cellSizeH"); // NOI18N
		cellSizeH.addFocusListener(this);
		final JLabel cellLabelH = new JLabel("H:");
		cellLabelH.setPreferredSize(new Dimension(15, 27));
		cellLabelH.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
  	   	final JPanel panelCellH = new JPanel();
  	   	panelCellH.add(cellLabelH);
  	   	panelCellH.add(cellSizeH);

		cellSizeW = new JTextField();
		cellSizeW.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		cellSizeW.setEditable(false);
		cellSizeW.setPreferredSize(new Dimension(36, 27));
		cellSizeW.setName("cellSizeW"); // NOI18N
		cellSizeW.addFocusListener(this);
		final JLabel cellLabelW = new JLabel("W:");
		cellLabelW.setPreferredSize(new Dimension(15, 27));
		cellLabelW.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
  	   	final JPanel panelCellW = new JPanel();
  	   	panelCellW.add(cellLabelW);
  	   	panelCellW.add(cellSizeW);

  	   	// Absolute layout: decrease arrow at the top, increase arrow below it, the W field 5
  	   	// pixels lower, then the H field. The preferred size is the arrow width plus 6 by 150
  	   	// pixels.
  	   	final JPanel arrowPanel = new JPanel();
  	   	arrowPanel.setLayout(null);
  	   	arrowPanel.add(decreaseRowHeight);
  	   	arrowPanel.add(increaseRowHeight);
  	   	arrowPanel.add(panelCellW);
  	   	arrowPanel.add(panelCellH);
        Dimension size = decreaseRowHeight.getPreferredSize();
        arrowPanel.setPreferredSize(new Dimension(size.width + 6, 150));
        Insets insets = arrowPanel.getInsets();
        decreaseRowHeight.setBounds(insets.left + 4, insets.top, size.width, size.height);
        int offset = 0;
        size = increaseRowHeight.getPreferredSize();
        offset += size.height;
        increaseRowHeight.setBounds(insets.left + 4, insets.top + offset, size.width, size.height);
        size = panelCellW.getPreferredSize();
        offset += size.height + 5;
        panelCellW.setBounds(insets.left, insets.top + offset, size.width, size.height);
        size = panelCellH.getPreferredSize();
        offset += size.height;
        panelCellH.setBounds(insets.left, insets.top + offset, size.width, size.height);

        // Previous contents are removed so repeated calls do not stack old tables in the design
        // area.
        designPanel.removeAll();
        designPanel.add(arrowPanel);
        designPanel.add(labelPanel, BorderLayout.CENTER);
        designPanel.repaint();
    }

    /**
     * Sizes the table and its frame from the typed label size and margins. The printable area is
     * size minus margins: width 100 with margins 5 and 5 gives 90, and with a factor of 3 the
     * table is 270 pixels wide. Nothing changes until both printable dimensions are positive.
     */
    private void updateLabelBounds() {
    	if (labelTable == null) return;
        int w=0, h=0, l=0, r=0, t=0, b=0;
        try {w = Integer.parseInt(layWidth.getText());} catch (Exception ex) {};
        try {h = Integer.parseInt(layHeight.getText());} catch (Exception ex) {};
        try {l = Integer.parseInt(layLeft.getText());} catch (Exception ex) {};
        try {t = Integer.parseInt(layTop.getText());} catch (Exception ex) {};
        try {r = Integer.parseInt(layRight.getText());} catch (Exception ex) {};
        try {b = Integer.parseInt(layBottom.getText());} catch (Exception ex) {};
        int wi = w - l - r;
        int hi = h - t - b;
        if (wi > 0 && hi > 0) {
        	Dimension dim = labelTable.getPreferredSize();
            int dimH = dim.height;
        	labelTable.setPreferredSize(new Dimension((int)(wi * screenFactorWidth), (int)(hi * screenFactorHeight)));
            // A table with no height yet spreads the height evenly: 40 units at factor 3 over 4
            // rows gives 30 pixels each.
            if (dimH == 0) labelTable.setRowHeight((int)(hi * screenFactorHeight / labelTable.getRowCount()));
            else {
            	// the last row takes up the height difference
            	int diff = (int)(hi * screenFactorHeight) - dimH;
            	int row = labelTable.getRowCount() - 1;
            	int rowH = labelTable.getRowHeight(row);
            	try {labelTable.setRowHeight(row, rowH + diff);} catch (Exception ex) {};
            }
        	// The visible area is clipped to the display maximum: a 300-unit label with margins of
        	// 5 shows 235 units of table in a 245-unit frame. Heights get 10 extra units of room.
        	int piw = w > DISPLAY_WIDTH_MAX ? DISPLAY_WIDTH_MAX - l - r : wi;
			int pih = h > DISPLAY_HEIGHT_MAX ? DISPLAY_HEIGHT_MAX - t - b : hi;
			innerView.setPreferredSize(new Dimension((int)(piw * screenFactorWidth), (int)((pih + 10) * screenFactorHeight)));
        	int pw = w > DISPLAY_WIDTH_MAX ? DISPLAY_WIDTH_MAX : w;
			int ph = h > DISPLAY_HEIGHT_MAX ? DISPLAY_HEIGHT_MAX : h;
			labelPanel.setPreferredSize(new Dimension((int)(pw * screenFactorWidth), (int)((ph + 10) * screenFactorHeight)));
	        Insets insets = labelPanel.getInsets();
	        Dimension size = innerView.getPreferredSize();

	        // Margins become the scroll pane's offset inside the white panel, scaled to pixels and
	        // shifted by the panel's border insets.
	        innerView.setBounds((int)(screenFactorWidth * l) + insets.left, (int)(screenFactorHeight * t) + insets.top, 
	        		size.width, size.height);
            if (w > DISPLAY_WIDTH_RESIZE || h > DISPLAY_HEIGHT_RESIZE) {
            	JFrame parent = ConsoleUtils.getMainFrame();
            	// OR-ing MAXIMIZED_BOTH maximizes the main window and keeps any other state bits
            	// already set.
            	parent.setExtendedState(parent.getExtendedState() | Frame.MAXIMIZED_BOTH);
            }
        	labelPanel.revalidate();
        }
	}

	/**
	 * Returns the user objects of the root's children, the sender and sendee header strings, as
	 * the initial content of a new layout's table model.
	 */
	private Object[] getFields() {
		List<Object> fields = new ArrayList<Object>();
		DefaultTreeModel tree = (DefaultTreeModel)fieldsTree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)(tree.getRoot());
		int count = root.getChildCount();
		for (int i = 0; i<count; i++) {
			fields.add(((DefaultMutableTreeNode)root.getChildAt(i)).getUserObject());
		}
	    return fields.toArray();
	}

	/**
	 * Focus on the tree or on any field that registers this listener tries to load the order's
	 * address lines.
	 */
	@Override
	public void focusGained(FocusEvent e) {
        populateOrderFields();
	}

	/**
	 * Leaving a size or margin field re-sizes the table and marks the session changed, but only in
	 * new or edit mode. The test is on component names beginning with "lay", which covers the six
	 * size and margin fields but not the cell-size fields or the tree.
	 */
	@Override
	public void focusLost(FocusEvent e) {
		final String name = e.getComponent().getName();
		if (name.startsWith("lay")) {
			if (newLayout.isSelected() || editLayout.isSelected()) {
		        updateLabelBounds();
	        	if (session != null) session.setChanged();
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// The right button shows the table popup in new or edit mode only.
		if (e.getButton() == MouseEvent.BUTTON3) {
			if (newLayout.isSelected() || editLayout.isSelected()) {
				labelPopup.show(labelTable, e.getX(), e.getY());
			}
    	}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		return;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		return;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		return;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		return;
	}
	
    /**
     * Lists the layouts of the given group and loads the selected one. The editingLayouts guard
     * blocks it during combo rebuilds and open sessions, and is set again while the layouts combo
     * is refilled so its item events do not load each layout as it is added.
     */
    private void updateLayouts(Object item) {
        if (item == null || editingLayouts) return;
        editingLayouts = true;
        layouts.removeAllItems();
    	for (String layoutname: spexManager.getLayouts(item.toString())) { 
    		layouts.addItem(layoutname);
    	}
        editingLayouts = false;
        updateSpex();
    }

    /**
     * Loads the spex for the selected group and layout; does nothing while editingLayouts is set
     * or while either combo is empty.
     */
    private void updateSpex() { 
    	if (editingLayouts) return;
        Object group = layoutGroups.getSelectedItem();
    	Object layout = layouts.getSelectedItem();
    	if (group == null || layout == null) return;
    	JComSpex spex = spexManager.getSpex(group.toString(), layout.toString());
    	updateLabelPanel(spex);
    }

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource().equals(layoutGroups)) {
			if (e.getStateChange() == ItemEvent.SELECTED) updateLayouts(e.getItem());
		}
		else if (e.getSource().equals(layouts)) {
			updateSpex();
		}
	}

    /**
     * Shows the selected cell's size in label units by dividing the pixels by the factors and
     * truncating: a 95-pixel column at factor 3 shows 31. No selection clears both fields.
     */
    private void updateCellSize() {
        int row = labelTable.getSelectedRow();
        int col = labelTable.getSelectedColumn();
    	if (row < 0 || col < 0) {
            cellSizeW.setText("");
            cellSizeH.setText("");
    	}
        else {
            cellSizeW.setText(String.valueOf(
            		(int)(labelTable.getColumnModel().getColumn(col).getWidth() / screenFactorWidth)));
            cellSizeH.setText(String.valueOf(
            		(int)(labelTable.getRowHeight(row) / screenFactorHeight)));
        }
    }
    
	@Override
	public void valueChanged(ListSelectionEvent e) {
		updateCellSize();
	}

	@Override
	public void columnAdded(TableColumnModelEvent e) {
	}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
		updateCellSize();
	}

	@Override
	public void columnMoved(TableColumnModelEvent e) {
		updateCellSize();
	}

	@Override
	public void columnRemoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
	}
}
