/*
 * Drives the main OrdersFrame through its own buttons, menus, trees, tables and dialogs. It checks
 * both what the screen shows and what OrderDAO reads back from the store. openWindow starts a
 * StandInServer, stores a token and remembered log-in details, and opens the frame once for the
 * class while a background thread submits the log-in dialog. fillStoreAndReload then points
 * "store.dir" at a new folder for each test, inserts six orders and reloads. Swing access goes
 * through edt, find searches the component tree, and answer and answerDialogs reply to modal
 * dialogs from daemon threads because the calling code waits while they are open.
 */
package com.ralvevio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvevio.StandInServer;
import com.ralvevio.action.AccountManager;
import com.ralvevio.action.Item;
import com.ralvevio.action.Order;
import com.ralvevio.action.UserToken;
import com.ralvevio.action.eBayUserManager;
import com.ralvevio.connect.FetchToken;
import com.ralvevio.console.actions.ConnectorPlugIn;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.console.actions.PlugIn;
import com.ralvevio.console.actions.PlugInManager;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.dao.OrderDAO;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.CommonUtils;
import com.ralvevio.util.Config;
import com.ralvevio.util.eBayUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The working tabs of the main window, driven through its own buttons and menus. The window is
 * opened once, as a user with a stored token and a remembered login would see it; each test then
 * points the store at freshly filled orders and reloads.
 */
public class OrdersFrameTest {

	/**
	 * Holds the store the window opens on, with order 101 only.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * A new folder for each test, made the store by fillStoreAndReload.
	 */
	@Rule
	public TemporaryFolder store = new TemporaryFolder();

	private static StandInServer standIn;
	private static OrdersFrame frame;
	/**
	 * Item table rows right after opening; order 101's two lines make it 2.
	 */
	private static int rowsAtStart;
	private static ResourceBundle labels = AppUtils.getScreenLabels();
	private OrderDAO dao = new OrderDAO();

	@BeforeClass
	public static void openWindow() throws Exception {
		standIn = new StandInServer();
		System.setProperty("store.dir", home.getRoot().getPath());
		// The window loads orders as it opens only while this is set; it is cleared once
		// rowsAtStart is read, so later loads come from the tests' reload clicks.
		System.setProperty("LoadOrdersOnStartup", "true");
		// Paid, not notified and unpacked, with two lines, so both lines show on the collect view.
		new OrderDAO().insert(order("101", true, false, "", 2));
		// The token the setup wizard would have fetched and stored.
		AccountManager.getInstance().verifyAccount(StandInServer.USER.toCharArray(), StandInServer.PASSWORD.toCharArray());
		// FetchToken runs directly with the verified context, and its token and expiry are stored
		// through eBayUserManager.
		FetchToken fetch = new FetchToken();
		fetch.setSessionID(AccountManager.getInstance().getValidContext());
		fetch.execute();
		UserToken token = new UserToken();
		token.setToken(fetch.getUserToken());
		token.setExpiry(fetch.getTokenExpiry());
		eBayUserManager.getInstance().setUserToken(token);
		CommonUtils.storeSystemParam("lu", StandInServer.USER);
		CommonUtils.storeSystemParam("lp", StandInServer.PASSWORD);
		CommonUtils.storeSystemParam("lc", "true");
		// The log-in dialog comes up filled from the remembered details; the user only submits.
		final String submit = eBayUtils.getScreenLabels().getString("ResetToken.submit.text");
		// frame stays null until the OrdersFrame constructor returns, so the thread keeps looking
		// for the log-in dialog while the window is being built, for at most 60 seconds.
		Thread user = new Thread(() -> {
			long end = System.currentTimeMillis() + 60000;
			while (frame == null && System.currentTimeMillis() < end) {
				for (Window w : Window.getWindows()) {
					// Only a showing JDialog with a button labelled with the submit text is
					// clicked. The click is queued on the event thread, and a dialog still showing
					// after 500 ms is clicked again.
					AbstractButton b = w instanceof JDialog && w.isShowing() ? find(w, AbstractButton.class, x -> submit.equals(x.getText())) : null;
					if (b != null) SwingUtilities.invokeLater(b::doClick);
				}
				try { Thread.sleep(500); } catch (InterruptedException e) { return; }
			}
		});
		// As a daemon the thread cannot keep the JVM running if the window never opens.
		user.setDaemon(true);
		user.start();
		SwingUtilities.invokeAndWait(() -> {
			frame = new OrdersFrame();
			frame.setVisible(true);
		});
		// The count is read on the event thread and before LoadOrdersOnStartup is cleared.
		rowsAtStart = edt(() -> AppUtils.getItemTable().getRowCount());
		System.clearProperty("LoadOrdersOnStartup");
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
		standIn.close();
	}

