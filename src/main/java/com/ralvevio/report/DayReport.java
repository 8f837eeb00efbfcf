/*
 * Builds a day summary of orders in four stages: delivered today, dispatched but not notified, not
 * yet dispatched, and item-level pending work. The first three query OrderDAO through fetchOrders,
 * adding one extra criterion per configured item type, and render counts using the marker fields.
 * getXmlString and getHtmlString set those markers before calling the same stage methods, so the
 * markers are shared state that decides the output format. generate(PrinterSpex) passes the XML
 * and a configured template to JComSpexPrinter.
 */
package com.ralvevio.report;

import com.ralvevio.action.Item;
import com.ralvevio.action.Order;
import com.ralvevio.core.JComSpexPrinter;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.core.Report;
import com.ralvevio.dao.OrderDAO;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.Config;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.print.PrintException;

public class DayReport implements Report {

	public static final int DAY_SUMMARY = 0; 
	public static final int DAY_DELIVERY = 1;
	public static final int PENDING_DELIVERY = 2;
	public static final int PENDING_DISPATCHES = 3;
	public static final int PENDING_ITEMS = 4;
	
	protected Config config = Config.getInstance();
	protected ResourceBundle resourceMap = AppUtils.getScreenLabels();
	protected OrderDAO dao = new OrderDAO();
	protected String line0Begin = "";
	protected String line0End = "";
	protected String line1Begin = "";
	protected String line1End = "";
	protected String blockBegin = "";
	protected String blockEnd = "";
	
	public DayReport() {
		
	}
	
	/**
	 * Returns a DayReport for DAY_SUMMARY and a DayDeliveries for DAY_DELIVERY; every other id,
	 * including the three pending ones, yields null.
	 */
	public static DayReport getInstance(int id) {
		DayReport report = null;
		switch (id) {
		case DAY_SUMMARY:
			report = new DayReport();
			break;
		case DAY_DELIVERY:
			report = new DayDeliveries();
			break;
		case PENDING_DELIVERY:
			break;
		case PENDING_DISPATCHES:
			break;
		case PENDING_ITEMS:
			break;
		default:
		}
		return report;
	}
	
	public void generate() {
		// Disabled
	}
	
	public void generate(PrinterSpex pspex) throws PrintException {
		try {
			String output = config.getProperty("com.ralvevio.action.DayReport.output",
					"DayReport_{0}.pdf");
			String filename = MessageFormat.format(output, new Object [] {getNow()});
			String style = config.getProperty("com.ralvevio.action.DayReport.template", "");
			JComSpexPrinter.print(style, getXmlString(), filename, pspex);
		} catch (Exception e) {
			throw new PrintException(e);
		}
	}
	
	/**
	 * Supplies the {0} value for the output file name; DayDeliveries uses it too.
	 */
	protected Object getNow() {
		return AppUtils.getNowString();
	}
	
	public String getXmlString() {
		blockBegin = "<Block>";
		blockEnd = "</Block>";
		line0Begin = "<Line level=\"0\">";
		line0End = "</Line>";
		line1Begin = "<Line level=\"1\">";
		line1End = "</Line>";

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<Report>");
		sb.append("<Summary>");
		sb.append(getDelivered());
		sb.append(getDispatched());
		sb.append(getPacked());
		sb.append(getPending());
		sb.append("</Summary>");
		sb.append("</Report>");
		return sb.toString();
	}
	
	/**
	 * Runs the same stages as the XML form but with HTML markers; line1Begin is empty, so item
	 * lines are plain text ending in a line break.
	 */
	public String getHtmlString() {
		blockBegin = "<p>";
		blockEnd = "</p><br/>";
		line0Begin = "<b>";
		line0End = "</b><br/>";
		line1Begin = "";
		line1End = "<br/>";
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append(getDelivered());
		sb.append(getDispatched());
		sb.append(getPacked());
		sb.append(getPending());
		sb.append("</html>");
		return sb.toString();
	}

	/**
	 * Matches orders whose notifiedTime starts with today's date in yyyy-MM-dd form, using a
	 * trailing * wildcard in the query value.
	 */
	protected StringBuilder getDelivered() {
		String today = AppUtils.getSourceDateString(new Date(), "yyyy-MM-dd");
		String[][] query = {{"shipmentNotified", "true"}, {"notifiedTime", today + "*"}};
		return buildPackingBlock(query, "DayReport.line.delivered.text");
	}
	
	protected StringBuilder getDispatched() {
		String[][] query = {{"dispatched", "true"}, {"shipmentNotified", "false"}};
		return buildPackingBlock(query, "DayReport.line.dispatched.text");
	}
	
