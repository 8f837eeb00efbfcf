/*
 * Downloads a seller's eBay sales, combines them into orders, reconciles them with the local order
 * store and keeps the paid orders whose shipment is not yet notified for display. execute drives
 * one run in a fixed order. First it refreshes the listing store, then it loads every transaction
 * into txnMap keyed by sales record number. Next GetOrders folds the transactions of combined
 * orders into one order, and updateOrders turns each remaining entry into Item lines, sets its
 * status and saves it. txnMap, orderMap, services and the errors flag are shared by these steps.
 * getOrders, findOrder and findItem read what the last execute left in orderMap.
 */
package com.ralvevio.action;

import com.ralvevio.connect.GetItem;
import com.ralvevio.connect.GetOrders;
import com.ralvevio.connect.GetSellerEvents;
import com.ralvevio.connect.GetSellerList;
import com.ralvevio.connect.GetSellerTransactions;
import com.ralvevio.dao.ListingDAO;
import com.ralvevio.dao.OrderDAO;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.Config;
import com.ralvevio.util.eBayUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance can run execute repeatedly. Each run first clears txnMap, orderMap and the error
 * flag, so the accessors show only the latest run's orders.
 */
public class eBayOrderManager {
	/**
	 * getOrders compares the SortOrder setting only against SORT_ASC, ignoring case. Any other
	 * value, SORT_DESC included, takes the other branch.
	 */
	public static final String SORT_ASC = "ASC";
	public static final String SORT_DESC = "DESC";
	private OrderDAO orderDao = new OrderDAO();;
	private ListingDAO listingDao = new ListingDAO();
	/**
	 * Keyed by sales record number. fetchEBayTransactions fills it with one single-line Order per
	 * transaction. fetchEBayOrders then swaps the transactions of each combined order for one
	 * entry under the order's own record number, and updateOrders processes whatever entries
	 * remain.
	 */
	private Map<String, Order> txnMap = new HashMap<String, Order>();
	private Map<String, Order> txn2orderMap = new HashMap<String, Order>();
	/**
	 * Paid orders downloaded this run, new or already stored, whose shipment has not been notified,
	 * keyed by sales record number.
	 */
	private TreeMap<String, Order> orderMap = new TreeMap<String, Order>();
	/**
	 * Shipping service names of orders that were not yet in the store; they are handed to
	 * ShippingSettings at the end of a download. execute does not clear this set, so it also keeps
	 * names from earlier runs of the same instance.
	 */
	private Set<String> services = new HashSet<String>();
	/**
	 * Set when transactions, orders or the order update fail, or when handing over the shipping
	 * services fails. A failed listing refresh never sets it.
	 */
	private boolean errors = false;

	// constructor
	public eBayOrderManager() {
	}

	private void setErrors(boolean errors) {
		this.errors = errors;
	}

	public boolean isErrors() {
		return errors;
	}

	/**
	 * Each step feeds the next, so once errors is set the later download and update steps are
	 * skipped, but the service names collected so far are still handed on. With StopEbayDownload
	 * set to true, only the clearing of state happens.
	 */
	public void execute() {
		// get the number format pattern
		Config.getInstance().getProperty("com.ralvevio.connect.Invoice.numberformat", "#,##0.00");
		// Cleared before the stop check, so a stopped or failed run leaves no orders from a
		// previous run visible through getOrders.
		txnMap.clear();
		orderMap.clear();
		txn2orderMap.clear();
		setErrors(false);
		// This value is passed to eBayUtils.saveExecutionTime only when every step succeeded, so a
		// failed run does not store it.
		String nextRead = eBayUtils.setExecutionTime();

		String stopEbayDownload = Config.getInstance().getProperty("StopEbayDownload", "false");
		boolean stopDownload = Boolean.parseBoolean(stopEbayDownload);

		if (!stopDownload) {

			// A positive history window refreshes listings page by page through GetSellerList;
			// otherwise a single GetSellerEvents call is used. Either failure is ignored, because
			// associateItems can still fetch item details itself through GetItem.
			if (eBayUtils.getDownloadHistoryDays() > 0) {
				try {
					fetchSellerList();
				} catch (Exception ex) {
					// no need to do anything. we may fetch transactions
				}
			} else {
				try {
					fetchSellerEvents();
				} catch (Exception ex) {
					// no need to do anything. we may fetch transactions
				}
			}

			// Transactions must be loaded before orders, because fetchEBayOrders keeps an order
			// only when at least one of its transactions is already in txnMap.
			try {
				fetchEBayTransactions();
			} catch (Exception ex) {
				AppUtils.getStatusBar().setMsg1(ex.getLocalizedMessage());
				setErrors(true);
				ex.printStackTrace();
			}

			if (!isErrors()) {
				try {
					fetchEBayOrders(GetOrders.ORDER_STATUS_ACTIVE);
				} catch (Exception ex) {
					AppUtils.getStatusBar().setMsg1(ex.getLocalizedMessage());
					setErrors(true);
					ex.printStackTrace();
				}
			}

			// An order's transactions leave txnMap the first time the order is matched. If the
			// same order also comes back in the completed pass, its transactions are no longer
			// there, so it is not built a second time.
			if (!isErrors()) {
				try {
					fetchEBayOrders(GetOrders.ORDER_STATUS_COMPLETED);
				} catch (Exception ex) {
					AppUtils.getStatusBar().setMsg1(ex.getLocalizedMessage());
					setErrors(true);
				}
			}
			if (!isErrors()) {
				try {
					updateOrders();

				} catch (Exception ex) {
					AppUtils.getStatusBar().setMsg1(ex.getLocalizedMessage());
					setErrors(true);
				}
			}
			// Only a run with no errors stores nextRead.
			if (!isErrors()) {
				eBayUtils.saveExecutionTime(nextRead);
			}
			// Runs even after an error, with whatever service names have been collected.
			try {
				ShippingSettings.setServices(services);
			} catch (Exception ex) {
				AppUtils.getStatusBar().setMsg1(ex.getLocalizedMessage());
				setErrors(true);
			}
		}

	}

