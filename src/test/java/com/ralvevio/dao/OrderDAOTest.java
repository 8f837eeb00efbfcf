/*
 * Exercises OrderDAO against a file store placed in a fresh temporary folder for each test through
 * the store.dir system property. The tests insert orders made by the shared order helper, then
 * read them back as unshipped orders, single lines, line lists and pages, and write line changes
 * with update. They cover order ids and item ids that run together, a write that fails part way,
 * and paging with totals, including the map-shaped page that OrderManager returns.
 */
package com.ralvevio.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvevio.action.Item;
import com.ralvevio.action.Order;
import com.ralvevio.action.OrderManager;
import com.ralvevio.core.ResultPage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrderDAOTest {

	@Rule
	public TemporaryFolder store = new TemporaryFolder();

	/**
	 * The DAO is built before useTemporaryStore runs, so these tests expect the store location to
	 * be read when a call is made, not when the DAO is created.
	 */
	private OrderDAO dao = new OrderDAO();

	@Before
	public void useTemporaryStore() {
		// Each test gets an empty store; TemporaryFolder deletes the folder once the test ends.
		System.setProperty("store.dir", store.getRoot().getPath());
	}

	/**
	 * Used by OrderFiltersTest as well. An order gets `lines` lines with item ids item1, item2 and
	 * so on, line numbers such as 101-2 and quantity equal to the line's index, and a timestamp at
	 * 10:00 on today's date.
	 */
	static Order order(String number, boolean paid, boolean notified, int lines) {
		Order order = new Order();
		order.setPlatform("eBay");
		order.setOrderNumber(number);
		order.setPaid(paid);
		order.setShipmentNotified(notified);
		order.setTimestamp(new SimpleDateFormat("yyyy-MM-dd'T'10:00:00.000'Z'").format(new Date()));
		for (int i = 1; i <= lines; i++) {
			Item item = new Item();
			item.setItemId("item" + i);
			item.setLineNumber(number + "-" + i);
			item.setQty(String.valueOf(i));
			item.setAmount("2.50");
			order.addOrderLine(item);
		}
		return order;
	}

	@Test
	public void unshippedOrdersComeBackWithTheirLinesAndItemUpdatesAreKept() {
		// Only 101 is paid and not yet notified, so it is the one unshipped order; 102 is unpaid
		// and 103 is already notified.
		dao.insert(order("101", true, false, 2));
		dao.insert(order("102", false, false, 1));
		dao.insert(order("103", true, true, 1));

		List<Order> unshipped = dao.fetchUnshippedOrders();
		assertEquals(1, unshipped.size());
		Order found = unshipped.get(0);
		// The order id is the platform followed by the order number.
		assertEquals("eBay101", found.getOrderId());
		assertEquals(2, found.getOrderLines().size());

		// item2 is the second line, so the helper gave it quantity "2".
		Item item = dao.fetchItem("eBay101", "item2");
		assertEquals("2", item.getQty());
		item.setPreviousStatus();
		item.setStatus("Collected");
		item.setCollected(true);
		dao.update(item);

		Item again = dao.fetchItem("eBay101", "item2");
		assertEquals("Collected", again.getStatus());
		assertTrue(again.isCollected());
		// Updating a line rewrites it in place; the order still has its two lines.
		assertEquals(2, dao.fetchItems("eBay101").size());
	}

	@Test
	public void linesWhoseOrderAndItemIdsRunTogetherKeepTheirOwnRecords() {
		Order twelve = order("12", true, false, 1);
		((Item) twelve.getOrderLines().get(0)).setItemId("3");
		Order one = order("1", true, false, 1);
		((Item) one.getOrderLines().get(0)).setItemId("23");
		dao.insert(twelve);
		dao.insert(one);

		Item item = dao.fetchItem("eBay1", "23");
		assertEquals("1-1", item.getLineNumber());
		item.setStatus("Collected");
		dao.update(item);
		assertEquals("12-1", dao.fetchItem("eBay12", "3").getLineNumber());
		assertEquals(1, dao.fetchItems("eBay12").size());
		assertEquals(1, dao.fetchItems("eBay1").size());

		// In the same way, the listing for item "123" must survive an update of the line with
		// order id "1" and item id "23".
		ListingDAO listings = new ListingDAO();
		Item listing = new Item();
		listing.setItemId("123");
		listing.setName("Mug");
		listings.update(listing);
		item.setOrderId("1");
		listings.update(item);
		assertEquals("Mug", listings.fetchItem("123").getName());
	}

	@Test
	public void aFailedWriteKeepsTheStoredLineAndLeavesTheStoreWritable() {
		Order broken = order("301", true, false, 1);
		((Item) broken.getOrderLines().get(0)).setNotes(null);
		try {
			dao.insert(broken);
			fail("a line without notes is not stored");
		} catch (RuntimeException expected) {
		}
		dao.insert(order("302", true, false, 1));
		Item item = dao.fetchItem("eBay302", "item1");
		item.setNotes(null);
		item.setStatus("Collected");
		try {
			dao.update(item);
			fail("a line without notes is not stored");
		} catch (RuntimeException expected) {
		}
		// The stored status is still the empty one the line was inserted with, not "Collected".
		assertEquals("", dao.fetchItem("eBay302", "item1").getStatus());
		item.setNotes("");
		dao.update(item);
		assertEquals("Collected", dao.fetchItem("eBay302", "item1").getStatus());
	}

	@Test
	public void ordersArePagedWithTheirTotals() {
		for (int i = 1; i <= 5; i++) {
			dao.insert(order("20" + i, true, i > 3, 1));
		}
		ResultPage page = dao.fetchOrdersPage(new int[] { 102, 201 }, 2, 2, false);
		List<Order> orders = (List<Order>) page.getResult();
		assertEquals(1, orders.size());
		assertEquals("203", orders.get(0).getOrderNumber());
		assertEquals(3, page.getTotalCount());
		assertEquals(2, page.getPage());
		assertEquals(2, page.getTotalPages());
		assertEquals(3, page.getStart());

		// This page's result is a map keyed by order number; with "DESC" the first key is the
		// highest number, 205, and each order comes with its lines.
		ResultPage all = OrderManager.selectOrdersPage("DESC", null, 1, 25);
		Map<String, Order> byNumber = (Map<String, Order>) all.getResult();
		assertEquals("205", byNumber.keySet().iterator().next());
		assertEquals(1, byNumber.get("205").getOrderLines().size());
		assertEquals(5, all.getTotalCount());
	}
}
