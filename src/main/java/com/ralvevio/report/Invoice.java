/*
 * Declares what an invoice report exposes: its order, XML form and layout spex.
 */
package com.ralvevio.report;

import com.ralvevio.action.Order;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.Report;

public interface Invoice extends Report {

	Order getBaseOrder();
	
	String getXmlString();
	
	void setSpex(JComSpex spex);
	
	JComSpex getSpex();
	
}
