/*
 * Checks that DayReport counts orders and lines from the store: shipments notified today,
 * dispatched orders not yet notified and packed orders not yet dispatched, each split by pack
 * type, then pending lines by status. insert builds paid eBay orders with a dispatch flag, an
 * optional notice time and a pack type, and line builds the lines. The HTML and the XML forms of
 * the report are both checked.
 */
package com.ralvevio.report;

import static org.junit.Assert.assertTrue;

import com.ralvevio.action.Item;
import com.ralvevio.action.Order;
import com.ralvevio.dao.OrderDAO;
import com.ralvevio.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DayReportTest {

	@Rule
	public TemporaryFolder store = new TemporaryFolder();

	private OrderDAO dao = new OrderDAO();

	/**
	 * A null `notified` stands for an order not yet notified and stores an empty notice time.
	 */
	void insert(String number, boolean dispatched, Date notified, String packType, Item... lines) {
		Order order = new Order();
		order.setPlatform("eBay");
		order.setOrderNumber(number);
		order.setPaid(true);
		order.setTimestamp(AppUtils.getSourceDateString(new Date()));
		order.setDispatched(dispatched);
		order.setShipmentNotified(notified != null);
		order.setNotifiedTime(notified == null ? "" : AppUtils.getSourceDateString(notified));
		order.setPackType(packType);
		for (Item line : lines) order.addOrderLine(line);
		dao.insert(order);
	}

	/**
	 * Shared with AppUtilsTest; the item id and the line number are both set to `number`.
	 */
	public static Item line(String number, boolean packed, boolean collected, String status) {
		Item item = new Item();
		item.setItemId(number);
		item.setLineNumber(number);
		item.setPacked(packed);
		item.setCollected(collected);
		item.setStatus(status);
		return item;
	}

	@Test
	public void countsComeFromTheStoreByPackTypeAndItemStatus() {
		// Set here rather than in a @Before method, so the store has to be in place before the
		// first insert.
		System.setProperty("store.dir", store.getRoot().getPath());
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Orders 1 and 2 are both notified, but only order 1 today, so it alone counts as shipped
		// today.
		insert("1", true, new Date(), "Parcel", line("1", true, false, "Packed"));
		insert("2", true, yesterday.getTime(), "Parcel", line("2", true, false, "Packed"));
		// Dispatched but not notified, with the pack type "Packed".
		insert("3", true, null, "Packed", line("3", true, false, "Packed"));
		// Orders 4 to 6 are not dispatched; only 4 has a pack type.
		insert("4", false, null, "Large letter", line("4", true, true, "Collected"));
		insert("5", false, null, "", line("5a", false, true, "Collected"), line("5b", false, false, "Out of stock"),
				line("5c", false, false, ""));
		insert("6", false, null, "", line("6", true, true, "Collected"));

		// The report is built after all inserts, so it reads everything stored above.
		String html = new DayReport().getHtmlString();
		// Only today's notices count as shipped; "Packed" is counted among the others.
		assertTrue(html, html.contains("<b>Shipped today: 1</b><br/>Large letter: 0<br/>Small parcel: 0<br/>Parcel: 1<br/></p>"));
		assertTrue(html, html.contains("<b>Dispatched, not notified: 1</b><br/>Large letter: 0<br/>Small parcel: 0<br/>Parcel: 0<br/>Others: 1<br/></p>"));
		assertTrue(html, html.contains("<b>Packed, not dispatched: 1</b><br/>Large letter: 1<br/>"));
		// Lines of open orders: collected ones wait for packing unless their order is packed.
		assertTrue(html, html.contains("<b>Items pending: 4</b>"));
		for (String count : new String[] { "Waiting: 2<br/>", "Out of stock: 1<br/>", "Packed: 1<br/>" })
			assertTrue(html, html.contains(count));
		// The XML form carries the same heading as a Line element at level 0.
		assertTrue(new DayReport().getXmlString().contains("<Line level=\"0\">Items pending: 4</Line>"));
	}
}