	/**
	 * Pages through the seller list and upserts each listed item into the listing store with its
	 * listing type and title. The title also becomes the detail text, replacing any attribute
	 * detail stored earlier by associateItems.
	 */
	private void fetchSellerList() throws TransformerConfigurationException, TransformerException,
	    ParserConfigurationException, SAXException, IOException, XPathExpressionException {

		GetSellerList call = new GetSellerList();

		int currentPage = 1;
		boolean hasMoreTxns = false;
		XPath xPath = XPathFactory.newInstance().newXPath();

		XPathExpression xMoreTxns = xPath.compile("/GetSellerListResponse/HasMoreTransactions");
		XPathExpression xItemID = xPath.compile("ItemID");
		XPathExpression xListing = xPath.compile("ListingType");
		XPathExpression xItemTitle = xPath.compile("Title");

		// At least one page is always requested, and paging continues while the response reports
		// HasMoreTransactions as true. A missing element evaluates to an empty string, which
		// parses as false and ends the loop.
		do {
			call.setPageNumber(currentPage++);
			call.execute();
			Document response = call.getResponse();
			// A null response aborts the whole listing refresh, and execute ignores the exception.
			if (response == null) {
				throw new IllegalStateException();
			}
			Element root = response.getDocumentElement();

			// If the evaluation throws, hasMoreTxns keeps the previous page's value.
			try {
				hasMoreTxns = Boolean.parseBoolean(xMoreTxns.evaluate(root));
			} catch (Exception ex) {
			}

			NodeList items = (NodeList) xPath.evaluate("/GetSellerListResponse/ItemArray/Item", root,
			    XPathConstants.NODESET);

			int itemCount = items.getLength();

			for (int c = 0; c < itemCount; c++) {
				Element item = (Element) items.item(c);

				String itemId = xItemID.evaluate(item);
				Item line = null;
				// Starting from the stored item keeps whatever the store already holds for the
				// fields not set here.
				line = bringItemFromStore(itemId);
				if (line == null) {
					line = new Item();
					line.setItemId(itemId);
				}
				line.setListingType(xListing.evaluate(item));
				line.setName(xItemTitle.evaluate(item));
				line.setDetail(line.getName());

				putItemInStore(line);

			}

		} while (hasMoreTxns);

	}

	/**
	 * Performs the same item upsert as fetchSellerList, but from one GetSellerEvents call with no
	 * paging.
	 */
	private void fetchSellerEvents() throws TransformerConfigurationException, TransformerException,
	    ParserConfigurationException, SAXException, IOException, XPathExpressionException {

		GetSellerEvents call = new GetSellerEvents();

		call.execute();
		Document response = call.getResponse();
		if (response == null) {
			throw new IllegalStateException();
		}
		Element root = response.getDocumentElement();
		XPath xPath = XPathFactory.newInstance().newXPath();

		XPathExpression xItemID = xPath.compile("ItemID");
		XPathExpression xListing = xPath.compile("ListingType");
		XPathExpression xItemTitle = xPath.compile("Title");

		NodeList items = (NodeList) xPath.evaluate("/GetSellerEventsResponse/ItemArray/Item", root, XPathConstants.NODESET);

		int itemCount = items.getLength();

		for (int c = 0; c < itemCount; c++) {
			Element item = (Element) items.item(c);

			String itemId = xItemID.evaluate(item);
			Item line = null;
			line = bringItemFromStore(itemId);
			if (line == null) {
				line = new Item();
				line.setItemId(itemId);
			}
			line.setListingType(xListing.evaluate(item));
			line.setName(xItemTitle.evaluate(item));
			line.setDetail(line.getName());

			putItemInStore(line);

		}

	}

	/**
	 * Returns the raw GetItem response, which may be null; associateItems checks for that case.
	 */
	private Document fetchItemDetails(String itemId) throws TransformerConfigurationException, TransformerException,
	    ParserConfigurationException, SAXException, IOException {
		GetItem cmd = new GetItem();
		cmd.setItemID(itemId);
		cmd.execute();
		return cmd.getResponse();
	}

