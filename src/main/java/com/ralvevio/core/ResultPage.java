package com.ralvevio.core;

/**
 * One page of a result: the page's rows (a List or a Map), the total number of matches, the
 * 1-based position of the first row and the page size. A page size of 0 means everything is on
 * one page.
 */
public class ResultPage {

	private Object result;
	private int totalCount;
	private int start = 1;
	private int count;

	public ResultPage() {
	}

	public ResultPage(Object result, int totalCount) {
		this.result = result;
		this.totalCount = totalCount;
	}

	public ResultPage(Object result, int totalCount, int start, int count) {
		this(result, totalCount);
		this.start = start;
		this.count = count;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getStart() {
		return start;
	}

	/**
	 * 1-based: start 26 with page size 25 is page 2.
	 */
	public int getPage() {
		return (count > 0) ? ((start - 1) / count) + 1 : 1;
	}

	/**
	 * 60 matches in pages of 25 make 3 pages.
	 */
	public int getTotalPages() {
		return (count > 0) ? (totalCount + count - 1) / count : 1;
	}
}