	static Order order(String number, boolean paid, boolean notified, String packType, int lines) {
		Order order = new Order();
		order.setPlatform("eBay");
		order.setOrderNumber(number);
		order.setPaid(paid);
		order.setShipmentNotified(notified);
		order.setDispatched(notified);
		order.setTimestamp(AppUtils.getSourceDateString(new Date()));
		order.setNotifiedTime(notified ? order.getTimestamp() : "");
		order.setShippingAddress("Ann Lee\n1 Mill Lane");
		order.setStatus(packType);
		order.setPackType(packType);
		for (int i = 1; i <= lines; i++) {
			Item item = new Item();
			item.setItemId("11" + i);
			item.setLineNumber(number + "-" + i);
			item.setQty("1");
			item.setDetail("Mug " + i);
			item.setAmount("2.50");
			item.setPacked(packType.length() > 0);
			item.setStatus(item.isPacked() ? labels.getString("itemStatusPacked.text") : "");
			order.addOrderLine(item);
		}
		return order;
	}

	/**
	 * 201 (two lines) and 202 are open, 205 and 206 packed; 203 is notified and 204 unpaid.
	 */
	@Before
	public void fillStoreAndReload() throws Exception {
		// From here the store holds only this test's orders; order 101 stays in the class folder.
		System.setProperty("store.dir", store.getRoot().getPath());
		dao.insert(order("201", true, false, "", 2));
		dao.insert(order("202", true, false, "", 1));
		dao.insert(order("203", true, true, "Large letter", 1));
		dao.insert(order("204", false, false, "", 1));
		dao.insert(order("205", true, false, "Small parcel", 1));
		dao.insert(order("206", true, false, "Parcel", 1));
		// The collect view is shown before the reload, so each test starts there with the new
		// orders loaded.
		click("collectItems");
		click("reload");
	}

	@Test
	public void reloadFillsTheTabsWithThePaidUnnotifiedOrders() throws Exception {
		assertEquals(2, rowsAtStart);
		// Every connector plug-in is given 3 new records, and the reload is expected to bring the
		// total back to 0.
		for (PlugIn plugin : PlugInManager.getInstance().getPlugIns())
			if (plugin instanceof ConnectorPlugIn) ((ConnectorPlugIn) plugin).setNewRecCount(3);
		click("reload");
		assertEquals(0, PlugInManager.getInstance().getNewRecCount());
		// Only lines of paid, unnotified, unpacked orders are listed: 201's two and 202's one.
		// Notified 203, unpaid 204 and packed 205 and 206 are left out.
		assertEquals(Arrays.asList("201-1", "201-2", "202-1"), column(AppUtils.getItemTable(), 0));
		click("packOrders");
		JTree tree = find(frame, JTree.class, t -> t.getModel() == AppUtils.getOrderTree());
		// The loop starts at row 1, so row 0 is not counted.
		assertEquals(Arrays.asList("201", "202", "206", "205"), edt(() -> {
			List<String> numbers = new ArrayList<String>();
			for (int i = 1; i < tree.getRowCount(); i++) numbers.add(treeOrder(tree, i).getOrderNumber());
			return numbers;
		}));
		click("shipOrders");
		// Only the packed orders reach the invoice table.
		assertEquals(Arrays.asList("206", "205"), column(AppUtils.getInvoiceTable(), 0));
	}

