/*
 * Checks which orders fetchOrdersPage returns for numeric filter codes, using orders dated days or
 * months back in a temporary store. insert moves an order's timestamp back, numbers reads the
 * order numbers from the first page of up to 25, and the test compares them for single codes,
 * pairs of codes and unknown codes, then checks the unshipped set.
 */
package com.ralvevio.dao;

import static org.junit.Assert.assertEquals;

import com.ralvevio.action.Order;
import com.ralvevio.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrderFiltersTest {

	@Rule
	public TemporaryFolder store = new TemporaryFolder();

	private OrderDAO dao = new OrderDAO();

	@Before
	public void useTemporaryStore() {
		System.setProperty("store.dir", store.getRoot().getPath());
	}

	/** An order placed the given number of days (or months) back. */
	void insert(String number, int field, int back, boolean paid, boolean notified) {
		// `field` is a Calendar field such as DATE or MONTH, so back = 1 with MONTH means one
		// month ago.
		Calendar when = Calendar.getInstance();
		when.add(field, -back);
		Order order = OrderDAOTest.order(number, paid, notified, 1);
		// Replaces the helper's fixed 10:00 timestamp with the shifted date, in the format that
		// AppUtils uses for source dates.
		order.setTimestamp(AppUtils.getSourceDateString(when.getTime()));
		dao.insert(order);
	}

	/**
	 * Keeps the order in which the page lists the orders, so the assertions below also check that
	 * order.
	 */
	List<String> numbers(int... filters) {
		List<String> numbers = new ArrayList<String>();
		for (Order order : (List<Order>) dao.fetchOrdersPage(filters, 1, 25, false).getResult())
			numbers.add(order.getOrderNumber());
		return numbers;
	}

	@Test
	public void periodAndStatusCodesNarrowTheOrders() {
		// 1 is today, 2 is yesterday, 3 is a month back and notified, and 4 is two months back and
		// unpaid.
		insert("1", Calendar.DATE, 0, true, false);
		insert("2", Calendar.DATE, 1, true, false);
		insert("3", Calendar.MONTH, 1, true, true);
		insert("4", Calendar.MONTH, 2, false, false);

		assertEquals(Arrays.asList("1"), numbers(100));
		assertEquals(Arrays.asList("2"), numbers(101));
		assertEquals(Arrays.asList("3"), numbers(103, 202));
		assertEquals(Arrays.asList("4"), numbers(104));
		assertEquals(Arrays.asList("1", "2", "4"), numbers(200, 201));
		// Unknown codes, such as the period "All", match every order.
		assertEquals(Arrays.asList("1", "2", "3", "4"), numbers(105, 999));
		// Code 100 alone gives 1, and the pair 200 and 201 gives 1, 2 and 4; 100 together with 201
		// gives only 1, so both codes have to hold.
		assertEquals(Arrays.asList("1"), numbers(100, 201));

		// The working set: paid and not yet notified.
		List<String> unshipped = new ArrayList<String>();
		// Compared as sets, since the test does not fix the order in which unshipped orders come
		// back.
		for (Order order : dao.fetchUnshippedOrders()) unshipped.add(order.getOrderNumber());
		assertEquals(new HashSet<String>(Arrays.asList("1", "2")), new HashSet<String>(unshipped));
	}
}