	/**
	 * Called once per order status. For each order that contains at least one transaction from
	 * txnMap, it builds a combined Order and moves those transactions into it. It totals shipping
	 * and tax from the order-level elements and stores the result in txnMap under the order's
	 * record number. Orders with no matching transaction are dropped.
	 */
	private void fetchEBayOrders(int status) throws XPathExpressionException, TransformerConfigurationException,
	    TransformerException, ParserConfigurationException, SAXException, IOException {

		GetOrders call = new GetOrders(status);
		call.execute();
		Document response = call.getResponse();
		if (response == null) {
			throw new IllegalStateException();
		}
		Element root = response.getDocumentElement();
		XPath xPath = XPathFactory.newInstance().newXPath();

		XPathExpression xOrderID = xPath.compile("OrderID");
		XPathExpression xTimestamp = xPath.compile("CreatedTime");
		XPathExpression xModified = xPath.compile("CheckoutStatus/LastModifiedTime");
		XPathExpression xOrderNum = xPath.compile("ShippingDetails/SellingManagerSalesRecordNumber");
		XPathExpression xBuyerUserID = xPath.compile("BuyerUserID");

		XPathExpression xOrderTxn = xPath.compile("TransactionArray/Transaction");

		xPath.compile("TransactionID");
		XPathExpression xLineNum = xPath.compile("ShippingDetails/SellingManagerSalesRecordNumber");

		XPathExpression xCountry = xPath.compile("ShippingAddress/Country");
		XPathExpression xAddress[] = new XPathExpression[] { xPath.compile("ShippingAddress/Name"),
		        xPath.compile("ShippingAddress/Street1"), xPath.compile("ShippingAddress/Street2"),
		        xPath.compile("ShippingAddress/CityName"), xPath.compile("ShippingAddress/StateOrProvince"),
		        xPath.compile("ShippingAddress/PostalCode"), xPath.compile("ShippingAddress/CountryName"),
		        xPath.compile("ShippingAddress/Phone") };
		XPathExpression xShippingCcy = xPath.compile("ShippingServiceSelected/ShippingServiceCost/@currencyID");
		XPathExpression xShippingServiceCost = xPath.compile("ShippingServiceSelected/ShippingServiceCost");
		XPathExpression xShippingServiceAdditionalCost = xPath.compile("ShippingServiceSelected/ShippingServiceAdditionalCost");
		XPathExpression xInsuranceFee = xPath.compile("ShippingDetails/InsuranceFee");
		XPathExpression xCODCost = xPath.compile("ShippingDetails/CODCost");
		XPathExpression xLineQty = xPath.compile("QuantityPurchased");
		XPathExpression xLineSurcharge = xPath.compile("ShippingServiceSelected/ShippingSurcharge");
		XPathExpression xSalesTaxAmount = xPath.compile("ShippingDetails/SalesTax/SalesTaxAmount");

		NodeList orders = (NodeList) xPath.evaluate("/GetOrdersResponse/OrderArray/Order", root, XPathConstants.NODESET);

		int orderSz = orders.getLength();

		for (int i = 0; i < orderSz; i++) {

			Element orderElement = (Element) orders.item(i);

			Order order = new Order();

			String orderId = xOrderID.evaluate(orderElement);
			order.setTxnId(orderId);

			order.setTimestamp(xTimestamp.evaluate(orderElement));
			order.setLastModified(xModified.evaluate(orderElement));
			String platform = Config.getInstance().getProperty("order.platform.default", "");
			order.setPlatform(platform);
			String orderNumber = xOrderNum.evaluate(orderElement);
			order.setOrderNumber(orderNumber);
			// orderId is the platform text followed by the record number. For example, platform
			// "EB" and record number "1234" give "EB1234".
			order.setOrderId(order.getPlatform() + order.getOrderNumber());

			String buyerId = xBuyerUserID.evaluate(orderElement);

			order.setBuyerUserId(buyerId);

			String countryCode = xCountry.evaluate(orderElement);
			order.setShippingAddress_CountryCode(countryCode);
			// The eight address lines are joined in the order name, street 1, street 2, city,
			// state, postal code, country name and phone, each followed by the system line
			// separator. An absent element adds an empty line, and the index selects the matching
			// setter.
			StringBuilder address = new StringBuilder();
			int addressSz = xAddress.length;
			for (int j = 0; j < addressSz; j++) {
				String addressLine = xAddress[j].evaluate(orderElement);
				address = address.append(addressLine + System.getProperty("line.separator"));
				if (j == 0) {
					order.setShippingAddress_Name(addressLine);
				}
				if (j == 1) {
					order.setShippingAddress_Street1(addressLine);
				}
				if (j == 2) {
					order.setShippingAddress_Street2(addressLine);
				}
				if (j == 3) {
					order.setShippingAddress_CityName(addressLine);
				}
				if (j == 4) {
					order.setShippingAddress_State(addressLine);
				}
				if (j == 5) {
					order.setShippingAddress_PostalCode(addressLine);
				}
				if (j == 6) {
					order.setShippingAddress_CountryName(addressLine);
				}
				if (j == 7) {
					order.setShippingAddress_Phone(addressLine);
				}

			}
			order.setShippingAddress(address.toString());

			// Quantity and surcharge are summed over every transaction of the order, including
			// transactions not found in txnMap.
			int totalQty = 0;
			double totalSurcharge = 0;

			boolean hasLines = false;
			NodeList txn = (NodeList) xOrderTxn.evaluate(orderElement, XPathConstants.NODESET);
			int txnSz = txn.getLength();
			for (int k = 0; k < txnSz; k++) {
				Element txnElement = (Element) txn.item(k);

				// lineNumber is the transaction's sales record number, which is the key txnMap
				// uses.
				String lineNumber = xLineNum.evaluate(txnElement);

				// An empty or non-numeric quantity counts as 0; the same holds for the surcharge
				// below.
				String strQty = xLineQty.evaluate(txnElement);
				int qty = 0;
				try {
					qty = Integer.parseInt(strQty);
				} catch (Exception ex) {
				}
				totalQty += qty;
				String strSurcharge = xLineSurcharge.evaluate(txnElement);
				double surcharge = 0;
				try {
					surcharge = Double.parseDouble(strSurcharge);
				} catch (Exception ex) {
				}
				totalSurcharge += surcharge;
				// Only transactions downloaded by fetchEBayTransactions are merged. Site and buyer
				// details are copied from the transaction, so when several transactions match, the
				// last one's values win.
				Order lineOrder = txnMap.get(lineNumber);
				if (lineOrder != null) {
					hasLines = true;

					order.setTxnSiteId(lineOrder.getTxnSiteId());
					// This replaces the configured default platform set above, and the order id
					// built from it.
					order.setPlatform(lineOrder.getPlatform());
					order.setOrderId(order.getPlatform() + order.getOrderNumber());
					order.setBuyereBayGoodStanding(lineOrder.getBuyereBayGoodStanding());
					order.setBuyerEmailId(lineOrder.getBuyerEmailId());
					order.setBuyerFeedbackScore(lineOrder.getBuyerFeedbackScore());
					order.setBuyerFeedbackRatingStar(lineOrder.getBuyerFeedbackRatingStar());
					order.setBuyerIDVerified(lineOrder.getBuyerIDVerified());
					order.setBuyerPositiveFeedbackPercent(lineOrder.getBuyerPositiveFeedbackPercent());
					order.setBuyerSite(lineOrder.getBuyerSite());
					order.setBuyerStatus(lineOrder.getBuyerStatus());

					// The transaction's single line is its raw transaction element, which moves
					// into this order under the transaction's record number.
					order.addOrderLine(lineNumber, lineOrder.getOrderLines().get(0));// expecting one line item only
					// Removing the transaction stops updateOrders from also processing it as an
					// order of its own.
					txnMap.remove(lineNumber);
				}
			}
			// An order with no downloaded transaction is discarded here, so the later steps see
			// only orders with transactions from this run.
			if (hasLines) {
				String shippingCcy = xShippingCcy.evaluate(orderElement);
				String strShipping = xShippingServiceCost.evaluate(orderElement);
				double shipping = 0;
				try {
					shipping = Double.parseDouble(strShipping);
				} catch (Exception ex) {
				}
				String strAdditionalShipping = xShippingServiceAdditionalCost.evaluate(orderElement);
				double additional = 0;
				try {
					additional = Double.parseDouble(strAdditionalShipping);
				} catch (Exception ex) {
				}

				String strInsurance = xInsuranceFee.evaluate(orderElement);
				double insurance = 0;
				try {
					insurance = Double.parseDouble(strInsurance);

				} catch (Exception ex) {
				}

				String strCod = xCODCost.evaluate(orderElement);
				double cod = 0;
				try {
					cod = Double.parseDouble(strCod);
				} catch (Exception ex) {
				}

				// Example: shipping 5.00, additional 2.00, total quantity 3, insurance 1.00, total
				// surcharge 0.50 and no COD give 5 + 2 × 2 + 1 + 0.5 + 0 = 10.5, which is stored
				// as "10.5".
				double shippingAmt = shipping + (additional * (totalQty - 1)) + insurance + totalSurcharge + cod;
				order.setShippingCcy(shippingCcy);
				order.setShippingAmt(String.valueOf(shippingAmt));

				String salesTaxAmount = xSalesTaxAmount.evaluate(orderElement);
				double salesTax = 0;
				try {
					salesTax = Double.parseDouble(salesTaxAmount);
				} catch (Exception ex) {
				}
				order.setSalesTaxAmt(String.valueOf(salesTax));

				// Stored next to any remaining single transactions; an existing entry with the
				// same record number is replaced.
				txnMap.put(order.getOrderNumber(), order);

			}
		}

	}

