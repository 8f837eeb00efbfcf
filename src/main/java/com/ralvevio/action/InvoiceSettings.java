/*
 * Single lazily created instance that keeps one LayoutDAO and passes settings reads and writes
 * straight to it.
 */
package com.ralvevio.action;

import com.ralvevio.dao.LayoutDAO;

import java.util.Map;

/**
 * <p>
 * InvoiceSettings
 * </p>
 * <p>
 * The access point to the invoices' master table.
 * </p>
 */
public class InvoiceSettings {
  public static final String ID_PSPEX_INVOICE = "defaultInvoicePrinter";
  private LayoutDAO dao = new LayoutDAO();
  private static InvoiceSettings me = null;
  
  private InvoiceSettings() {}
  
  public static InvoiceSettings getInstance() {
    if (me == null) {
      me = new InvoiceSettings();
    }
    return me;
  }
  
  public LayoutDAO getDao() {
    return dao;
  }
  
  /**
   * When this map is null, InvoicePrinter prints the default header with no logo.
   */
  public Map<String,String> fetchSettings() {
    return dao.fetchInvoiceHeaderLayout();
  }
  
  public void saveSettings(Map<String,Object> settings) {
    dao.update(settings);
  }
}
