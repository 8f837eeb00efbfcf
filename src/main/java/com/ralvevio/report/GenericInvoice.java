/*
 * Renders one order as invoice XML and hands this object to InvoicePrinter. getXmlString writes
 * the seller from the user's address, the buyer from the order's shipping address, one element per
 * order line, then a summary. Address lines are filtered by the active JComSpex selections, or all
 * shown when no spex is set. Line amounts are summed into the subtotal field while the items are
 * written, so the summary figures depend on the item loop having run first.
 */
package com.ralvevio.report;

import com.ralvevio.action.InvoicePrinter;
import com.ralvevio.action.Item;
import com.ralvevio.action.Order;
import com.ralvevio.action.User;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.core.XMLCharEscHandler;
import com.ralvevio.util.Config;
import com.ralvevio.util.PostcodeAnalyzer;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.print.PrintException;

public class GenericInvoice implements Invoice {
    
    /**
     * Source of the seller lines; getSenderAddressLines reads it, so set it through setUser or the
     * two-argument constructor before building XML.
     */
    private User user;
    private Order order;
    protected Config config = Config.getInstance();

    /**
     * Running sum of qty × amount per line, added to by updateTotals inside getXmlString.
     */
    private double subtotal;
    /**
     * Summed from line shipping costs by updateTotals, then replaced by the order-level shipping
     * amount in getShippingTotal before the grand total is taken.
     */
    private double shipping;
    private double discount;
    /**
     * Built lazily from the configured number pattern by initAmountFormatter; every method that
     * formats an amount calls that first.
     */
    private DecimalFormat amountFormatter;
    private JComSpex activeSpex;
    
    public GenericInvoice(Order order) {
        this.order = order;
    }
    
    public GenericInvoice(Order order, User user) {
    	this(order);
    	setUser(user);
    }
    
    public Order getBaseOrder() {
    	return order;
    }

    public void setUser(User user) {
    	this.user = user;
    }
    
    public User getUser() {
    	return this.user;
    }
    
    public void setSpex(JComSpex spex) {
    	activeSpex = spex;
    }
    
    public JComSpex getSpex() {
    	return activeSpex;
    }
    
    @Override
    public void generate() throws PrintException {
    	// Uses the printer spex registered as defaultInvoicePrinter.
    	generate(new LayoutSpexManager().getPrinterSpex("defaultInvoicePrinter"));
    }
    
    @Override
    public void generate(PrinterSpex pspex) throws PrintException {
    	try {
    		String output = config.getProperty("com.ralvevio.action.Invoice.output");
    		// The output property has no default. If it is missing, MessageFormat throws, and that
    		// is passed on as a PrintException like any other failure.
    		String filename = MessageFormat.format(output, new Object [] {order.getOrderNumber()});
			// With a pattern such as Invoice_{0}.pdf, the file name becomes Invoice_ followed by
			// the order number.
			InvoicePrinter.print(this, filename, pspex);
		} catch (Exception e) {
			throw new PrintException(e);
		}
    }
    