	/**
	 * Pages through the seller's transactions and turns each one into a one-line Order. The Order
	 * carries the buyer, address, shipping and tax figures, and its line is the raw transaction
	 * element. Paging works as in fetchSellerList.
	 */
	private void fetchEBayTransactions() throws XPathExpressionException, TransformerConfigurationException,
	    TransformerException, ParserConfigurationException, SAXException, IOException {

		GetSellerTransactions call = new GetSellerTransactions();

		int currentPage = 1;
		boolean hasMoreTxns = false;
		XPath xPath = XPathFactory.newInstance().newXPath();

		XPathExpression xMoreTxns = xPath.compile("/GetSellerTransactionsResponse/HasMoreTransactions");
		xPath.compile("/GetSellerTransactionsResponse/PageNumber");
		XPathExpression xTxn = xPath.compile("/GetSellerTransactionsResponse/TransactionArray/Transaction");
		XPathExpression xTxnID = xPath.compile("TransactionID");
		XPathExpression xTimestamp = xPath.compile("CreatedDate");
		XPathExpression xModified = xPath.compile("Status/LastTimeModified");
		XPathExpression xPlatform = xPath.compile("Platform");
		XPathExpression xSiteID = xPath.compile("TransactionSiteID");
		XPathExpression xOrderNum = xPath.compile("ShippingDetails/SellingManagerSalesRecordNumber");
		XPathExpression xBuyerUserID = xPath.compile("Buyer/UserID");
		XPathExpression xBuyerStanding = xPath.compile("Buyer/eBayGoodStanding");
		XPathExpression xBuyerEmail = xPath.compile("Buyer/Email");
		XPathExpression xBuyerScore = xPath.compile("Buyer/FeedbackScore");
		XPathExpression xBuyerStar = xPath.compile("Buyer/FeedbackRatingStar");
		XPathExpression xBuyerVerified = xPath.compile("Buyer/IDVerified");
		XPathExpression xBuyerPercent = xPath.compile("Buyer/PositiveFeedbackPercent");
		XPathExpression xBuyerSite = xPath.compile("Buyer/Site");
		XPathExpression xBuyerStatus = xPath.compile("Buyer/Status");
		XPathExpression xCountry = xPath.compile("Buyer/BuyerInfo/ShippingAddress/Country");
		XPathExpression xAddress[] = new XPathExpression[] { xPath.compile("Buyer/BuyerInfo/ShippingAddress/Name"),
		        xPath.compile("Buyer/BuyerInfo/ShippingAddress/Street1"),
		        xPath.compile("Buyer/BuyerInfo/ShippingAddress/Street2"),
		        xPath.compile("Buyer/BuyerInfo/ShippingAddress/CityName"),
		        xPath.compile("Buyer/BuyerInfo/ShippingAddress/StateOrProvince"),
		        xPath.compile("Buyer/BuyerInfo/ShippingAddress/PostalCode"),
		        xPath.compile("Buyer/BuyerInfo/ShippingAddress/CountryName"),
		        xPath.compile("Buyer/BuyerInfo/ShippingAddress/Phone") };
		XPathExpression xShippingCcy = xPath.compile("ShippingServiceSelected/ShippingServiceCost/@currencyID");
		XPathExpression xShippingServiceCost = xPath.compile("ShippingServiceSelected/ShippingServiceCost");
		XPathExpression xShippingServiceAdditionalCost = xPath.compile("ShippingServiceSelected/ShippingServiceAdditionalCost");
		XPathExpression xInsuranceFee = xPath.compile("ShippingDetails/InsuranceFee");
		XPathExpression xCODCost = xPath.compile("ShippingDetails/CODCost");
		XPathExpression xLineQty = xPath.compile("QuantityPurchased");
		XPathExpression xLineSurcharge = xPath.compile("ShippingServiceSelected/ShippingSurcharge");
		XPathExpression xSalesTaxAmount = xPath.compile("ShippingDetails/SalesTax/SalesTaxAmount");

		do {
			call.setPageNumber(currentPage++);
			call.execute();
			Document response = call.getResponse();
			if (response == null) {
				throw new IllegalStateException();
			}
			Element root = response.getDocumentElement();

			try {
				hasMoreTxns = Boolean.parseBoolean(xMoreTxns.evaluate(root));
			} catch (Exception ex) {
			}

			NodeList txns = (NodeList) xTxn.evaluate(root, XPathConstants.NODESET);

			int txnSz = txns.getLength();

			for (int i = 0; i < txnSz; i++) {
				Element txn = (Element) txns.item(i);

				Order order = new Order();
				String txnId = xTxnID.evaluate(txn);
				order.setTxnId(txnId);
				String timeStamp = xTimestamp.evaluate(txn);
				order.setTimestamp(timeStamp);
				String lastModified = xModified.evaluate(txn);
				order.setLastModified(lastModified);

				String orderNumber = xOrderNum.evaluate(txn);
				order.setOrderNumber(orderNumber);

				String buyerId = xBuyerUserID.evaluate(txn);
				order.setBuyerUserId(buyerId);

				String countryCode = xCountry.evaluate(txn);
				order.setShippingAddress_CountryCode(countryCode);
				StringBuilder address = new StringBuilder();
				int addressSz = xAddress.length;
				for (int j = 0; j < addressSz; j++) {
					String addressLine = xAddress[j].evaluate(txn);
					address = address.append(addressLine + System.getProperty("line.separator"));
					if (j == 0) {
						order.setShippingAddress_Name(addressLine);
					}
					if (j == 1) {
						order.setShippingAddress_Street1(addressLine);
					}
					if (j == 2) {
						order.setShippingAddress_Street2(addressLine);
					}
					if (j == 3) {
						order.setShippingAddress_CityName(addressLine);
					}
					if (j == 4) {
						order.setShippingAddress_State(addressLine);
					}
					if (j == 5) {
						order.setShippingAddress_PostalCode(addressLine);
					}
					if (j == 6) {
						order.setShippingAddress_CountryName(addressLine);
					}
					if (j == 7) {
						order.setShippingAddress_Phone(addressLine);
					}

				}

				order.setShippingAddress(address.toString());

				String siteId = xSiteID.evaluate(txn);
				order.setTxnSiteId(siteId);
				String platform = xPlatform.evaluate(txn);
				order.setPlatform(platform);
				// Unlike fetchEBayOrders, the platform here comes from the transaction's own
				// Platform element.
				order.setOrderId(order.getPlatform() + order.getOrderNumber());

				String buyereBayGoodStanding = xBuyerStanding.evaluate(txn);
				order.setBuyereBayGoodStanding(buyereBayGoodStanding);
				String buyerEmailId = xBuyerEmail.evaluate(txn);
				order.setBuyerEmailId(buyerEmailId);
				String buyerFeedbackScore = xBuyerScore.evaluate(txn);
				order.setBuyerFeedbackScore(buyerFeedbackScore);
				String buyerFeedbackRatingStar = xBuyerStar.evaluate(txn);
				order.setBuyerFeedbackRatingStar(buyerFeedbackRatingStar);
				String buyerIDVerified = xBuyerVerified.evaluate(txn);
				order.setBuyerIDVerified(buyerIDVerified);
				String buyerPositiveFeedbackPercent = xBuyerPercent.evaluate(txn);
				order.setBuyerPositiveFeedbackPercent(buyerPositiveFeedbackPercent);
				String buyerSite = xBuyerSite.evaluate(txn);
				order.setBuyerSite(buyerSite);
				String buyerStatus = xBuyerStatus.evaluate(txn);
				order.setBuyerStatus(buyerStatus);
				String strSurcharge = xLineSurcharge.evaluate(txn);
				double surcharge = 0;
				try {
					surcharge = Double.parseDouble(strSurcharge);
				} catch (Exception ex) {
				}

				String strQty = xLineQty.evaluate(txn);
				int qty = 0;
				try {
					qty = Integer.parseInt(strQty);
				} catch (Exception ex) {
				}
				String shippingCcy = xShippingCcy.evaluate(txn);

				String strShipping = xShippingServiceCost.evaluate(txn);
				double shipping = 0;
				try {
					shipping = Double.parseDouble(strShipping);
				} catch (Exception ex) {
				}
				String strAdditionalShipping = xShippingServiceAdditionalCost.evaluate(txn);
				double additional = 0;
				try {
					additional = Double.parseDouble(strAdditionalShipping);
				} catch (Exception ex) {
				}

				String strInsurance = xInsuranceFee.evaluate(txn);
				double insurance = 0;
				try {
					insurance = Double.parseDouble(strInsurance);

				} catch (Exception ex) {
				}

				String strCod = xCODCost.evaluate(txn);
				double cod = 0;
				try {
					cod = Double.parseDouble(strCod);
				} catch (Exception ex) {
				}

				// the additional cost applies to every unit after the first
				double shippingAmt = shipping + (additional * (qty - 1)) + insurance + surcharge + cod;
				order.setShippingCcy(shippingCcy);
				// With ShippingServiceCost 4.00, additional 1.50, quantity 2 and no insurance,
				// surcharge or COD, the amount is 4 + 1.5 × 1 = 5.5, stored as "5.5".
				order.setShippingAmt(String.valueOf(shippingAmt));

				String salesTaxAmount = xSalesTaxAmount.evaluate(txn);
				double salesTax = 0;
				try {
					salesTax = Double.parseDouble(salesTaxAmount);
				} catch (Exception ex) {
				}
				order.setSalesTaxAmt(String.valueOf(salesTax));

				// The element itself is kept as the line, so fetchEBayOrders can move it and
				// updateOrders and associateItems can read items, prices and status from it later.
				order.addOrderLine(order.getOrderNumber(), txn);
				// A later transaction with the same record number replaces the earlier one in
				// txnMap.
				txnMap.put(order.getOrderNumber(), order);

			}

		} while (hasMoreTxns);

	}

