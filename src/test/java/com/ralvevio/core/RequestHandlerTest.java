/*
 * Checks that a request template is sent with the given element values filled in. The test reads
 * the sent bytes back through the same handler and looks up the values by XPath.
 */
package com.ralvevio.core;

import static org.junit.Assert.assertEquals;

import com.ralvevio.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Document;

public class RequestHandlerTest {

	@Test
	public void aRequestTemplateIsSentWithItsElementsReplaced() throws Exception {
		RequestHandler handler = RequestHandlerFactory.getInstance().newXMLRequestHandler();
		Properties elements = new Properties();
		elements.setProperty("eBayAuthToken", "T-1");
		elements.setProperty("PageNumber", "3");
		elements.setProperty("ModTimeFrom", "2026-12-01T00:00:00.000Z");
		ByteArrayOutputStream sent = new ByteArrayOutputStream();

		// The template path is relative to the working directory, and each property key names the
		// element whose text it supplies.
		handler.sendRequest(new FileInputStream("resources/requests/GetSellerTransactions.xml"), sent, elements);

		// responses and requests carry eBay's default namespace and are read with plain paths
		Document doc = handler.read(new ByteArrayInputStream(sent.toByteArray()));
		// An absolute path, a descendant path and a bare element name must each find their value
		// in the sent document.
		assertEquals("T-1", CommonUtils.getXmlNodeText("/GetSellerTransactionsRequest/RequesterCredentials/eBayAuthToken", doc));
		assertEquals("3", CommonUtils.getXmlNodeText("//Pagination/PageNumber", doc));
		assertEquals("2026-12-01T00:00:00.000Z", CommonUtils.getXmlNodeText("ModTimeFrom", doc));
	}
}
