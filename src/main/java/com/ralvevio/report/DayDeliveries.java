/*
 * Produces the daily deliveries report, in which the XML holds only orders notified as shipped
 * today, grouped by packing item type, with one detail line per order. It reuses DayReport's
 * queries and fetchOrders and overrides buildBlock. Each item type becomes its own block with a
 * summary count and the matching orders, followed by a last block with the day total. The XML goes
 * with a configured template to JComSpexPrinter.
 */
package com.ralvevio.report;

import com.ralvevio.action.Order;
import com.ralvevio.core.JComSpexPrinter;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.util.AppUtils;

import java.text.MessageFormat;
import java.util.List;
import java.util.TreeSet;

import javax.print.PrintException;

public class DayDeliveries extends DayReport {
	
	public DayDeliveries() {
		super();
	}
	
	/**
	 * Does nothing; output only happens through generate(PrinterSpex).
	 */
	public void generate() {
		// Disabled
	}
	
	public void generate(PrinterSpex pspex) throws PrintException {
		try {
			String output = config.getProperty("com.ralvevio.action.DayDeliveries.output",
					"DayDeliveries_{0}.pdf");
			// The output pattern's {0} is replaced by getNow(), so the default gives
			// DayDeliveries_ followed by the current time string and .pdf. Any exception while
			// formatting or printing is rethrown wrapped in a PrintException.
			String filename = MessageFormat.format(output, new Object [] {getNow()});
			String style = config.getProperty("com.ralvevio.action.DayDeliveries.template", "");
			JComSpexPrinter.print(style, getXmlString(), filename, pspex);
		} catch (Exception e) {
			throw new PrintException(e);
		}
	}
	
	public String getXmlString() {
		// The markers must be set before getDelivered runs, because buildBlock reads these fields
		// as it writes.
		blockBegin = "<Block>";
		blockEnd = "</Block>";
		line0Begin = "<Line level=\"0\">";
		line0End = "</Line>";
		line1Begin = "<Line level=\"1\">";
		line1End = "</Line>";

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<Report>");
		sb.append(getDelivered());
		sb.append("</Report>");
		return sb.toString();
	}

	/**
	 * Each configured item, read from itemKey.1, itemKey.2 and on until the first missing index,
	 * gets its own block even when its count is zero. The others block appears only if some order
	 * matches the packedItemButton label. Unlike the base version, the total goes in a last block
	 * after the item blocks, formatted with the blockey resource.
	 */
	protected StringBuilder buildBlock(String[][] query, String blockey, String searchKey, String itemKey) {
		StringBuilder report = new StringBuilder();
		int total = 0;
		int i = 1;
		String itemMenu = null;
		while ((itemMenu = config.getProperty(itemKey + "." + i++)) != null) {
			StringBuilder block = new StringBuilder(blockBegin);
			StringBuilder summary = new StringBuilder("<Summary>");
			List<Order> orders = fetchOrders(query, searchKey, itemMenu);
			int count = orders.size();
			String line = itemMenu + ": " + count;
			summary.append(line1Begin + line + line1End);
			total += count;
			summary.append("</Summary>");
			StringBuilder details = new StringBuilder("<Detail>");
			// The TreeSet sorts the orders by their natural ordering for the detail lines. Orders
			// that compare equal appear once, though the count above still uses the full list
			// size.
			for (Order order: new TreeSet<Order>(orders)) {
				StringBuilder detailLine = new StringBuilder(line0Begin);
				detailLine.append("<Column>" + order.getOrderNumber() + "</Column>");
				detailLine.append("<Column>" + AppUtils.getDisplayDateString(order.getTimestamp()) + "</Column>");
				detailLine.append("<Column>" + AppUtils.getDisplayDateString(order.getPaidTime()) + "</Column>");
				detailLine.append("<Column>" + AppUtils.getDisplayDateString(order.getNotifiedTime()) + "</Column>");
				detailLine.append(line0End);
				details.append(detailLine);
			}
			details.append("</Detail>");
			block.append(summary);
			block.append(details);
			block.append(blockEnd);
			report.append(block);
		}
		List<Order> orders = fetchOrders(query, searchKey, 
				resourceMap.getString("packedItemButton.text"));
		int count = orders.size();
		if (count > 0) {
			String restline = MessageFormat.format(
					resourceMap.getString("DayReport.line.others.text"), count);
			StringBuilder block = new StringBuilder(blockBegin);
			StringBuilder summary = new StringBuilder("<Summary>");
			summary.append(line1Begin + restline + line1End);
			summary.append("</Summary>");
			total += count;
			StringBuilder details = new StringBuilder("<Detail>");
			for (Order order: new TreeSet<Order>(orders)) {
				StringBuilder detailLine = new StringBuilder(line0Begin);
				detailLine.append("<Column>" + order.getOrderNumber() + "</Column>");
				detailLine.append("<Column>" + AppUtils.getDisplayDateString(order.getTimestamp()) + "</Column>");
				detailLine.append("<Column>" + AppUtils.getDisplayDateString(order.getPaidTime()) + "</Column>");
				detailLine.append("<Column>" + AppUtils.getDisplayDateString(order.getNotifiedTime()) + "</Column>");
				detailLine.append(line0End);
				details.append(detailLine);
			}
			details.append("</Detail>");
			block.append(summary);
			block.append(details);
			block.append(blockEnd);
			report.append(block);
		}
		String line = MessageFormat.format(resourceMap.getString(blockey), total);
		StringBuilder block = new StringBuilder(blockBegin);
		block.append(line0Begin + line + line0End);
		block.append(blockEnd);
		report.append(block);
		return report;
	}
}