	/**
	 * For each order still in txnMap, this merges it into a stored order if it is a new line of
	 * one and rebuilds its lines as Items. It then sets the status flags, inserts or refreshes the
	 * order, and lists it in orderMap when it is paid and not yet notified. Any failure propagates
	 * to execute, which sets errors.
	 */
	private void updateOrders() throws XPathExpressionException, TransformerConfigurationException,
	    TransformerException, ParserConfigurationException, SAXException, IOException {
		XPath xPath = XPathFactory.newInstance().newXPath();

		XPathExpression xShippingService = xPath.compile("ShippingServiceSelected/ShippingService");
		XPathExpression xCompleteStatus = xPath.compile("Status/CompleteStatus");
		XPathExpression xPaid = xPath.compile("PaidTime");
		XPathExpression xShipped = xPath.compile("ShippedTime");
		Map<String, Order> orders = new HashMap<String, Order>();
		// Iterate over a copy because checkOrderInStore puts entries into txnMap and removes them
		// during the loop. Changing the map being iterated would throw
		// ConcurrentModificationException. An entry that checkOrderInStore has since taken out of
		// txnMap was moved into a saved order, so it is skipped here.
		orders.putAll(txnMap);
		for (Order ord : orders.values()) {
			if (!txnMap.containsKey(ord.getOrderNumber())) {
				continue;
			}
			Order order = checkOrderInStore(ord);
			// The transaction elements are copied out before the lines are reset, because
			// associateItems rebuilds the lines as Item objects from those elements.
			Object[] txns = order.getOrderLines().toArray();

			order.setOrderLines(null);

			int sz = 0;
			if (txns != null) {
				sz = txns.length;
			}
			boolean orderInStore = false;
			for (int i = 0; i < sz; i++) {
				Element txn = (Element) txns[i];
				// Each transaction overwrites the service, checkout status, paid time and shipped
				// time, so a multi-line order ends up with the last line's values.
				String shippingService = xShippingService.evaluate(txn);
				order.setShippingService(shippingService);
				String complete = xCompleteStatus.evaluate(txn);
				order.setCheckout(complete);

				String paidTime = xPaid.evaluate(txn);
				order.setPaidTime(paidTime);

				String shippedTime = xShipped.evaluate(txn);
				order.setShippedTime(shippedTime);
				orderInStore = associateItems(order, txn);
			}
			// The flag passed to saveOrder is the one from setOrderStatus, which checks the store
			// by orderId. It replaces the value returned by associateItems.
			orderInStore = setOrderStatus(order);

			// saveOrder inserts only orders not yet in the store, and lists stored ones as well.
			saveOrder(order, orderInStore);
		}

	}

