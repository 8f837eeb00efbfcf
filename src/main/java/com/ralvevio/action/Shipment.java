/*
 * Pairs an order with a shipped flag and sends that flag for the order through SetSaleStatus in
 * notifyShipmentStatus. The command's outcome then sets the order's shipmentNotified flag and
 * notified time. These changes are made only on the Order object and are not saved here.
 */
package com.ralvevio.action;

import com.ralvevio.connect.SetSaleStatus;
import com.ralvevio.util.AppUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class Shipment {

    /**
     * Defaults to true, so the default and one-argument constructors send a shipment, not an undo.
     */
    private boolean shipped = true;	// ship-it..!
    private Order order;

    /**
     * default constructor
     */
    public Shipment() {
    }

    /**
     * custom constructor
     */
    public Shipment(Order order) {
        setOrder(order);
    }

    /**
     * custom constructor
     */
    public Shipment(Order order, boolean shipped) {
        this(order);
        setShipped(shipped);
    }

    /**
     * @return the shipped
     */
    public boolean isShipped() {
        return shipped;
    }

    /**
     * @param shipped the shipped to set
     */
    public void setShipped(boolean shipped) {
        this.shipped = shipped;
    }

    /**
     * @return the order
     */
    public Order getOrder() {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Notifies order shipment or undo shipped (relist) as specified
     *
     * @return the result
     */
    public String notifyShipmentStatus() throws TransformerConfigurationException, TransformerException, ParserConfigurationException, SAXException, IOException {
        String result = AppUtils.getScreenLabels().getString("shipment.notification.error.text");
        // A null or undispatched order skips the call and returns the error label.
        if  ( (order != null) && order.isDispatched() ) {
            SetSaleStatus cmd = new SetSaleStatus();
            cmd.setShipped(isShipped());
            List<Item> lines = order.getOrderLines();
            int count = lines.size();
            // Several lines are sent as the order ID set to the transaction id; one line is sent
            // by item ID plus transaction ID; with no lines neither is set before execute runs.
            if ( count > 1 ) {
                cmd.setOrderID(order.getTxnId());
            } else if ( count > 0 ) {
                cmd.setItemID(lines.get(0).getItemId());
                cmd.setTxnID(order.getTxnId());
            }
            cmd.execute();
            // Record notification
            if ( order.isShipmentNotified() ) {
                order.setShipmentNotified(isShipped() || !cmd.isSuccess());
            } else {
                order.setShipmentNotified(isShipped() && cmd.isSuccess());
            }
            // Record times when notified, relisted
            if ( order.isShipmentNotified() ) {
                // A repeat notification keeps the first notified time.
                if ( (order.getNotifiedTime() == null) || (order.getNotifiedTime().length() == 0)) {
                    order.setNotifiedTime(AppUtils.getSourceDateString(new Date()));
                }
            } else {
                order.setNotifiedTime("");
            }
            result = (cmd.getResult() == null) ? result : cmd.getResult();
        }
        // The line separator is appended in every case, including to the error label.
        return result + System.getProperty("line.separator");
    }

}
