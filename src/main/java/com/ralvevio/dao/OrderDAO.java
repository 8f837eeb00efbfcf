/*
 * Stores marketplace orders and their line items in two LuceneAdapter stores and reads them back
 * as Order and Item objects. Writes flatten an object into a field map (getOrderMap, getItemMap)
 * and pass it to add or update keyed by "id"; reads run select or selectPage with field/value
 * pairs and rebuild objects through map2Order and map2Item. Items point to their order through an
 * orderId field, and insert must run before item lookups by orderId because it is what assigns
 * that id. Orders read back never carry their lines, except in fetchUnshippedOrders, which loads
 * them with a second query per order.
 */
package com.ralvevio.dao;

import com.ralvevio.action.Item;
import com.ralvevio.action.Order;
import com.ralvevio.core.ResultPage;
import com.ralvevio.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDAO {

	/**
	 * Orders and items sit in separate stores named "orders" and "items"; the only link between
	 * them is the orderId written on each item.
	 */
	private LuceneAdapter itemstore 	= new LuceneAdapter("items");
	private LuceneAdapter orderstore 	= new LuceneAdapter ("orders");
	
	/**
	 * Writes the order record first, then one record per line, each stamped with the order id
	 * built here. The order map holds no lines, so lines exist only as separate item records.
	 */
	public void insert (Order order )
	{
		// The order id is the platform followed directly by the order number with no separator,
		// e.g. platform "1" and number "123" give "1123".
		StringBuilder sb = new StringBuilder(String.valueOf(order.getPlatform()));
		sb.append(order.getOrderNumber());
		order.setOrderId(sb.toString());
		
		List<Item> lines = order.getOrderLines();
		orderstore.add(getOrderMap(order));
		
		for (Item item: lines)
		{
			// Must run before getItemMap, which builds the item's own id from orderId and itemId.
			item.setOrderId(order.getOrderId());
			itemstore.add(getItemMap(item));
		}
	}
	
	public void update (Item item)
	{
		Map<String,Object> map = getItemMap(item);
		// The key is rebuilt from orderId, "_" and itemId, so both must be set on the item exactly
		// as they were at insert time.
		itemstore.update("id", (String)map.get("id"), map);
	}
	
	/**
	 * Rewrites the stored record whose id equals getOrderId(), so the order must carry the id that
	 * insert assigned.
	 */
	public void update (Order order)
	{
		Map<String,Object> map = getOrderMap(order);
		orderstore.update("id", (String)map.get("id"), map);
	}
	
	public Item fetchItem (String orderId, String itemId)
	{
		Item i = null;
		// Item ids are orderId, "_" and itemId, matching getItemMap. Only the first match is
		// returned, and the result is null when nothing matches.
		List<Map<String,String>> items = itemstore.select("id", orderId + "_" + itemId);
		if (items != null && items.size() > 0 )
		{
			i = map2Item(items.get(0));
		}
		return i;
	}

	/**
	 * Looks up by the stored lineNumber field and returns only the first match, or null when none
	 * is found.
	 */
	public Item fetchItem (String lineNumber )
	{
		Item i = null;
		List<Map<String,String>> items = itemstore.select("lineNumber", lineNumber);
		if (items != null && items.size() > 0 )
		{
			i = map2Item(items.get(0));
		}
		return i;
	}
	
	/**
	 * Returns every stored line whose orderId matches, in the order the store gives them; yields
	 * an empty list, never null, when select returns null.
	 */
	public List<Item> fetchItems (String orderId)
	{
		List<Item> items = new ArrayList<Item>();
		List<Map<String,String>> result = itemstore.select("orderId", orderId);
		if (result != null)
		{
			for (Map<String,String> map: result)
			{
				Item item = map2Item (map);
				items.add(item);
			}
		}
		else
			return items;
		
		return items;
	}
	
	/**
	 * Each row of query is a {field, value} pair, the same shape fetchOrders and filters2Query
	 * use; an empty list comes back when select returns null.
	 */
	public List<Item> fetchItems (String[][] query)
	{
		List<Item> items = new ArrayList<Item>();
		List<Map<String,String>> result = itemstore.select(query);
		if (result != null)
		{
			for (Map<String,String> map: result)
			{
				Item item = map2Item (map);
				items.add(item);
			}
		}
		else
			return items;
		
		return items;
	}
	
	/**
	 * Null when no order has this id; otherwise the status string last written by getOrderMap.
	 */
	public String fetchOrderStatus (String orderId)
	{
		String status = null;
		
		Order order = fetchOrder(orderId);
		if (order != null)
		{
			status = order.getStatus();
		}
		return status;
	}
	
	/**
	 * Matches the record id, i.e. the platform-plus-number value set by insert, and keeps only the
	 * first hit.
	 */
	public Order fetchOrder (String orderId)
	{
		Order order = null;
		
		List<Order> orders = fetchOrders("id",orderId);
		if ( orders != null && orders.size() > 0)
		{
			order = orders.get(0);
		}
		
		return order;
	}
	
	/**
	 * getOrderMap writes allorders = "true" on every order, so this pair selects every order saved
	 * through this class.
	 */
	public List <Order> fetchOrders ()
	{
		return fetchOrders("allorders", "true");
	}
	
	/**
	 * Wraps a single pair as a one-row query so every order read goes through
	 * fetchOrders(String[][]).
	 */
	public List <Order> fetchOrders (String field, String value)
	{
		String[][] query = {{field, value}};
		return fetchOrders (query);
	}
		
	/**
	 * Rows are converted one by one with map2Order; the returned orders have no lines attached.
	 */
	public List <Order> fetchOrders (String [][] query)
	{
		List<Order> orders 				= new ArrayList<Order>();
		
		List<Map<String,String>> result = orderstore.select(query);
		
		if ( result != null)
		{
			for (Map<String,String> map: result)
			{
				Order order = map2Order(map);
				orders.add(order);
			}
		}
		else
			return orders;
		
		return orders;
	}
	
	/**
	 * Unshipped means paid = "true" and shipmentNotified = "false"; both are compared as the
	 * strings getOrderMap writes from the booleans.
	 */
	public List<Order> fetchUnshippedOrders () {
		String [][] query ={{"paid","true"}, {"shipmentNotified","false"}};
		
		List<Order> orders = fetchOrders (query);
		
		// Issues one item query per order to fill in its lines, so cost grows with the number of
		// orders returned.
		for (Order order: orders) {
			order.setOrderLines( fetchItems(order.getOrderId()));
		}
		
		return orders;
	}

	/**
	 * pageNumber is 1-based; the list in the returned page holds Order objects, and an empty page
	 * built from an empty list and 0 is returned when the store gives no rows.
	 */
	public ResultPage fetchOrdersPage (String [][] query, int pageNumber, int pageSize, boolean desc)
	{
		List<Order> orders 				= new ArrayList<Order>();
		ResultPage rp 						= new ResultPage(orders,0);
		
		// The start position is 1-based: page 3 with pageSize 20 gives (3-1)*20 + 1 = 41. Results
		// are sorted by orderNumber, descending when desc is true.
		ResultPage page 				= orderstore.selectPage(query, (((pageNumber-1)*pageSize) + 1), pageSize, "orderNumber",desc);
		List<Map<String,String>> result = (List<Map<String,String>>)page.getResult();
		
		if ( result != null)
		{
			for (Map<String,String> map: result)
			{
				Order order = map2Order(map);
				orders.add(order);
			}
			// Swaps the raw row maps in the store's page for Order objects, so callers can cast
			// the result to a list of orders.
			page.setResult(orders);
			rp = page;
		}
		else
			return rp;
		
		return rp;
	}
	
	/**
	 * A null filter array means all orders; otherwise each code becomes one query pair via
	 * filters2Query.
	 */
	public ResultPage fetchOrdersPage (int[] filters, int pageNumber, int pageSize, boolean desc)
	{
		ResultPage rp = null;
		
		if (filters == null)
		{
			String [][] query = {{"allorders","true"}};
			rp = fetchOrdersPage(query, pageNumber, pageSize, desc);
		}
		else
		{
			String [][] query = filters2Query (filters);
			rp = fetchOrdersPage(query, pageNumber, pageSize, desc);
		}
		return rp;
	}
	
	/**
	 * Maps each filter code to one {field, value} pair at the same index, so the query has exactly
	 * as many rows as filters. Date codes 100 to 104 give a timestamp value made of a formatted
	 * date followed by "*"; 200 to 202 set allorders or shipmentNotified; any other code falls
	 * back to allorders = "true".
	 */
	private String [][] filters2Query (int[] filters)
	{
		String [][] query = new String[filters.length][2];
		int l = filters.length;
		
		for( int i = 0 ; i < l; i++)
		{
			switch(filters[i])
			{
				case 100: // today
				{
					// Matches on the current day's yyyy-MM-dd text plus "*".
					Date date = new Date();
					String today = AppUtils.getSourceDateString(date,"yyyy-MM-dd");
					query[i][0] = "timestamp";
					query[i][1] = today+"*";
					break;
				}
				case 101: // yesterday
				{
					Calendar calendar= Calendar.getInstance();
					calendar.setTime(new Date());
					// Calendar.add moves across month and year boundaries, so the first of a month
					// yields the last day of the previous month.
					calendar.add(Calendar.DATE, -1);
					String yest = AppUtils.getSourceDateString(calendar.getTime(),"yyyy-MM-dd");
					query[i][0] = "timestamp";
					query[i][1] = yest+"*";
					break;
				}
				case 102: // this month
				{
					// Month filters use only yyyy-MM, so the pattern spans the whole calendar
					// month.
					String month = AppUtils.getSourceDateString(new Date(),"yyyy-MM");
					query[i][0] = "timestamp";
					query[i][1] = month+"*";
					break;
				}
				case 103: // last month
				{
					Calendar calendar= Calendar.getInstance();
					calendar.setTime(new Date());
					// Subtracting months also rolls the year back when needed, e.g. January
					// becomes December of the previous year.
					calendar.add(Calendar.MONTH, -1);
					String month = AppUtils.getSourceDateString(calendar.getTime(),"yyyy-MM");
					query[i][0] = "timestamp";
					query[i][1] = month+"*";
					break;
				}
				case 104: // two months ago
				{
					Calendar calendar= Calendar.getInstance();
					calendar.setTime(new Date());
					calendar.add(Calendar.MONTH, -2);
					String month = AppUtils.getSourceDateString(calendar.getTime(),"yyyy-MM");
					query[i][0] = "timestamp";
					query[i][1] = month+"*";
					break;
				}
				case 201: // unshipped
				{
					query[i][0] = "shipmentNotified";
					query[i][1] = "false";
					break;
				}
				case 202: // shipped
				{
					query[i][0] = "shipmentNotified";
					query[i][1] = "true";
					break;
				}
				case 200: // all orders
				{
					query[i][0] = "allorders";
					query[i][1] = "true";
					break;
				}
				// Unknown codes give the same pair as code 200 rather than failing.
				default:
				{
					query[i][0] = "allorders";
					query[i][1] = "true";
				}
			
			
			}
		}
		
		return query;
	}
	
	/**
	 * Inverse of getItemMap; the stored "id" key is not read back, since orderId and itemId are
	 * restored separately.
	 */
	private Item map2Item (Map<String,String> map)
	{
		Item i = new Item();
		i.setOrderId(map.get("orderId"));
		i.setItemId(map.get("itemId"));
		i.setLineNumber(map.get("lineNumber"));
		i.setListingType(map.get("listing"));
		i.setName(map.get("name"));
		i.setDetail(map.get("detail"));
		i.setQty(map.get("qty"));
		i.setPrice(map.get("price"));
		i.setPriceCcy(map.get("priceCcy"));
		i.setAmount(map.get("amount"));
		i.setAmountCcy(map.get("amountCcy"));
		i.setShippingCost(map.get("shippingCost"));
		i.setShippingCcy (map.get("shippingCcy"));
		i.setStatus(map.get("status"));
		i.setNotes(map.get("notes"));
		i.setPreviousStatus(map.get("previousstatus"));
				
		// Boolean.parseBoolean returns false for null or anything other than "true" in any case,
		// so a missing flag reads as false.
		i.setPacked(Boolean.parseBoolean(map.get("packed")));
		i.setCollected(Boolean.parseBoolean(map.get("collected")));
		
		return i;
	}
	
	/**
	 * Keys here must stay in step with map2Item and with the fields queried elsewhere: orderId,
	 * lineNumber and id.
	 */
	private Map<String,Object> getItemMap (Item item)
	{
		Map<String,Object>  m = new HashMap<String,Object>();
		
		// Some fields go in as a two-element array of value and Boolean true instead of a plain
		// value; the flag is handed to LuceneAdapter unchanged.
		m.put("orderId", new Object[] {item.getOrderId(), new Boolean(true)});
		m.put("itemId", item.getItemId());
		m.put("lineNumber", new Object[] {item.getLineNumber(), new Boolean(true)});
		m.put("listing", item.getListingType());
		m.put("name", item.getName());
		m.put("detail", item.getDetail());
		m.put("qty", item.getQty());
		m.put("price", item.getPrice());
		m.put("priceCcy", item.getPriceCcy());
		m.put("amount", item.getAmount());
		m.put("amountCcy", item.getAmountCcy());
		m.put("shippingCost", item.getShippingCost());
		m.put("shippingCcy", item.getShippingCcy());
		m.put("previousstatus", item.getPreviousStatus());
		
		m.put("status", new Object[] {item.getStatus(), true});
		m.put("notes", item.getNotes());
		// Booleans are stored as the strings "true" or "false", which map2Item turns back with
		// parseBoolean.
		m.put("packed", new Object[]{String.valueOf(item.isPacked()),true});
		m.put("collected", new Object[]{String.valueOf(item.isCollected()),true});
		
		// E.g. orderId "1123" and itemId "55" give "1123_55", the same key fetchItem(orderId,
		// itemId) rebuilds.
		m.put("id", item.getOrderId() + "_" + item.getItemId());
		
		return m;
	}

	
	
	/**
	 * Inverse of getOrderMap; the order id comes from the record's "id" key, and the lines are not
	 * loaded.
	 */
	private Order map2Order (Map<String,String> map)
	{
		Order order = new Order();
		order.setOrderId(map.get("id"));
		order.setOrderNumber(map.get("orderNumber"));
		order.setPlatform(map.get("platform"));
		order.setTxnId(map.get("txnId"));
		order.setTxnSiteId(map.get("txnSiteId"));
		
		order.setTimestamp(map.get("timestamp"));
		order.setLastModified(map.get("lastmodified"));
		order.setInvoiceTime(map.get("invoicetime"));
		
		order.setShippingAddress_Name(map.get("shippingAddress_Name"));
		order.setShippingAddress_Street1(map.get("shippingAddress_Street1"));
		order.setShippingAddress_Street2(map.get("shippingAddress_Street2"));
		order.setShippingAddress_CityName(map.get("shippingAddress_CityName"));
		order.setShippingAddress_State(map.get("shippingAddress_State"));
		order.setShippingAddress_CountryCode(map.get("shippingAddress_CountryCode"));
		order.setShippingAddress_CountryName(map.get("shippingAddress_CountryName"));
		order.setShippingAddress_PostalCode(map.get("shippingAddress_PostalCode"));
		order.setShippingAddress_Phone(map.get("shippingAddress_Phone"));
		order.setShippingAddress(map.get("shippingAddress"));
		
		order.setBuyerUserId(map.get("buyerUserId"));
		order.setBuyerEmailId(map.get("buyerEmailId"));
		order.setBuyerSite(map.get("buyerSite"));
		order.setBuyerStatus(map.get("buyerStatus"));
		
		order.setBuyereBayGoodStanding(map.get("buyereBayGoodStanding"));
		order.setBuyerFeedbackRatingStar(map.get("buyerFeedbackRatingStar"));
		order.setBuyerFeedbackScore(map.get("buyerFeedbackScore"));
		order.setBuyerIDVerified(map.get("buyerIDVerified"));
		order.setBuyerPositiveFeedbackPercent(map.get("buyerPositiveFeedbackPercent"));
		order.setNotes (map.get("notes"));
		order.setPreviousStatus(map.get("previousstatus"));
		
		
		order.setCheckout(map.get("checkout"));
		order.setPackType(map.get("packType"));
		order.setStatus(map.get("status"));
		
		order.setPaidTime(map.get("paidTime"));
		order.setNotifiedTime(map.get("notifiedTime"));
		order.setShippedTime(map.get("shippedTime"));
		
		order.setShippingService(map.get("shippingService"));
		order.setShippingCcy(map.get("shippingCcy"));
		order.setShippingAmt(map.get("shippingAmt"));
		order.setSalesTaxAmt(map.get("salesTaxAmt"));
		// Flags written as "true"/"false" strings by getOrderMap are turned back into booleans; a
		// missing value becomes false.
		order.setComplete(Boolean.parseBoolean(map.get("complete")));
		order.setPaid(Boolean.parseBoolean(map.get("paid")));
		order.setDispatched(Boolean.parseBoolean(map.get("dispatched")));
		order.setShipmentNotified(Boolean.parseBoolean(map.get("shipmentNotified")));
		return order;
	}
	
	/**
	 * Field names must match map2Order and every query pair in this class, notably id, paid,
	 * shipmentNotified, timestamp and allorders.
	 */
	private Map<String, Object> getOrderMap (Order order)
	{
		Map<String, Object> m = new HashMap<String, Object>();
		
		m.put("id", order.getOrderId());
		m.put("orderNumber", new Object[] {order.getOrderNumber(),new Boolean(true)});
		m.put("platform", new Object[] {order.getPlatform(),new Boolean(true)});
		m.put("txnId", order.getTxnId());
		m.put("txnSiteId", order.getTxnSiteId());
		
		m.put("timestamp", new Object[] {order.getTimestamp(),new Boolean(true)});
		m.put("lastmodified", new Object[] {order.getLastModified(),new Boolean(true)});
		m.put("invoicetime", order.getInvoiceTime());
		
		m.put("shippingAddress_Name", order.getShippingAddress_Name());
		m.put("shippingAddress_Street1", order.getShippingAddress_Street1());
		m.put("shippingAddress_Street2", order.getShippingAddress_Street2());
		m.put("shippingAddress_CityName", order.getShippingAddress_CityName());
		m.put("shippingAddress_State", order.getShippingAddress_State());
		m.put("shippingAddress_CountryCode", order.getShippingAddress_CountryCode());
		m.put("shippingAddress_CountryName", order.getShippingAddress_CountryName());
		m.put("shippingAddress_PostalCode", order.getShippingAddress_PostalCode());
		m.put("shippingAddress_Phone", order.getShippingAddress_Phone());
		m.put("shippingAddress", order.getShippingAddress());
		
		m.put("buyerUserId", order.getBuyerUserId());
		m.put("buyerEmailId", order.getBuyerEmailId());
		m.put("buyerSite", order.getBuyerSite());
		m.put("buyerStatus", order.getBuyerStatus());
		
		m.put("buyereBayGoodStanding", order.getBuyereBayGoodStanding());
		m.put("buyerFeedbackRatingStar", order.getBuyerFeedbackRatingStar());
		m.put("buyerFeedbackScore", order.getBuyerFeedbackScore());
		m.put("buyerIDVerified", order.getBuyerIDVerified());
		m.put("buyerPositiveFeedbackPercent", order.getBuyerPositiveFeedbackPercent());
		
		m.put("notes", order.getNotes());
		m.put("previousstatus", order.getPreviousStatus());
		m.put("packType", new Object[] {order.getPackType(),true});
		m.put("status",  new Object[] {order.getStatus(),true});
		m.put("checkout", order.getCheckout());
		m.put("paidTime", order.getPaidTime());
		m.put("notifiedTime", new Object[] {order.getNotifiedTime(),new Boolean(true)});
		
		m.put("shippedTime", order.getShippedTime());
		m.put("shippingService", order.getShippingService());
		m.put("shippingCcy", order.getShippingCcy());
		m.put("shippingAmt", order.getShippingAmt());
		m.put("salesTaxAmt", order.getSalesTaxAmt());
		
		m.put("complete", new Object[] {String.valueOf(order.isComplete()),true});
		// paid and shipmentNotified are stored as "true"/"false" text, the exact values
		// fetchUnshippedOrders and filters 201 and 202 search for.
		m.put("paid", new Object[] {String.valueOf(order.isPaid()),true});
		m.put("dispatched", new Object[] {String.valueOf(order.isDispatched()),true});
		m.put("shipmentNotified", new Object[] {String.valueOf(order.isShipmentNotified()),true});
		
		// A constant marker on every order that lets fetchOrders() and filter 200 select all
		// orders with an ordinary field match.
		m.put("allorders", new Object[] {"true",true});
		
		return m;
	}
}