	// if the order has a single line, it may have been picked up, fetch that
	// and check if the order id belongs to any existing order in the data store
	// and change the transaction collection map (txnMap)
	private Order checkOrderInStore(Order order) {
		Order savedOrder = order;
		// A single line may be a new transaction belonging to an order saved on an earlier run. In
		// that case the saved order is returned instead, with every line of it that was downloaded
		// this run moved over from txnMap. Otherwise the downloaded order is returned.
		if (order.getOrderLines().size() == 1) {// picked up a single line item
			// The item is looked up by the order's record number, which for a single transaction
			// is that transaction's own record number.
			Item item = orderDao.fetchItem(order.getOrderNumber());
			if (item != null) {
				if (item.getOrderId() != null) {
					// there must be an order otherwise what is the order id of
					// the item
					savedOrder = orderDao.fetchOrder(item.getOrderId());
					// The number comparison excludes the case where the stored order is this same
					// order; in that case the downloaded order is returned.
					if (savedOrder != null && !savedOrder.getOrderNumber().equals(order.getOrderNumber())) {
						// found matching order, now fetch all items and add to
						// this order(it already contains one item - 'order')
						// before that add the order to txnMap
						txnMap.put(savedOrder.getOrderNumber(), savedOrder);
						List<Item> lines = orderDao.fetchItems(savedOrder.getOrderId());
						for (Item line : lines) {
							String lineNumber = line.getLineNumber();

							Order txnOrder = txnMap.get(lineNumber);
							if (txnOrder != null) {
								// getOrderLine returns the transaction element that
								// fetchEBayTransactions or fetchEBayOrders stored under that
								// record number.
								savedOrder.addOrderLine(lineNumber, txnOrder.getOrderLine(lineNumber));
								txnMap.remove(lineNumber);

							}
						}
						return savedOrder;
					}

				}
			}
		}
		return order;
	}