	@Test
	public void collectingMarksTheLinesAndKeepsThemInTheStore() throws Exception {
		JTable table = showing(JTable.class);
		// Marks selected row 0 (201-1, item 111) and moves the selection to row 1.
		click("itemCollected");
		assertEquals("Collected", edt(() -> table.getValueAt(0, 3)));
		assertTrue(dao.fetchItem("eBay201", "111").isCollected());
		assertEquals(1, (int) edt(table::getSelectedRow));
		click("nextRowItem");
		assertEquals(2, (int) edt(table::getSelectedRow));
		click("itemProblem");
		// The problem popup's entry is the one whose text is the setting noItemMenu.2, and it
		// marks row 2 (202-1) Damaged.
		choose(Config.getInstance().getProperty("noItemMenu.2"));
		assertEquals("Damaged", edt(() -> table.getValueAt(2, 3)));
		assertEquals("Damaged", dao.fetchItem("eBay202", "111").getStatus());
		// Collected rows are drawn in green darkened twice, rows without a status in black, and
		// problem rows in red.
		assertEquals(Arrays.asList(Color.GREEN.darker().darker(), Color.BLACK, Color.RED), edt(() -> Arrays.asList(
				colour(table, 0), colour(table, 1), colour(table, 2))));

		// With the "all" box every row still without a status is collected, and with
		// TreatItemAsPackedWhenPicked it counts as packed.
		System.setProperty("TreatItemAsPackedWhenPicked", "true");
		// Config.getProperty lets a system property override the file, so this setting takes
		// effect without being saved.
		try {
			edt(() -> { find(frame, JCheckBox.class, c -> labels.getString("collectAll.text").equals(c.getText())).setSelected(true); return null; });
			click("itemCollected");
		} finally {
			// The property is cleared and the box unticked in finally, so later tests start with
			// neither.
			System.clearProperty("TreatItemAsPackedWhenPicked");
			edt(() -> { find(frame, JCheckBox.class, c -> labels.getString("collectAll.text").equals(c.getText())).setSelected(false); return null; });
		}
		Item second = dao.fetchItem("eBay201", "112");
		assertTrue(second.isCollected() && second.isPacked());
		// The "all" box collects only rows still without a status, so the damaged line keeps its
		// status and stays uncollected.
		assertEquals("Damaged", dao.fetchItem("eBay202", "111").getStatus());
		assertFalse(dao.fetchItem("eBay202", "111").isCollected());

		select(table, 0);
		// Returning the first row clears both its status and its collected flag.
		click("itemReturned");
		assertEquals("", edt(() -> table.getValueAt(0, 3)));
		assertFalse(dao.fetchItem("eBay201", "111").isCollected());
		assertEquals(Color.BLACK, edt(() -> colour(table, 0)));
	}

	/** The text colour the Collect items table draws a row in. */
	private static Color colour(JTable table, int row) {
		// The renderer is asked for an unselected, unfocused cell, so the colour is the row's own
		// rather than the selection colour.
		return table.getCellRenderer(row, 0).getTableCellRendererComponent(table, table.getValueAt(row, 0), false, false, row, 0).getForeground();
	}

