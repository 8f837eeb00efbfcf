/*
 * Runs the eBay token, seller, download and shipment jobs against a StandInServer started for each
 * test. Each test also gets an empty store in a new temporary folder named by "store.dir".
 * fetchToken verifies the account and registers its context before updateToken. download sets the
 * history days, runs an eBayOrderManager and keys its orders by order number in a TreeMap, so
 * assertions compare sorted key lists. The tests check the job results, what OrderDAO then reads
 * back from the store, and the eBayUtils download window that saveExecutionTime moves.
 */
package com.ralvevio.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvevio.StandInServer;
import com.ralvevio.dao.OrderDAO;
import com.ralvevio.util.eBayUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The eBay jobs through the program's own classes against a fresh stand-in market
 * (stubs/market.xml): paid 1002, 1003, 1008 and order 1007 (records 1005 + 1006), unpaid 1004,
 * 1001 already shipped.
 */
public class eBayJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInServer standIn;

	@Before
	public void start() throws Exception {
		useNewStore();
		standIn = new StandInServer();
	}

	@After
	public void stop() {
		standIn.close();
		// Some tests override the request template or the default platform; clearing both keeps
		// them from reaching later tests.
		System.clearProperty("com.ralvevio.connect.GetSellerTxns.request");
		System.clearProperty("order.platform.default");
	}

	private void useNewStore() throws Exception {
		// Each call gives a new empty folder, so a later call within a test starts over with an
		// empty store.
		System.setProperty("store.dir", folder.newFolder().getPath());
	}

	/** The token page and settings tab: account context, then FetchToken on it. */
	private static boolean fetchToken() throws Exception {
		// getValidContext holds a context only after a successful verification, so this must pass
		// before the context is registered.
		assertTrue(AccountManager.getInstance().verifyAccount(StandInServer.USER.toCharArray(),
				StandInServer.PASSWORD.toCharArray()));
		// no browser here, but the sign-in context is kept all the same
		eBayAccountManager.getInstance().register(AccountManager.getInstance().getValidContext());
		// The result is returned, not asserted, so a test can check a failure itself.
		return eBayAccountManager.getInstance().updateToken();
	}

	private static TreeMap<String, Order> download(int days) {
		// A successful download is expected to reset the days to 0, as saveExecutionTime does.
		eBayUtils.setDownloadHistoryDays(days);
		eBayOrderManager manager = new eBayOrderManager();
		manager.execute();
		// An error here fails every caller; the error-reply test runs the manager directly
		// instead.
		assertFalse(manager.isErrors());
		TreeMap<String, Order> found = new TreeMap<String, Order>();
		for (Order order : manager.getOrders()) {
			// Keyed by order number in a TreeMap, so keySet prints sorted, e.g. [1002, 1003, 1007,
			// 1008].
			found.put(order.getOrderNumber(), order);
		}
		return found;
	}

	@Test
	public void fetchedTokenIsStoredAndAnUnknownContextIsRefused() throws Exception {
		assertTrue(fetchToken());
		UserToken token = eBayUserManager.getInstance().getUserToken(true);
		assertTrue(token.getToken().startsWith("SI."));
		assertTrue(token.getExpiry().matches("\\d{4}-.*Z"));

		// A context never issued must make updateToken throw with the bracketed code, and the
		// token fetched above must stay stored.
		eBayAccountManager.getInstance().register("C-never-issued");
		try {
			eBayAccountManager.getInstance().updateToken();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("[21916017] "));
		}
		assertEquals(token.getToken(), eBayUserManager.getInstance().getUserToken(true).getToken());
	}

	@Test
	public void sellerDetailsComeFromTheMarketAndAreStored() throws Exception {
		fetchToken();
		eBayUserManager.getInstance().execute();
		// resetUser comes between, so getUser must return the seller details execute kept rather
		// than anything held before.
		eBayUserManager.getInstance().resetUser();
		User seller = eBayUserManager.getInstance().getUser();
		assertEquals("harbourcrafts_uk", seller.getUserId());
		assertEquals("Harbour Crafts Ltd|Unit 7, Quay Works|Harbour Road|Whitby|YO21 1DH|United Kingdom",
				String.join("|", seller.getName(), seller.getStreet1(), seller.getStreet2(), seller.getCity(),
						seller.getPostalCode(), seller.getCountry()));
	}

	@Test
	public void downloadStoresNewPaidOrdersOnce() throws Exception {
		fetchToken();
		eBayUtils.setDownloadHistoryDays(7);
		// With no stored last read and 7 history days, getLastRead returns the latest read time
		// minus 7 × 86,400,000 ms. That value is kept to move the window back later.
		String weekAgo = eBayUtils.getLastRead();
		// Shipped 1001 and unpaid 1004 are left out, leaving four orders.
		assertEquals("[1002, 1003, 1007, 1008]", download(7).keySet().toString());
		OrderDAO dao = new OrderDAO();
		// Stored orders are keyed with the "eBay" prefix. The unpaid order is not stored, while
		// the shipped one is stored as already notified.
		assertNull(dao.fetchOrder("eBay1004"));
		assertTrue(dao.fetchOrder("eBay1001").isShipmentNotified());
		Order grouped = dao.fetchOrder("eBay1007");
		assertEquals("900000000007", grouped.getTxnId());
		assertEquals("Anna Brooks", grouped.getShippingAddress_Name());
		assertEquals("HX7 8AB", grouped.getShippingAddress_PostalCode());
		List<String> lines = new ArrayList<String>();
		for (Item line : dao.fetchItems("eBay1007")) {
			lines.add(line.getLineNumber() + " " + line.getItemId() + " " + line.getQty() + " x " + line.getAmount()
					+ " " + line.getName());
		}
		lines.sort(null);
		assertEquals("[1005 110000000102 1 x 9.50 Speckled Stoneware Coffee Mug, "
				+ "1006 110000000105 2 x 7.25 Beeswax Pillar Candles, Pair]", lines.toString());
		assertEquals(0, eBayUtils.getDownloadHistoryDays());

		// Right after a download the window starts at the saved time, so nothing new is found.
		assertTrue(download(0).isEmpty());
		// a window overlapping the first one finds the same orders in the store, and lists them
		eBayUtils.saveExecutionTime(weekAgo);
		// The orders come back, but the store still holds five: these four plus 1001.
		assertEquals("[1002, 1003, 1007, 1008]", download(0).keySet().toString());
		assertEquals(5, dao.fetchOrders().size());
		assertEquals(4, dao.fetchUnshippedOrders().size());
	}

	@Test
	public void ordersDownloadedAgainKeepTheirLinesAndAreNotStoredTwice() throws Exception {
		// a default platform other than the one the transactions carry
		System.setProperty("order.platform.default", "Shop");
		fetchToken();
		eBayUtils.setDownloadHistoryDays(7);
		String weekAgo = eBayUtils.getLastRead();
		download(7);
		// a shipment undone at the market touches 1002 and the lines of 1007 (records 1005 and
		// 1006), so they come again on their own, without order 1007
		for (String id : new String[] { "eBay1002", "eBay1007" }) {
			// Each order is dispatched first, then notified with the false flag, which the comment
			// above ties to an undone shipment.
			Order order = OrderManager.selectOrder(id);
			order.setDispatched(true);
			new Shipment(order, false).notifyShipmentStatus();
		}
		TreeMap<String, Order> again = download(0);
		// The two records of 1007 come back on their own, but still as one order 1007 with both
		// lines.
		assertEquals("[1002, 1007]", again.keySet().toString());
		assertEquals(1, again.get("1002").getOrderLines().size());
		assertEquals(2, again.get("1007").getOrderLines().size());

		// dispatched here but not yet notified
		OrderDAO dao = new OrderDAO();
		// 1003 is marked dispatched only in the store before an overlapping download, which must
		// not overwrite the flag or add a sixth order.
		Order dispatched = dao.fetchOrder("eBay1003");
		dispatched.setDispatched(true);
		dao.update(dispatched);
		eBayUtils.saveExecutionTime(weekAgo);
		assertEquals(4, download(0).size());
		assertEquals(5, dao.fetchOrders().size());
		assertTrue(dao.fetchOrder("eBay1003").isDispatched());
	}

	@Test
	public void firstDownloadGoesBackTheHistoryDaysPageByPageAndStopsOnAnErrorReply() throws Exception {
		// The template copy asks for 2 entries a page instead of 100, so even a one-day window
		// needs more than one page.
		File template = folder.newFile();
		Files.writeString(template.toPath(), Files.readString(new File("resources/requests/GetSellerTransactions.xml")
				.toPath()).replace("<EntriesPerPage>100<", "<EntriesPerPage>2<"));
		System.setProperty("com.ralvevio.connect.GetSellerTxns.request", template.getPath());
		fetchToken();
		UserToken token = eBayUserManager.getInstance().getUserToken();

		// within one day: order 1007 (records 1005, 1006), 1008 and unpaid 1004, two a page
		assertEquals("[1007, 1008]", download(1).keySet().toString());
		// Only 1007 and 1008 are stored; unpaid 1004 is not.
		assertEquals(2, new OrderDAO().fetchOrders().size());

		// The server does not know this token, but it carries a real expiry. The real token is put
		// back right after execute, before any assertion can fail and leave the unknown one in
		// place.
		UserToken unknown = new UserToken();
		unknown.setToken("SI.forged.0");
		unknown.setExpiry(token.getExpiry());
		eBayUserManager.getInstance().setUserToken(unknown);
		// A new store and 7 days make this a first download.
		useNewStore();
		eBayUtils.setDownloadHistoryDays(7);
		eBayOrderManager manager = new eBayOrderManager();
		manager.execute();
		eBayUserManager.getInstance().setUserToken(token);
		assertTrue(manager.isErrors());
		// Nothing is stored once the error reply stops the download.
		assertTrue(new OrderDAO().fetchOrders().isEmpty());
		// the window is not moved on, so the next download goes back the 7 days again
		assertEquals(7, eBayUtils.getDownloadHistoryDays());
	}

	@Test
	public void notifiedOrdersAreShippedAtTheMarket() throws Exception {
		fetchToken();
		download(7);
		OrderDAO dao = new OrderDAO();
		for (Order order : dao.fetchUnshippedOrders()) {
			// Notifying before dispatch is refused and leaves the notified flag false.
			assertEquals("Order not dispatched", new Shipment(order).notifyShipmentStatus().trim());
			assertFalse(order.isShipmentNotified());
			order.setDispatched(true);
			assertEquals("Success", new Shipment(order).notifyShipmentStatus().trim());
			assertTrue(order.isShipmentNotified());
			assertNotNull(order.getNotifiedTime());
			// Writing the notified state back is what empties fetchUnshippedOrders below.
			dao.update(order);
		}
		assertTrue(dao.fetchUnshippedOrders().isEmpty());
		// All five stay in the store, but none is unshipped or new at the market.
		assertTrue(download(0).isEmpty());
		assertEquals(5, dao.fetchOrders().size());

		// a new store's first download now finds them all shipped
		useNewStore();
		// Seven days back, the new store's first download finds every order already shipped at the
		// market, so none is returned.
		assertTrue(download(7).isEmpty());
	}
}
