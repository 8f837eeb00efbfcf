/*
 * Checks how ResultPage derives the current page and the page count, reading the second argument
 * as the total count, the third as the one-based start and the fourth as the page size.
 */
package com.ralvevio.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultPageTest {

	@Test
	public void pageNumbersFollowTheStartAndThePageSize() {
		// Start 26 with 25 per page falls in items 26 to 50, so it is page 2.
		assertEquals(2, new ResultPage(null, 60, 26, 25).getPage());
		assertEquals(1, new ResultPage(null, 60, 1, 25).getPage());
		// 60 items at 25 per page round up to 3 pages; exactly 50 give 2, and no items give 0
		// pages.
		assertEquals(3, new ResultPage(null, 60, 51, 25).getTotalPages());
		assertEquals(2, new ResultPage(null, 50, 26, 25).getTotalPages());
		assertEquals(0, new ResultPage(null, 0, 1, 25).getTotalPages());
		// A page size of 0 puts everything on one page.
		assertEquals(1, new ResultPage(null, 60, 1, 0).getPage());
		assertEquals(1, new ResultPage(null, 60, 1, 0).getTotalPages());
	}
}