	protected StringBuilder getPacked() {
		String[][] query = {{"dispatched", "false"}};
		return buildPackingBlock(query, "DayReport.line.packed.text");
	}
	
	protected StringBuilder getPending() {
		// Counts are keyed by status text; the order of the lines written below follows HashMap
		// iteration and is not fixed.
		Map<String, Integer> counts = new HashMap<String, Integer>();
		List<Order> orders = dao.fetchUnshippedOrders();
		for (Order order: orders) {
			List<Item> items = order.getOrderLines();
			for (Item item: items) {
    			Integer count = null;
    			String status = item.getStatus();
    			// An uncollected item counts under its own status, or under the waiting label when
    			// the status is null or empty. A collected item counts under the waiting label
    			// only if its order is not yet packed, and is skipped otherwise. Example: an order
    			// with an item of status A, an item with empty status, and a collected item while
    			// unpacked gives A: 1 and waiting: 2.
    			if (!item.isCollected()) {
    				if ((status != null) && (status.length() > 0)) {
    					count = counts.get(status);
	    				if (count == null) {
	    					count = new Integer (1);
	    				} else {
	    					count = new Integer (count.intValue() + 1);
	    				}
    				} else {
    					status = resourceMap.getString("DayReport.line.waiting.text");
    					count = counts.get(status);
	    				if (count == null) {
	    					count = new Integer(1);
	    				} else {
	    					count = new Integer(count.intValue() + 1);
	    				}
    				}
    				counts.put(status, count);
    			} else {
    				// In packages
    				if (!order.isPacked()) {
    					// Waiting packing
    					status = resourceMap.getString("DayReport.line.waiting.text");
    					count = counts.get(status);
	    				if (count == null) {
	    					count = new Integer(1);
	    				} else {
	    					count = new Integer(count.intValue() + 1);
	    				}
    					counts.put(status, count);
    				}
    			}
    		}
		}
		StringBuilder block = new StringBuilder (blockBegin);
		StringBuilder lines = new StringBuilder();
		int total = 0;
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			int count = entry.getValue();
			String line = entry.getKey() + ": " + count;
			lines.append(line1Begin + line + line1End);
			total += count;
		}
		// The pending headline carries the sum of all counts and comes before the per-status
		// lines.
		String line = MessageFormat.format(
				resourceMap.getString("DayReport.line.pending.text"), total);
		block.append(line0Begin + line + line0End);
		block.append(lines);
		block.append(blockEnd);
		return block;
	}

	protected StringBuilder buildPackingBlock(String[][] query, String blockey) {
		return buildBlock(query, blockey, "packType", "packedItemMenu");
	}
	
	/**
	 * Reads item names from itemKey.1, itemKey.2 and onward, stopping at the first missing index,
	 * so a gap hides later items. Each item's count takes one fetch. A final fetch with the
	 * packedItemButton label adds an others line only when it matches at least one order. The
	 * headline with the total is written before the item lines.
	 */
	protected StringBuilder buildBlock(String[][] query, String blockey, String searchKey, String itemKey) {
		StringBuilder block = new StringBuilder(blockBegin);
		StringBuilder lines = new StringBuilder();
		int total = 0;
		int i = 1;
		String itemMenu = null;
		while ((itemMenu = config.getProperty(itemKey + "." + i++)) != null) {
			List<Order> orders = fetchOrders(query, searchKey, itemMenu);
			int count = orders.size();
			String line = itemMenu + ": " + count;
			lines.append(line1Begin + line + line1End);
			total += count;
		}
		List<Order> orders = fetchOrders(query, searchKey, 
				resourceMap.getString("packedItemButton.text"));
		int count = orders.size();
		if (count > 0) {
			String restline = MessageFormat.format(
					resourceMap.getString("DayReport.line.others.text"), count);
			lines.append(line1Begin + restline + line1End);
			total += count;
		}
		String line = MessageFormat.format(resourceMap.getString(blockey), total);
		block.append(line0Begin + line + line0End);
		block.append(lines);
		block.append(blockEnd);
		return block;
	}

	protected List<Order> fetchOrders(String[][] query, String searchKey, String item) {
		int l = 0;
		if (query != null) {
			l = query.length;
		}
		// Copies the caller's criteria and appends one row pairing searchKey with the item, so
		// {{dispatched,false}} becomes {{dispatched,false},{packType,item}}; a null query gives a
		// single-row query. Only the first page of up to 10000 orders is fetched, so counts stop
		// at that size.
		String[][] requery = new String[l + 1][2];
		for (int j = 0; j < l; j++) {
			requery[j] = query[j];
		}
		requery[l][0] = searchKey;
		requery[l][1] = item;
		return (List<Order>)(dao.fetchOrdersPage(requery, 1, 10000, false).getResult());
	}
}
