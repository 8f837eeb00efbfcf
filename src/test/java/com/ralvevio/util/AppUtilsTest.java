/*
 * Checks how AppUtils.getOrderStatus rates an order from its lines: 1 for packed, -1 for a problem
 * and 0 for still open. Orders are built from DayReportTest line items, each packed or not,
 * collected or not and with a status.
 */
package com.ralvevio.util;

import static com.ralvevio.report.DayReportTest.line;
import static org.junit.Assert.assertEquals;

import com.ralvevio.action.Item;
import com.ralvevio.action.Order;

import org.junit.Test;

public class AppUtilsTest {

	/**
	 * An order with only the given lines; nothing else is set.
	 */
	static Order order(Item... lines) {
		Order order = new Order();
		for (Item line : lines) order.addOrderLine(line);
		return order;
	}

	@Test
	public void orderStatusIsPackedProblemOrOpen() {
		// An order with no lines counts as packed.
		assertEquals(1, AppUtils.getOrderStatus(order()));
		assertEquals(1, AppUtils.getOrderStatus(order(line("1", true, false, "Packed"), line("2", true, true, ""))));
		// A line put aside with a status, neither packed nor collected, is a problem.
		assertEquals(-1, AppUtils.getOrderStatus(order(line("1", true, false, "Packed"), line("2", false, false, "Damaged"))));
		// A collected line that is not packed keeps the order open, even beside a packed line.
		assertEquals(0, AppUtils.getOrderStatus(order(line("1", false, true, "Collected"), line("2", true, false, ""))));
		assertEquals(0, AppUtils.getOrderStatus(order(line("1", false, false, ""))));
	}
}