	/**
	 * Later checks overwrite the status label, so the most advanced state wins in the order
	 * checkout complete, paid, shipped. With checkout "Complete", a paid time and no shipped time,
	 * the status is the paid label. A non-empty shipped time also marks the shipment as notified,
	 * which keeps saveOrder from listing the order. Returns true only when the order is already
	 * stored under its orderId.
	 */
	private boolean setOrderStatus(Order order) {
		boolean inStore = false;
		String statusCompleted = Config.getInstance().getProperty("transaction.completeStatus", "Complete");
		if (statusCompleted.equalsIgnoreCase(order.getCheckout())) {
			order.setComplete(true);
			order.setStatus(AppUtils.getScreenLabels().getString("checkoutCompleteStatus.text"));
		}
		if (order.getPaidTime() != null && order.getPaidTime().length() > 0) {
			order.setPaid(true);
			order.setStatus(AppUtils.getScreenLabels().getString("paidStatus.text"));
		}
		if (order.getShippedTime() != null && order.getShippedTime().length() > 0) {
			order.setDispatched(true);
			order.setShipmentNotified(true);
			order.setStatus(AppUtils.getScreenLabels().getString("shipmentStatusNotified.text"));
		}
		// Values kept only in the store (notified time, notes, invoice time, pack type, dispatch)
		// are copied over so the refresh does not wipe them.
		Order savedOrder = orderDao.fetchOrder(order.getOrderId());
		if (savedOrder != null) {
			inStore = true;
			order.setNotifiedTime(savedOrder.getNotifiedTime());
			order.setNotes(savedOrder.getNotes());
			order.setInvoiceTime(savedOrder.getInvoiceTime());
			order.setPackType(savedOrder.getPackType());
			// Dispatched is never cleared by a download: a stored true stays true.
			order.setDispatched(order.isDispatched() || savedOrder.isDispatched());
			String savedStatus = savedOrder.getStatus();
			// A stored status is kept unless this download shows the order as shipped.
			if (!order.isShipmentNotified() && (savedStatus != null && savedStatus.length() > 0)) {
				order.setStatus(savedStatus);
			}
			// previousStatus is set only on a change, for example from a stored paid status to the
			// shipped label.
			if (!order.getStatus().equals(savedOrder.getStatus())) {
				order.setPreviousStatus(savedOrder.getStatus());
			}
			// Writes the merged order back at once, so saveOrder reads these values when it
			// fetches the order again.
			commitState(order);
		}
		return inStore;
	}

	/**
	 * A new order is inserted only when paid, but its shipping service is collected whether or not
	 * it is paid. A stored order that is not yet notified takes back its status, previous status
	 * and dispatched flag from the store.
	 */
	private void saveOrder(Order order, boolean orderInStore) {
		if (!orderInStore) {

			if (order.isPaid()) {
				orderDao.insert(order);
			}
			if (order.getShippingService() != null && order.getShippingService().length() > 0) {
				services.add(order.getShippingService());
			}
		} else {
			if (!order.isShipmentNotified()) {
				// This reads the order as commitState just wrote it in setOrderStatus.
				Order savedOrder = orderDao.fetchOrder(order.getOrderId());
				order.setPreviousStatus(savedOrder.getPreviousStatus());
				order.setStatus(savedOrder.getStatus());
				order.setDispatched(savedOrder.isDispatched());
			}
		}
		// Only paid orders whose shipment is not yet notified reach orderMap, keyed by record
		// number; a duplicate number replaces the earlier entry.
		if (order.isPaid() && !order.isShipmentNotified()) {
			orderMap.put(order.getOrderNumber(), order);
		}
	}