	@Test
	public void packingMovesThroughLinesAndOrdersAndKeepsTheirState() throws Exception {
		click("packOrders");
		JTree tree = find(frame, JTree.class, t -> t.getModel() == AppUtils.getOrderTree());
		JTable lines = showing(JTable.class);
		// Line numbers are read before anything changes, so the unpack step below can find the
		// first line by value.
		String first = (String) edt(() -> lines.getValueAt(0, 0));
		String second = (String) edt(() -> lines.getValueAt(1, 0));
		// Packing the first line moves the selection to row 1.
		click("packed");
		assertTrue(line("eBay201", first).isPacked());
		assertEquals(1, (int) edt(lines::getSelectedRow));
		click("later");
		// laterItemMenu.2 is expected to give the line the status Pack later.
		choose(Config.getInstance().getProperty("laterItemMenu.2"));
		assertEquals("Pack later", line("eBay201", second).getStatus());
		// The last line of an unpacked order moves on to the next order.
		assertEquals("202", edt(() -> treeOrder(tree, tree.getMinSelectionRow()).getOrderNumber()));

		click("packed");
		// 202 has one line, so packing it with packedItemMenu.3 packs the order. That sets both
		// its pack type and status to Parcel and makes the invoice button visible.
		choose(Config.getInstance().getProperty("packedItemMenu.3"));
		Order packed = dao.fetchOrder("eBay202");
		assertEquals("Parcel", packed.getPackType());
		assertEquals("Parcel", packed.getStatus());
		assertTrue(find(frame, AbstractButton.class, b -> "invoice".equals(b.getActionCommand())).isVisible());
		click("invoice");
		// invoice moves the selection to tree row 3, and skip then moves it to row 4.
		assertEquals(3, (int) edt(tree::getMinSelectionRow));
		click("skip");
		assertEquals(4, (int) edt(tree::getMinSelectionRow));

		// Colour by state: 202 is packed, 201 has a line put off with a status.
		assertEquals(Color.green.darker().darker(), nodeColour(tree, 2));
		assertEquals(Color.red, nodeColour(tree, 1));

		edt(() -> { tree.setSelectionRow(1); return null; });
		// The first line is found by its number, so the row it is on does not matter.
		select(lines, column(lines.getModel(), 0).indexOf(first));
		click("unpack");
		// Unpacking clears the packed flag and the status together.
		assertFalse(line("eBay201", first).isPacked());
		assertEquals("", line("eBay201", first).getStatus());
		select(lines, 0);
		click("nextItem");
		assertEquals(1, (int) edt(lines::getSelectedRow));

		// A click on a node's check box takes the order out of the batch.
		Rectangle box = edt(() -> tree.getRowBounds(1));
		edt(() -> { tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				box.x + 4, box.y + box.height / 2, 1, false, MouseEvent.BUTTON1)); return null; });
		assertFalse(edt(() -> ((FieldsTreeToolkit.CheckBoxNode) ((DefaultMutableTreeNode) tree.getPathForRow(1).getLastPathComponent()).getUserObject()).isSelected()));
	}

	@Test
	public void notesAreKeptAndShownAgainAfterAReload() throws Exception {
		// The notes pane sits in the same panel as its save button.
		JTextPane itemNotes = notes("saveItemNotes");
		edt(() -> { itemNotes.setText("fragile"); return null; });
		click("saveItemNotes");
		click("reload");
		// The saved text is expected back after a reload.
		assertEquals("fragile", edt(itemNotes::getText));

		click("packOrders");
		JTextPane orderNotes = notes("saveOrderNotes");
		edt(() -> { orderNotes.setText("call first"); return null; });
		click("saveOrderNotes");
		click("reload");
		JTree tree = find(frame, JTree.class, t -> t.getModel() == AppUtils.getOrderTree());
		// The order's notes show only once its node is selected again.
		edt(() -> { tree.setSelectionRow(1); return null; });
		assertEquals("call first", edt(orderNotes::getText));

		click("shipOrders");
		JTextPane invoiceNotes = notes("saveInvoiceNotes");
		edt(() -> { invoiceNotes.setText("by the door"); return null; });
		click("saveInvoiceNotes");
		click("reload");
		assertEquals("by the door", edt(invoiceNotes::getText));
		// The invoice notes belong to the order in the first invoice row, 206.
		assertEquals("by the door", dao.fetchOrder("eBay206").getNotes());
	}

	@Test
	public void dispatchUndoCheckBoxesAndSearchOnThePackedOrders() throws Exception {
		click("shipOrders");
		JTable table = showing(JTable.class);
		click("dispatch");
		assertTrue(dao.fetchOrder("eBay206").isDispatched());
		// Row 0 of the invoice table is 206.
		assertEquals("Dispatched", edt(() -> table.getModel().getValueAt(0, 3)));
		click("undoDispatch");
		assertFalse(dao.fetchOrder("eBay206").isDispatched());
		// Undoing the dispatch puts the status back to the pack type.
		assertEquals("Parcel", dao.fetchOrder("eBay206").getStatus());

		// Row 1 is selected before its check cell is set, and editing the cell alone dispatches
		// 205.
		edt(() -> { table.setRowSelectionInterval(1, 1); table.setValueAt(Boolean.TRUE, 1, 1); return null; });
		assertTrue(dao.fetchOrder("eBay205").isDispatched());

		// Clicking column 1's header first dispatches every row, and a second click undoes them
		// all.
		clickHeader(table);
		assertTrue(dao.fetchOrder("eBay206").isDispatched() && dao.fetchOrder("eBay205").isDispatched());
		clickHeader(table);
		assertFalse(dao.fetchOrder("eBay206").isDispatched() || dao.fetchOrder("eBay205").isDispatched());

		JTextField search = find(button("searchInvoice").getParent(), JTextField.class, t -> true);
		edt(() -> { search.setText("205"); return null; });
		click("searchInvoice");
		assertEquals(1, (int) edt(table::getSelectedRow));
		edt(() -> { search.setText("999"); return null; });
		click("searchInvoice");
		// A search with no match clears the selection.
		assertEquals(-1, (int) edt(table::getSelectedRow));
	}

	@Test
	public void theNotifyTabSummarisesTodaysWorkFromTheStore() throws Exception {
		click("shipOrders");
		// Picks the tabbed pane whose Notify tab sits at index 1.
		JTabbedPane tabs = find(frame, JTabbedPane.class, t -> t.indexOfTab(labels.getString("NotifyTab.text")) == 1);
		edt(() -> { tabs.setSelectedIndex(1); return null; });
		String summary = summary();
		// The counts follow from the fill. 203 is shipped today as a Large letter, and 205 and 206
		// are packed but not dispatched. Five lines are pending, 201's two and 202, 205 and 206
		// with one each; three wait (201 and 202) and two are packed.
		for (String line : new String[] { "Shipped today: 1 Large letter: 1 Small parcel: 0 Parcel: 0",
				"Dispatched, not notified: 0", "Packed, not dispatched: 2 Large letter: 0 Small parcel: 1 Parcel: 1",
				"Items pending: 5", "Waiting: 3", "Packed: 2" })
			assertTrue(summary, summary.contains(line));

		edt(() -> { tabs.setSelectedIndex(0); return null; });
		// Dispatching the first invoice row (206, a Parcel) and refreshing moves it to dispatched,
		// not notified.
		click("dispatch");
		click("daySummary");
		summary = summary();
		assertTrue(summary, summary.contains("Dispatched, not notified: 1 Large letter: 0 Small parcel: 0 Parcel: 1"));
		assertTrue(summary, summary.contains("Packed, not dispatched: 1"));
	}

	@Test
	public void theOrdersPlugInFiltersAndPagesTheStore() throws Exception {
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// 24 more open orders; 301 to 305 are dated a month back.
		for (int i = 301; i <= 324; i++) {
			Order order = order(String.valueOf(i), true, false, "", 1);
			if (i <= 305) order.setTimestamp(AppUtils.getSourceDateString(lastMonth.getTime()));
			dao.insert(order);
		}
		click("showPlugin");
		OrdersPanel panel = find(frame, OrdersPanel.class, p -> true);
		// Each combo box is found by an item it holds.
		JComboBox page = combo(panel, "Page 1"), status = combo(panel, "Awaiting Postage"), period = combo(panel, "Today");
		JTable table = find(panel, JTable.class, t -> true);

		edt(() -> { period.setSelectedIndex(5); return null; });
		click("search");
		// 30 is every order in the store: the fill's six plus the 24 added. With 25 a page that
		// makes two pages.
		assertEquals("1 - 25 of 30", label(panel));
		assertEquals(2, (int) edt(page::getItemCount));
		// Each order takes two rows. The second holds its line, with null in column 0 and an empty
		// order number, then amount 2.50 and quantity 1.
		assertEquals(Arrays.asList("324", "", "323"), column(table.getModel(), 1).subList(0, 3));
		assertEquals(Arrays.asList(null, "", "2.50", "1"), Arrays.asList(edt(() -> table.getModel().getValueAt(1, 0)),
				edt(() -> table.getModel().getValueAt(1, 1)), edt(() -> table.getModel().getValueAt(1, 3)), edt(() -> table.getModel().getValueAt(1, 4))));
		edt(() -> { page.setSelectedIndex(1); return null; });
		// The second page shows the remaining five.
		assertEquals("26 - 30 of 30", label(panel));
		assertEquals("205", edt(() -> table.getModel().getValueAt(0, 1)));

		edt(() -> { status.setSelectedIndex(2); return null; });
		click("search");
		// Status index 2 leaves only notified 203.
		assertEquals("1 - 1 of 1", label(panel));
		assertEquals("203", edt(() -> table.getModel().getValueAt(0, 1)));
		edt(() -> { status.setSelectedIndex(1); period.setSelectedIndex(3); return null; });
		click("search");
		assertEquals("1 - 5 of 5", label(panel));
		edt(() -> { period.setSelectedIndex(0); return null; });
		click("search");
		assertEquals("1 - 24 of 24", label(panel));
	}

	@Test
	public void thePlugInsPrintListenerIsOnThePrintButtonOnlyWhileItsViewIsShown() throws Exception {
		click("showPlugin");
		click("showPlugin");
		AbstractButton print = button("printPopup");
		// Showing the plug-in twice is expected to leave two listeners, not three.
		assertEquals(2, (int) edt(() -> print.getActionListeners().length));
		click("collectItems");
		// After leaving the plug-in only the frame listens.
		assertEquals(Arrays.asList(frame), Arrays.asList(edt(print::getActionListeners)));
	}

	@Test
	public void aDateFormatChoiceThatCannotBeSavedIsReported() throws Exception {
		withUnwritableConfig(store.getRoot(), () -> {
			// Both expected dialogs are answered with OK, and their titles are kept.
			List<String> answered = answerDialogs(2);
			// Menu 1's first item is checked to be the date formats entry before it is clicked.
			JMenuItem menu = frame.getJMenuBar().getMenu(1).getItem(0);
			assertEquals("dateFormats", menu.getActionCommand());
			// invokeLater rather than edt, because the dialogs open by the click would hold edt's
			// caller until answered; the loop below waits up to 50 × 200 ms.
			SwingUtilities.invokeLater(menu::doClick);
			for (int i = 0; i < 50 && answered.size() < 2; i++) Thread.sleep(200);
			assertEquals(Arrays.asList(menu.getText(), menu.getText()), answered);
			return null;
		});
	}

	/** Runs the step while a folder stands in place of the settings file, so it cannot be saved. */
	static void withUnwritableConfig(File folder, Callable<?> step) throws Exception {
		// Needs the config.file property set. A folder of that name makes a FileOutputStream on
		// the path fail, so saving fails, while the settings already read stay in memory.
		File file = new File(System.getProperty("config.file")), aside = new File(folder, "config.properties");
		Files.move(file.toPath(), aside.toPath());
		file.mkdir();
		try {
			step.call();
		} finally {
			// The empty folder is deleted before the file is moved back in finally, so the
			// settings file is in place again even when the step fails.
			file.delete();
			Files.move(aside.toPath(), file.toPath());
		}
	}

	@Test
	public void theLabelDesignerAndTheBatchSheetShowEveryMarginAndSizeField() throws Exception {
		click("config");
		LabelSettingsPanel designer = find(frame, LabelSettingsPanel.class, p -> true);
		// The sheet is packed into a window of its own, so it is laid out and its fields have real
		// bounds.
		BatchLabels sheet = edt(() -> new BatchLabels(1));
		JWindow window = edt(() -> { JWindow w = new JWindow(frame); w.add(sheet); w.pack(); frame.validate(); return w; });
		for (Container panel : Arrays.asList(designer, sheet))
			for (String name : Arrays.asList("layLeft", "layTop", "layRight", "layBottom", "layWidth", "layHeight")) {
				JTextField field = find(panel, JTextField.class, f -> name.equals(f.getName()));
				Container box = field.getParent();
				// Each field must end inside its parent, within the parent's right inset.
				assertTrue(name, edt(() -> field.getX() + field.getWidth() <= box.getWidth() - box.getInsets().right));
			}
		edt(() -> { window.dispose(); return null; });
	}

	@Test
	public void aBatchSheetWithoutRowsOrColumnsAsksForThem() throws Exception {
		BatchLabels sheet = edt(() -> new BatchLabels(3));
		List<Object> shown = new ArrayList<Object>();
		String print = labels.getString("print.text");
		// The three steps press print, record the message shown and accept it, then cancel. The
		// sheet is expected to return null after showing only the missing-grid message.
		assertNull(answer(sheet::showDialog, d -> pane(d).setValue(print),
				d -> { shown.add(pane(d).getMessage()); pane(d).setValue(JOptionPane.OK_OPTION); },
				d -> pane(d).setValue(labels.getString("itemPopup.cancel.text"))));
		assertEquals(Arrays.asList(labels.getString("batchLabels.missingGrid.text")), shown);
	}

	@Test
	public void aBatchSheetThatCannotBeSavedIsReported() throws Exception {
		PrinterSpex pdf = new PrinterSpex();
		pdf.setId("batchLabelPrinter");
		pdf.setSoftCopyRequired(true);
		// The sheet's soft copy is to be written to this path, and the error shown must name it.
		pdf.setFilename(new File(store.getRoot(), "removed").getPath());
		new LayoutSpexManager().setPrinterSpex(pdf);
		List<String> shown = new ArrayList<String>();
		answer(() -> { BatchLabels.print(new ArrayList<Order>()); return null; }, d -> {
			for (String name : Arrays.asList("labelRows", "labelColumns")) {
				JTextField field = find(d, JTextField.class, f -> name.equals(f.getName()));
				field.setText("2");
				// postActionEvent passes the typed value to the field's action listeners, as Enter
				// would.
				field.postActionEvent();
			}
			pane(d).setValue(labels.getString("print.text"));
		}, d -> { shown.add(pane(d).getMessageType() + " " + pane(d).getMessage()); pane(d).setValue(JOptionPane.OK_OPTION); });
		// Exactly one message must be shown, an error naming the file.
		assertTrue(shown.toString(), shown.size() == 1 && shown.get(0).startsWith(JOptionPane.ERROR_MESSAGE + " ")
				&& shown.get(0).contains(pdf.getFilename()));
	}

	@Test
	public void theLabelDesignerSplitsTheSelectedRowAndKeepsCellsWhenADialogIsCancelled() throws Exception {
		LabelSettingsPanel designer = edt(LabelSettingsPanel::new);
		// Deleting and then creating a layout gives a fresh table.
		edt(() -> act(designer, "delLayout"));
		edt(() -> { find(designer, JToggleButton.class, b -> "newLayout".equals(b.getActionCommand())).doClick(); return null; });
		JTable table = find(designer, JTable.class, t -> true);
		edt(() -> { table.setRowHeight(0, 60); table.setRowHeight(1, 30); table.changeSelection(0, 0, false, false); return null; });
		edt(() -> act(designer, "insertRowAbove"));
		// Inserting above a 60-pixel row splits it into 12 and 48, which keeps its height, and the
		// 30-pixel row moves to index 2.
		assertEquals(Arrays.asList(12, 48, 30), edt(() -> Arrays.asList(table.getRowHeight(0), table.getRowHeight(1), table.getRowHeight(2))));

		Object cell = edt(() -> { table.changeSelection(1, 0, false, false); return table.getValueAt(1, 0); });
		// A cancelled message dialog must not change the selected cell.
		answer(() -> act(designer, "insertMessage"), d -> pane(d).setValue(JOptionPane.CANCEL_OPTION));
		answer(() -> act(designer, "insertImage"), d -> {
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			// A file is chosen before the cancel, so the test shows a selection without approval
			// is not used.
			chooser.setSelectedFile(new File("src/main/resources/com/ralvevio/resources/images/new.png").getAbsoluteFile());
			chooser.cancelSelection();
		});
		assertEquals(cell, edt(() -> table.getValueAt(1, 0)));
	}

	// ---- driving the window ------------------------------------------------------------

	/** Sends the command to the listener; to be called on the event thread. */
	static Object act(ActionListener listener, String command) {
		// The listener itself is the event's source.
		listener.actionPerformed(new ActionEvent(listener, ActionEvent.ACTION_PERFORMED, command));
		return null;
	}

	static JOptionPane pane(JDialog dialog) {
		return find(dialog, JOptionPane.class, p -> true);
	}

	/** Closes the dialog with the window's close button. */
	static void closeWindow(JDialog dialog) {
		// Dispatching WINDOW_CLOSING runs the dialog's close handling as the close button would.
		dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Runs the call on the event thread while a user answers each modal dialog it opens, in turn,
	 * with the next of the steps.
	 */
	@SafeVarargs
	static <T> T answer(Callable<T> call, Consumer<JDialog>... steps) throws Exception {
		// A single thread answers the steps in turn. For each one it waits for a showing JDialog,
		// runs the step on the event thread, and waits until that dialog is hidden before taking
		// the next. After the 30-second deadline the thread stops, and any steps left are not run.
		Thread user = new Thread(() -> {
			long end = System.currentTimeMillis() + 30000;
			for (Consumer<JDialog> step : steps) {
				JDialog dialog = null;
				while (dialog == null && System.currentTimeMillis() < end) {
					try { Thread.sleep(200); } catch (InterruptedException e) { return; }
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
				}
				if (dialog == null) return;
				final JDialog shown = dialog;
				// The event thread keeps dispatching events while a modal dialog is open, so the
				// step can run there.
				SwingUtilities.invokeLater(() -> step.accept(shown));
				while (shown.isShowing() && System.currentTimeMillis() < end)
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		user.setDaemon(true);
		user.start();
		// The call runs on the event thread, and its result or exception comes back here.
		return edt(call);
	}

	static <T> T edt(Callable<T> call) throws Exception {
		// One-element lists carry the result and failure out of the lambda. An Error such as an
		// AssertionError is not caught here; invokeAndWait wraps it in an
		// InvocationTargetException.
		final List<T> result = new ArrayList<T>();
		final List<Exception> failure = new ArrayList<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try { result.add(call.call()); } catch (Exception e) { failure.add(e); }
		});
		// A checked failure is rethrown on the calling thread as it was thrown.
		if (!failure.isEmpty()) throw failure.get(0);
		return result.get(0);
	}

	/**
	 * Searches depth-first, testing each child before its descendants, and returns the first match
	 * or null.
	 */
	static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Presses, from another thread, the OK button of each of the next dialogs shown (up to count), and keeps their titles. */
	static List<String> answerDialogs(int count) {
		// The test thread reads the titles while this thread adds to them, hence
		// CopyOnWriteArrayList. The list is returned at once and fills as dialogs are answered.
		List<String> titles = new CopyOnWriteArrayList<>();
		List<Window> seen = new ArrayList<>();
		Thread user = new Thread(() -> {
			for (long end = System.currentTimeMillis() + 20000; titles.size() < count && System.currentTimeMillis() < end; ) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && !seen.contains(w) && titles.size() < count) {
						seen.add(w);
						titles.add(((JDialog) w).getTitle());
						// The OK button is found by the look and feel's own OK text.
						SwingUtilities.invokeLater(find(w, JButton.class, b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText()))::doClick);
					}
				try { Thread.sleep(200); } catch (InterruptedException e) { return; }
			}
		});
		user.setDaemon(true);
		user.start();
		return titles;
	}

	static <T extends Component> T showing(Class<T> type) {
		// Of several components of the type, the first one showing is taken, such as the table of
		// the view in front.
		return find(frame, type, Component::isShowing);
	}

	static AbstractButton button(String command) {
		// Menu items are left out, so a menu entry sharing a command is never clicked instead.
		return find(frame, AbstractButton.class, b -> !(b instanceof JMenuItem) && command.equals(b.getActionCommand()));
	}

	static void click(String command) throws Exception {
		// doClick runs on the event thread, so the listeners have finished when click returns.
		edt(() -> { button(command).doClick(); return null; });
	}

	/** Picks an entry of the popup menu on screen. */
	static void choose(String text) throws Exception {
		edt(() -> {
			JMenuItem item = null;
			// All showing windows are searched, because a popup may be shown in a window of its
			// own.
			for (Window w : Window.getWindows())
				if (item == null && w.isShowing()) item = find(w, JMenuItem.class, m -> m.isShowing() && text.equals(m.getText()));
			item.doClick();
			// The popup is hidden afterwards, so a later choose or find does not see it.
			SwingUtilities.getAncestorOfClass(JPopupMenu.class, item).setVisible(false);
			return null;
		});
	}

	static void select(JTable table, int row) throws Exception {
		edt(() -> { table.setRowSelectionInterval(row, row); return null; });
	}

	static void clickHeader(JTable table) throws Exception {
		edt(() -> {
			JTableHeader header = table.getTableHeader();
			Rectangle r = header.getHeaderRect(1);
			// A click at the centre of column 1's header.
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	static List<Object> column(TableModel model, int col) throws Exception {
		return edt(() -> {
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < model.getRowCount(); i++) values.add(model.getValueAt(i, col));
			return values;
		});
	}

	static Order treeOrder(JTree tree, int row) {
		Object node = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
		// Each node's user object is a CheckBoxNode whose user data is the Order.
		return (Order) ((FieldsTreeToolkit.CheckBoxNode) node).getUserData();
	}

	static Color nodeColour(JTree tree, int row) throws Exception {
		return edt(() -> {
			// The cell is rendered unselected, collapsed and as a leaf, and its label's foreground
			// is returned.
			Container cell = (Container) tree.getCellRenderer().getTreeCellRendererComponent(tree,
					tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false);
			return find(cell, JLabel.class, l -> true).getForeground();
		});
	}

	Item line(String orderId, String lineNumber) {
		for (Item item : dao.fetchItems(orderId))
			if (item.getLineNumber().equals(lineNumber)) return item;
		// Null when the order has no line with that number.
		return null;
	}

	static JTextPane notes(String saveCommand) {
		return find(button(saveCommand).getParent(), JTextPane.class, t -> true);
	}

	static String summary() throws Exception {
		// Whitespace is collapsed, so a total and its pack-type counts read as one line, e.g.
		// "Shipped today: 1 Large letter: 1".
		JTextPane pane = find(button("daySummary").getParent().getParent(), JTextPane.class, t -> true);
		return edt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()).trim().replaceAll("\\s+", " "));
	}

	static JComboBox combo(Container panel, String item) {
		return find(panel, JComboBox.class, c -> {
			for (int i = 0; i < c.getItemCount(); i++) if (item.equals(c.getItemAt(i))) return true;
			return false;
		});
	}

	static String label(Container panel) throws Exception {
		// The page label is the one whose text contains " of ", such as "1 - 25 of 30".
		return edt(() -> find(panel, JLabel.class, l -> l.getText() != null && l.getText().contains(" of ")).getText());
	}
}
