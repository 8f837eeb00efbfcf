package com.ralvevio.action;

import com.ralvevio.console.actions.PlugInManager;
import com.ralvevio.report.GenericInvoice;
import com.ralvevio.report.Invoice;
import com.ralvevio.report.ShippingLabel;
import com.ralvevio.util.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * InvoiceManager
 * </p>
 * <p>
 * Helper class used to retrieve invoices and/or shipping labels based on the
 * order's end point.  Also provides methods for setting time stamps. 
 * </p>
 */
public class InvoiceManager {

  /**
   * Helper method used to locate the appropriate invoice given 
   * the order's end point.
   * 
   * @param order - order object
   * @return invoice object.
   */
  public static Invoice getInvoice(Order order) {
    // Returns null when PlugInManager has no User for the order's platform.
    Invoice invoice = null;
    String platform = order.getPlatform();
    User user = PlugInManager.getInstance().getUser(platform);
    if (user != null) {
      invoice = new GenericInvoice(order, user);
    }
    return invoice;
  }

  /**
   * Helper method used to locate the appropriate shipping label given
   * the order's end point.
   * 
   * @param order - order object
   * @return ShippingLabel object
   */
  public static ShippingLabel getShippingLabel(Order order) {
    // Returns null when no User matches the platform, as in getInvoice.
    ShippingLabel label = null;
    String platform = order.getPlatform();
    User user = PlugInManager.getInstance().getUser(platform);
    if (user != null) {
      label = new ShippingLabel(order, user);
    }
    return label;
  }

  /**
   * Helper method to setup the order's invoice time stamp.
   * 
   * @param order - order object
   */
  public static void setInvoiceTime(Order order) {
    // The quoted 'Z' is literal text, and SimpleDateFormat uses the JVM's default time zone, not
    // UTC.
    String DTF = Config.getInstance().getProperty("com.ralvevio.connect.Invoice.source.timepattern",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    SimpleDateFormat sdf = new SimpleDateFormat(DTF);
    String now = sdf.format(new Date());
    order.setInvoiceTime(now);
  }
}