	/**
	 * Builds one Item per Item element of the transaction and adds it to the order. Returns false
	 * if any item was not yet stored for this order's orderId.
	 */
	private boolean associateItems(Order order, Element txn) throws XPathExpressionException,
	    TransformerConfigurationException, TransformerException, ParserConfigurationException, SAXException, IOException {
		boolean orderInStore = true;
		XPath xPath = XPathFactory.newInstance().newXPath();
		XPathExpression xItem = xPath.compile("Item");
		XPathExpression xItemID = xPath.compile("ItemID");
		XPathExpression xListing = xPath.compile("ListingType");
		XPathExpression xAttrs = xPath.compile("/GetItemResponse/Item/AttributeSetArray/AttributeSet/Attribute");
		XPathExpression xAttrID = xPath.compile("@attributeID");
		XPathExpression xAttrValue = xPath.compile("Value/ValueLiteral");
		XPathExpression xItemTitle = xPath.compile("/GetItemResponse/Item/Title");
		XPathExpression xQty = xPath.compile("QuantityPurchased");
		XPathExpression xLineNum = xPath.compile("ShippingDetails/SellingManagerSalesRecordNumber");
		XPathExpression xPrice = xPath.compile("SellingStatus/CurrentPrice");
		XPathExpression xPriceCcy = xPath.compile("SellingStatus/CurrentPrice/@currencyID");
		XPathExpression xAmount = xPath.compile("TransactionPrice");
		XPathExpression xAmountCcy = xPath.compile("TransactionPrice/@currencyID");
		xPath.compile("ShippingServiceSelected/ShippingInsuranceCost");
		XPathExpression xShipping = xPath.compile("ShippingServiceSelected/ShippingServiceCost");
		XPathExpression xShippingCcy = xPath.compile("ShippingServiceSelected/ShippingServiceCost/@currencyID");

		NodeList items = (NodeList) xItem.evaluate(txn, XPathConstants.NODESET);

		int itemCount = items.getLength();

		for (int c = 0; c < itemCount; c++) {
			Element txnItem = (Element) items.item(c);

			String itemId = xItemID.evaluate(txnItem);

			Item line = null;
			// A line already stored for this order keeps its stored line number and quantity; only
			// the price and shipping fields below are refreshed.
			line = orderDao.fetchItem(order.getOrderId(), itemId);
			if (line == null) {
				orderInStore = false;
				// For a new line, the listing store is tried before calling GetItem, which saves a
				// request for each item already known.
				line = bringItemFromStore(itemId);
				if (line == null) {
					// need to go fetch item details.
					line = new Item();
					line.setItemId(itemId);
					line.setListingType(xListing.evaluate(txnItem));
					Document itemDoc = fetchItemDetails(itemId);
					if (itemDoc == null) {
						// The exception propagates through updateOrders to execute, which reports
						// it and sets errors.
						throw new IllegalStateException();
					}
					line.setName(xItemTitle.evaluate(itemDoc.getDocumentElement()));
					NodeList attrList = (NodeList) xAttrs.evaluate(itemDoc.getDocumentElement(), XPathConstants.NODESET);
					int attrCount = attrList.getLength();
					// Example: title "Lamp" with attribute values "Red" and "Large" gives "Lamp",
					// a line separator, then "Red, Large".
					StringBuffer detail = new StringBuffer(line.getName() + System.getProperty("line.separator"));
					for (int k = 0; k < attrCount; k++) {
						Element attr = (Element) attrList.item(k);

						String key = xAttrID.evaluate(attr);
						String value = xAttrValue.evaluate(attr);
						line.addAttribute(key, value);
						detail.append((k > 0 ? ", " : "") + value);
					}
					line.setDetail(detail.toString());
					putItemInStore(line);
				}
				line.setLineNumber(xLineNum.evaluate(txn));
				line.setQty(xQty.evaluate(txn));
			}
			// Price and its currency come from the Item element, while the transaction amount and
			// shipping cost come from the enclosing transaction.
			line.setPrice(xPrice.evaluate(txnItem));
			line.setPriceCcy(xPriceCcy.evaluate(txnItem));
			line.setAmount(xAmount.evaluate(txn));
			line.setAmountCcy(xAmountCcy.evaluate(txn));
			line.setShippingCost(xShipping.evaluate(txn));
			line.setShippingCcy(xShippingCcy.evaluate(txn));
			order.addOrderLine(line);

		}
		return orderInStore;
	}

	private void putItemInStore(Item item) {
		listingDao.update(item);
	}

	private Item bringItemFromStore(String itemId) {
		return listingDao.fetchItem(itemId);
	}

	/**
	 * Returns a live view of orderMap, so later removeOrder calls show in it. With SortOrder ASC,
	 * the default in any case, keys come in descending order; otherwise they come ascending. Keys
	 * are strings, so "9", "10" and "100" sort ascending as "10", "100", "9".
	 */
	public Collection<Order> getOrders() {
		Collection<Order> orders = null;
		String sortmode = Config.getInstance().getProperty("SortOrder", SORT_ASC);
		if (SORT_ASC.equalsIgnoreCase(sortmode)) {
			orders = orderMap.descendingMap().values();
		} else {
			orders = orderMap.values();
		}
		return orders;
	}

	public Iterator<Order> getOrderListIterator() {
		return getOrders().iterator();
	}

	/**
	 * Looks up by sales record number, which is the orderMap key, not by orderId.
	 */
	public Order findOrder(String id) {

		return orderMap.get(id);
	}

	public void removeOrder(String id) {
		orderMap.remove(id);
	}

	/**
	 * Returns null when no listed order has the given record number.
	 */
	public Item findItem(String orderid, String itemid) {
		Item item = null;
		Order order = findOrder(orderid);
		if (order != null) {
			item = (Item) order.getOrderLine(itemid);
		}
		return item;
	}

	public void commitState(Item item) {
		orderDao.update(item);
	}

	/**
	 * setOrderStatus uses this to persist a refreshed order that merges the stored fields.
	 */
	public void commitState(Order order) {
		orderDao.update(order);
	}

}
