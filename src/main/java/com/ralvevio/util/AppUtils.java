/*
 * Static holder for shared UI state: the order manager, order tree, item table, invoice table and
 * status bar. Each is created on the first getter call and then reused. It also offers helpers for
 * date formatting, status colours and status images. Date patterns are read from Config once, when
 * the class loads. Order colours come from getOrderStatus, which folds each line's packed,
 * collected and status values into 1, -1 or 0. Status images come from a map filled once from
 * numbered config keys and two label-bundle entries.
 */
package com.ralvevio.util;

import com.ralvevio.action.Item;
import com.ralvevio.action.Order;
import com.ralvevio.action.OrderManager;
import com.ralvevio.console.InvoiceTableModel;
import com.ralvevio.console.NodeColorResolver;
import com.ralvevio.console.StatusBar;

import java.awt.Color;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AppUtils implements NodeColorResolver {

	/**
	 * The listener overloads below attach their listener to these same shared instances.
	 */
	private static OrderManager orderManager = null;
	private static DefaultTreeModel orderTree = null;
	private static DefaultTableModel itemTable = null;
	private static InvoiceTableModel invoiceTable = null;
	private static StatusBar statusBar = null;
	private static SimpleDateFormat[] supportedDateFormats = null;

	/**
	 * Read from Config once at class load; only displayDateFormat can be changed later, through
	 * setDisplayDateFormat.
	 */
	private static String sourceDateFormat = Config.getInstance().getProperty(
			"SourceFormat.date", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private static String displayDateFormat = Config.getInstance().getProperty(
			"DisplayFormat.date", "dd/MM/yyyy");
	private static String displayTimeFormat = Config.getInstance().getProperty(
			"DisplayFormat.time", "HH:mm");

	private static String nowFormat = Config.getInstance().getProperty(
			"now.timepattern", "yyyy-MM-dd_HH.mm");

	/**
	 * Maps status text to an image resource path; built once by getStatusImageMap.
	 */
	private static Map statusImageMap = null;

	static public ResourceBundle getScreenLabels() {
		return CommonUtils.getScreenLabels("com.ralvevio.resources.labels");
	}

	static public OrderManager getOrderManager() {
		if (orderManager == null) {
			orderManager = new OrderManager();
		}
		return orderManager;
	}

	static public DefaultTreeModel getOrderTree() {
		if (orderTree == null) {
			TreeNode root = new DefaultMutableTreeNode(getScreenLabels()
					.getString("rootOrders.text"));
			orderTree = new DefaultTreeModel(root);
		}
		return orderTree;
	}

	static public DefaultTreeModel getOrderTree(TreeModelListener listener) {
		// A listener is added on every call, so passing the same listener twice registers it
		// twice.
		getOrderTree().addTreeModelListener(listener);
		return orderTree;
	}

	static public DefaultTableModel getItemTable() {
		if (itemTable == null) {
			itemTable = getItemTableStructure();
		}
		return itemTable;
	}

	static public DefaultTableModel getItemTable(TableModelListener listener) {
		getItemTable().addTableModelListener(listener);
		return itemTable;
	}

	static public DefaultTableModel getItemTableStructure() {
		ResourceBundle labels = getScreenLabels();

		// Starts with one empty row of seven cells, and columns 4 to 6 have blank headers;
		// ItemChecklist reads column 5 as the order number and column 0 as the line number.
		DefaultTableModel table = new DefaultTableModel(new Object[][] {
				new Object[7] }, new String[] {
				labels.getString("ItemTable.Item.title"),
				labels.getString("ItemTable.Detail.title"),
				labels.getString("ItemTable.Qty.title"),
				labels.getString("ItemTable.Status.title"), "", "", "" }) {

			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				// No cell of the item table can be edited through the table.
				return false;
			}
		};

		return table;
	}

	static public InvoiceTableModel getInvoiceTable() {
		if (invoiceTable == null) {
			invoiceTable = getInvoiceTableModel();
		}
		return invoiceTable;
	}

	static public InvoiceTableModel getInvoiceTable(TableModelListener listener) {
		getInvoiceTable().addTableModelListener(listener);
		return invoiceTable;
	}

	static public DefaultTableModel getInvoiceTableStructure() {
		ResourceBundle labels = getScreenLabels();

		// Starts with one row whose column 1 is Boolean.FALSE; column 1 is the only editable
		// column.
		DefaultTableModel table = new DefaultTableModel(new Object[][] {
				new Object[] { null, Boolean.FALSE, null, null, null } },
				new String[] {
				labels.getString("InvoiceTable.Invoice.title"), "",
				labels.getString("InvoiceTable.Buyer.title"),
				labels.getString("InvoiceTable.Status.title"), "" }) {

			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				boolean editable = false;
				if (columnIndex == 1) {
					editable = true;
				}
				return editable;
			}
		};

		return table;
	}

	static public InvoiceTableModel getInvoiceTableModel() {
		return new InvoiceTableModel();
	}

	static public String getStatusColor(Item item) {
		String color = null;

		// Collected takes precedence: dark green. An uncollected item with a non-empty status gets
		// red, otherwise null; colours are returned as the decimal string of the ARGB int.
		if (item.isCollected()) {
			color = String.valueOf(Color.GREEN.darker().darker().getRGB());
		} else if (item.getStatus() != null && item.getStatus().length() > 0) {
			color = String.valueOf(Color.RED.getRGB());
		}

		return color;
	}

	static public void setStatusColor(Item item, JTable itemsTable, int col) {
		String imageHtml = item.getStatus();
		String uri = getStatusImage(item);

		// When an image exists for the status, the cell shows a 76x38 HTML img instead of the
		// plain status text.
		if (uri != null) {
			imageHtml = "<html><img width='76' height='38' src='" + uri
					+ "'/></html>";
		}

		// Both writes go to the currently selected row, so that row must be the one showing item;
		// column 3 gets the status and col gets the colour string.
		itemsTable.getModel().setValueAt(imageHtml,
				itemsTable.getSelectedRow(), 3);
		itemsTable.getModel().setValueAt(getStatusColor(item), itemsTable.getSelectedRow(), col);
		itemsTable.repaint();
	}

	@Override
	public Color getNodeColor(Object node) {
		Color color = null;
		Order order = null;

		if (node instanceof Order) {
			order = (Order) node;
			color = getOrderColor(order);
		}

		return color;
	}

	static public Color getOrderColor(Order order) {
		Color color = null;

		// For example, all lines packed gives 1 and dark green; some unpacked, uncollected line
		// with status text gives -1 and red; otherwise 0 and a null colour.
		int status = getOrderStatus(order);

		if (status > 0) {
			color = Color.green.darker().darker();
		} else if (status < 0) {
			color = Color.red;
		}

		return color;
	}

	static public int getOrderStatus(Order order) {
		int status = 0;

		boolean packed = true;
		boolean problems = false;

		Item line;
		List<Item> lines = order.getOrderLines();
		for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
			line = (Item) iterator.next();

			// Packed stays true only while every line is packed, so an order with no lines counts
			// as packed and returns 1.
			packed = packed && line.isPacked();
			// A problem line is one that is neither packed nor collected and carries non-empty
			// status text.
			problems = problems
					|| (!line.isPacked() && !line.isCollected()
							&& line.getStatus() != null && line.getStatus()
							.length() > 0);
		}

		if (packed) {
			status = 1;
		} else if (problems) {
			status = -1;
		}

		return status;
	}

	public static String getSourceDateString(Date dt, String format) {
		String formatted = "";

		SimpleDateFormat sdf = new SimpleDateFormat(format);

		formatted = sdf.format(dt);

		return formatted;
	}

	public static String getSourceDateString(Date dt) {
		String formatted = "";

		SimpleDateFormat sdf = new SimpleDateFormat(AppUtils.sourceDateFormat);

		formatted = sdf.format(dt);

		return formatted;
	}

	public static void setDisplayDateFormat(String format) {
		AppUtils.displayDateFormat = format;
	}

	public static String getDisplayDateString(String timestamp) {
		// Null or empty input is returned as given; a timestamp that does not parse with the
		// source pattern is also returned unchanged, since the ParseException is swallowed.
		if ((timestamp == null) || (timestamp.isEmpty())) {
			return timestamp;
		}

		String formatted = timestamp;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat();
			// A single formatter is reused by switching its pattern from the source pattern to the
			// display pattern.
			sdf.applyPattern(AppUtils.sourceDateFormat);
			Date dt = sdf.parse(timestamp);

			sdf.applyPattern(AppUtils.displayDateFormat);
			formatted = sdf.format(dt);

		} catch (ParseException e) {
		}

		return formatted;
	}

	public static String getDisplayDateString(Date time) {
		SimpleDateFormat sdf = new SimpleDateFormat(
				AppUtils.displayDateFormat);
		return sdf.format(time);
	}

	public static String getNowString() {
		SimpleDateFormat sdf = new SimpleDateFormat(AppUtils.nowFormat);
		String now = sdf.format(new Date());
		return now;
	}

	public static String getDisplayTimeString(Date time) {
		// A null time yields null rather than an empty string.
		if (time == null) {
			return null;
		}
		String formatted = "";

		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern(AppUtils.displayTimeFormat);
		formatted = sdf.format(time);

		return formatted;
	}

	public static Map getStatusImageMap() {
		if (statusImageMap == null) {
			statusImageMap = new HashMap();
			Config config = Config.getInstance();

			int i = 1;
			String status = null;
			String img = null;

			// numbering of the status keys carries on across the key groups
			String[] keys = { "noItemMenu", "packedItemMenu" };
			// Since i is not reset between groups, if noItemMenu.1 to noItemMenu.3 exist, the
			// packedItemMenu group is read starting at packedItemMenu.4.
			for (String key : keys) {
				// Each group stops at its first missing number.
				while ((status = config.getProperty(key + "." + i)) != null) {
					img = config.getProperty(key + "." + i + ".img");
					statusImageMap.put(status, img);
					i++;
				}
			}

			// The label-bundle entries are put after the config entries, so they replace any
			// config status with the same text.
			status = getScreenLabels().getString("itemStatusCollected.text");
			img = getScreenLabels().getString("itemStatusCollected.image");
			statusImageMap.put(status, img);

			status = getScreenLabels().getString("orderStatusPacked.text");
			img = getScreenLabels().getString("orderStatusPacked.image");
			statusImageMap.put(status, img);
		}

		return statusImageMap;
	}

	public static String getStatusImage(Item line) {
		String uristr = null;

		if (line == null) {
			return uristr;
		}

		Map statusImageMap = getStatusImageMap();

		String imgfile = (String) statusImageMap.get(line.getStatus());

		if (imgfile != null && imgfile.length() > 0) {
			try {
				// Class.getResource on HashMap resolves a path starting with "/" from the
				// classpath root; a relative path would be resolved against the java.util package.
				URL url = statusImageMap.getClass().getResource(imgfile);

				if (url != null) {
					// The result is a URI string usable as an HTML img src; a URISyntaxException
					// leaves it null.
					uristr = url.toURI().toString();
				}
			} catch (URISyntaxException e) {
			}
		}
		return uristr;
	}

	public static String getImage4Key(String key) {
		String uristr = null;

		if (key == null) {
			return uristr;
		}

		// For example, the key "packed" maps to /com/ralvevio/resources/packed.gif.
		String imgfile = "/com/ralvevio/resources/" + key + ".gif";
		try {
			URL url = getStatusImageMap().getClass().getResource(imgfile);

			if (url != null) {
				uristr = url.toURI().toString();
			}
		} catch (URISyntaxException e) {
		}

		return uristr;
	}

	public static void expand(JTree tree) {
		// Starts from whatever path is shown in row 0.
		expand(tree, tree.getPathForRow(0));
	}

	/**
	 * Depth-first recursion: children are expanded before their parent, so every node with
	 * descendants ends up expanded, at one stack frame per tree level.
	 */
	public static void expand(JTree tree, TreePath parent) {
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() > 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expand(tree, path);
			}
		}
		tree.expandPath(parent);
	}

	static public StatusBar getStatusBar() {
		if (statusBar == null) {
			statusBar = new StatusBar();
		}
		return statusBar;
	}

	/**
	 * temporary store for exchange of data
	 * 
	 * @return the tmp directory below the configured store directory
	 */
	public static String getTmpDir() {
		// With the default setting and '/' as the separator, this gives resources/userdata/tmp.
		String tmpDir = Config.getInstance().getProperty("store.dir",
				"resources/userdata")
				+ System.getProperty("file.separator") + "tmp";
		return tmpDir;
	}

	public static SimpleDateFormat[] getSupportedDateFormats() {
		// Built once and cached, and callers share the same array and formatters. The
		// locale-dependent entries take the default locale at creation, in the order short,
		// month-first, day-first, medium, dd-MMM-yyyy, long and full.
		if (supportedDateFormats == null) {
			SimpleDateFormat[] formats = new SimpleDateFormat[7];
			formats[0] = (SimpleDateFormat) DateFormat
					.getDateInstance(DateFormat.SHORT);
			formats[1] = new SimpleDateFormat("MM/dd/yyyy");
			formats[2] = new SimpleDateFormat("dd/MM/yyyy");
			formats[3] = (SimpleDateFormat) DateFormat
					.getDateInstance(DateFormat.MEDIUM);
			formats[4] = new SimpleDateFormat("dd-MMM-yyyy");
			formats[5] = (SimpleDateFormat) DateFormat
					.getDateInstance(DateFormat.LONG);
			formats[6] = (SimpleDateFormat) DateFormat
					.getDateInstance(DateFormat.FULL);

			supportedDateFormats = formats;
		}
		return supportedDateFormats;
	}

}