    public String getXmlString() {
        String ccySymbol = "";
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        xml.append("<Invoice>");
        addSellerElement(xml);
        addBuyerElement(xml);
        xml.append("<Items>");
        List<Item> lines = order.getOrderLines();
        for (Item line: lines) {
            xml.append("<Item>");
            xml.append("<Number>");
            xml.append(XMLCharEscHandler.parseTextNode(line.getItemId()));
            xml.append("</Number>");
            xml.append("<Name>");
            xml.append(XMLCharEscHandler.parseTextNode(line.getDetail()));
            xml.append("</Name>");
            xml.append("<Qty>");
            xml.append(line.getQty());
            xml.append("</Qty>");
            // The currency code is looked up in config to get a display symbol, and codes with no
            // entry give an empty prefix. The price is written as received, without the amount
            // formatter.
            String ccy = line.getPriceCcy();
            if (ccy != null) {
            	ccySymbol = config.getProperty(ccy, "");
            }
            xml.append("<Price>");
            xml.append(ccySymbol +  line.getPrice());
            xml.append("</Price>");
            // Cleared so that a line without an amount currency gets no symbol carried over from
            // its price.
            ccySymbol = "";
            ccy = line.getAmountCcy();
            if (ccy != null) {
            	ccySymbol = config.getProperty(ccy, "");
            }
            xml.append("<Amount>");
            // Amount is qty × amount, e.g. "2" and "4.50" give 9.00. A value that doesn't parse
            // counts as 0.
            initAmountFormatter();
            xml.append(ccySymbol + amountFormatter.format(calcAmount(line)));
            xml.append("</Amount>");
            xml.append("</Item>");
            // The symbol left in ccySymbol from the last line's amount prefixes every summary
            // value below; with no lines it is empty.
            updateTotals(line);
        }
        xml.append("</Items>");
        xml.append("<Summary>");
        String sourcePattern = config.getProperty("com.ralvevio.connect.Invoice." +
                "source.timepattern", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String targetPattern = config.getProperty("com.ralvevio.connect.Invoice." +
                "target.timepattern", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern(sourcePattern);
        Date dt = null;
        try {
        	// If the invoice time doesn't fit the source pattern, the parse fails and no
        	// InvoiceDate element is written. With both default patterns the date comes out
        	// unchanged, since 'Z' is a literal letter and both steps use the formatter's default
        	// time zone.
        	dt = sdf.parse(order.getInvoiceTime());
        } catch (Exception eat) {}
        if (dt != null) {
        	sdf.applyPattern(targetPattern);
        	String dts = sdf.format(dt);
        	xml.append("<InvoiceDate>");
        	xml.append(dts);
        	xml.append("</InvoiceDate>");
        }
        xml.append("<RecordNumber>");
        xml.append(order.getOrderNumber());
        xml.append("</RecordNumber>");
        xml.append("<Subtotal>");
        xml.append(ccySymbol + getSubtotal());
        xml.append("</Subtotal>");
        xml.append("<Postage>");
        xml.append(ccySymbol + getShippingTotal());
        xml.append("</Postage>");
        // Sales tax is written only when it parses to a value above 0, and it is not added into
        // the grand total.
        String salesTax = getSalesTax();
        if (salesTax != null) {
        	xml.append("<SalesTax>");
        	xml.append(ccySymbol + salesTax);
        	xml.append("</SalesTax>");
        }
        xml.append("<Total>");
        xml.append(ccySymbol + getGrandTotal());
        xml.append("</Total>");
        xml.append("</Summary>");
        xml.append("</Invoice>");
        return xml.toString();
    }

    /**
     * Upper-cases in the default locale, so some letters depend on the machine's locale; null
     * passes through unchanged.
     */
    private String toUpperCase(String value) {
    	String result = value;
    	if (value != null) {
    		result = value.toUpperCase(Locale.getDefault());
    	}
    	return result;
    }
    
    /**
     * Both strings are parsed as doubles, so qty may be fractional; the product is not rounded
     * here, only by the formatter.
     */
    private double calcAmount(Item line) {
    	double qty = 0D;
		try {
			qty = Double.parseDouble(line.getQty());
		} catch (Exception eat) {
		}
        double amt = 0D;
		try {
			amt = Double.parseDouble(line.getAmount());
		} catch (Exception eat) {
		}
        return qty * amt;
	}

	/**
	 * Eight lines in fixed order, name first and phone last; the postcode is formatted for the
	 * order's country code.
	 */
	public String [] getShippingAddressLines() {
		String [] lines = new String [8];
	    lines[0] = order.getShippingAddress_Name();
	    lines[1] = order.getShippingAddress_Street1();
	    lines[2] = order.getShippingAddress_Street2();
	    lines[3] = order.getShippingAddress_CityName();
	    lines[4] = order.getShippingAddress_State();
	    lines[5] = PostcodeAnalyzer.format(order.getShippingAddress_PostalCode(), 
	    	order.getShippingAddress_CountryCode());
	    lines[6] = order.getShippingAddress_CountryName();
	    lines[7] = order.getShippingAddress_Phone();
	    return lines;
	}

	private void addSellerElement(StringBuffer xml) {
		String[] values = getSenderAddressLines();
		int len = values.length;
		boolean [] selection = new boolean[len];
		JComSpex spex = getSpex();
		if (spex == null) {
			for (int i = 0; i < len; i++) {
				selection[i] = true;
			}
		} else {
			// The spex selection array is used as it is and needs at least as many entries as
			// values, or addElement indexes past its end.
			selection = spex.getSenderSelection();
		}
		addElement(xml, "Seller", values, selection);
	}

	private void addBuyerElement(StringBuffer xml) {
		String[] values = getShippingAddressLines();
		int len = values.length;
		boolean [] selection = new boolean[len];
		JComSpex spex = getSpex();
		if (spex == null) {
			for (int i = 0; i < len; i++) {
				selection[i] = true;
			}
		} else {
			selection = spex.getRecipientSelection();
		}
		addElement(xml, "Buyer", values, selection);
	}

	/**
	 * The first value goes into Name when selected, and every selected value, the first included,
	 * is also written as an upper-cased AddressLine. With name and city selected, the name appears
	 * both in Name and in the first AddressLine.
	 */
	private void addElement(StringBuffer xml, String tag, String[] values, boolean [] selection) {
		xml.append("<" + tag + ">");
		int len = values.length;
		if ((len > 0) && selection[0]) {
            xml.append("<Name>");
            xml.append(XMLCharEscHandler.parseTextNode(values[0]));
            xml.append("</Name>");
		}
        xml.append("<Address>");
        for (int i = 0; i < len; i++) {
        	if (selection[i]) {
	        	appendAddressLine(xml, values[i]);
        	}
        }
		xml.append("</Address>");
		xml.append("</" + tag + ">");
	}
	
	/**
	 * Seven lines from the user in fixed order; addElement applies the sender selection to them by
	 * index.
	 */
	public String [] getSenderAddressLines() {
		String [] lines = new String[7];
		lines[0] = user.getName();
		lines[1] = user.getStreet1();
		lines[2] = user.getStreet2();
		lines[3] = user.getCity();
		lines[4] = user.getState();
		lines[5] = user.getPostalCode();
		lines[6] = user.getCountry();
	    return lines;
	}

	private void appendAddressLine(StringBuffer xml, String address) {
		xml.append("<AddressLine>");
		xml.append(XMLCharEscHandler.parseTextNode(toUpperCase(address)));
	    xml.append("</AddressLine>");
	}

	private void updateTotals(Item line) {
		subtotal += calcAmount(line);
		// As in calcAmount, a shipping cost that doesn't parse counts as 0.
		try {
			shipping += Double.parseDouble(line.getShippingCost());
		} catch (Exception eat) {
		}
	}

	private void initAmountFormatter() {
		if (amountFormatter == null) {
	        String pattern = config.getProperty("com.ralvevio.connect." +
	     	        "Invoice.numberformat", "#,##0.00");
	        amountFormatter = new DecimalFormat(pattern);
		}
	}
	
	private String getSubtotal() {
		initAmountFormatter();
		return amountFormatter.format(subtotal);
	}
	
	private String getSalesTax() {
		String salesTaxAmt = null;
		initAmountFormatter();
		double salesTax = 0D;
		try {
			salesTax = Double.parseDouble(order.getSalesTaxAmt());
		} catch (Exception eat) {}
		if (salesTax > 0D) {
			salesTaxAmt = amountFormatter.format(salesTax);
		}
		return salesTaxAmt;
	}
	
	/**
	 * Sets shipping to the order's shipping amount, or 0 if it doesn't parse, in place of what
	 * updateTotals summed from the lines; getGrandTotal uses the value left here.
	 */
	private String getShippingTotal() {
		initAmountFormatter();
		shipping = 0D;
		try {
			shipping = Double.parseDouble(order.getShippingAmt());
		} catch (Exception eat) {}
		return amountFormatter.format(shipping);
	}

	private String getGrandTotal() {
		initAmountFormatter();
		// Example: subtotal 9.00 and shipping 3.50 with discount 0 give 12.50, which the default
		// pattern formats as 12.50.
		return amountFormatter.format(subtotal + discount + shipping);
	}

}
