package com.ralvevio.action;

import com.ralvevio.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Orders compare by order number only, so sorting puts them in String order of that number.
 */
public class Order implements Comparable {

    // Order Id elements
    private String orderId;
    /**
     * txnId is never null, because the field starts as "" and setTxnId maps null to "".
     * getOrderNumber relies on this when it falls back to txnId.
     */
    private String txnId = "";
    private String orderNumber;

    // Buyer's info elements
    private String platform = "";
    private String txnSiteId = "";
    private String buyerUserId = "";
    private String buyerEmailId = "";
    private String buyerFeedbackScore = "";
    private String buyerPositiveFeedbackPercent = "";
    private String buyerFeedbackRatingStar = "";
    private String buyerIDVerified = "";
    private String buyereBayGoodStanding = "";
    private String buyerSite = "";
    private String buyerStatus = "";

    // Shipping elements
    private String shippingAddress_Name = null;
    private String shippingAddress_Street1 = null;
    private String shippingAddress_Street2 = null;
    private String shippingAddress_CityName = null;
    private String shippingAddress_State = null;
    private String shippingAddress_CountryCode = null;
    private String shippingAddress_CountryName = null;
    private String shippingAddress_PostalCode = null;
    private String shippingAddress_Phone = null;
    private String shippingAddress = "";

    // Other elements
    private String timestamp = "";
    private String lastModified = "";
    private String checkout = "";
    private String packType = "";
    private String status = "";
    private String previousStatus = "";
    private String invoiceTime = "";
    private String paidTime = "";
    private String notifiedTime = "";
    private String shippedTime = "";
    private String shippingService = "";
    private boolean complete;
    private boolean paid;
    private boolean dispatched;
    private boolean shipmentNotified;

    // Order Lines and specs
    private String notes = "";
    private String shippingCcy = "";
    /**
     * Amounts are kept as text and only parsed when totals are computed, so they may hold values
     * that do not parse.
     */
    private String shippingAmt = "0.00";
    private String salesTaxAmt = "0.00";
    /**
     * Keyed by line number. isPacked and getTotalAmount cast every value to Item, so anything else
     * stored here makes them throw ClassCastException.
     */
    private Map<String, Object> orderLines = new HashMap<String, Object>();

    /**
     * @param salesTaxAmt the salesTaxAmt to set
     */
    public void setSalesTaxAmt(String salesTaxAmt) {
        this.salesTaxAmt = salesTaxAmt;
    }

    /**
     * @return the salesTaxAmt
     */
    public String getSalesTaxAmt() {
        return salesTaxAmt;
    }

    /**
     * @return the shippingAmt
     */
    public String getShippingAmt() {
        return shippingAmt;
    }

    /**
     * @param shippingAmt the shippingAmt to set
     */
    public void setShippingAmt(String shippingAmt) {
        this.shippingAmt = shippingAmt;
    }

    /**
     * @return the shippingCcy
     */
    public String getShippingCcy() {
        return shippingCcy;
    }

    /**
     * @param shippingCcy the shippingCcy to set
     */
    public void setShippingCcy(String shippingCcy) {
        this.shippingCcy = shippingCcy;
    }

    /**
     * @return the orderId
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * @param orderId the orderId to set
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * @return the txnId
     */
    public String getTxnId() {
        return txnId;
    }

    /**
     * @param txnId the transactionId to set
     */
    public void setTxnId(String txnId) {
        this.txnId = (txnId == null) ? "" : txnId;
    }

    /**
     * @param orderNumber the orderNumber to set
     */
    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * @return the orderNumber
     */
    public String getOrderNumber() {
        // A blank order number is replaced by txnId and written back to the field. After the first
        // call, a later setTxnId no longer changes it. The result is never null, but it can be "".
        if ((orderNumber == null) || (orderNumber.length() == 0)) {
            orderNumber = txnId;
        }
        return orderNumber;
    }

    /**
     * @return the platform
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * @param platform the platform to set
     */
    public void setPlatform(String platform) {
        this.platform = (platform == null) ? "" : platform;
    }

    /**
     * @return the txnSiteId
     */
    public String getTxnSiteId() {
        return txnSiteId;
    }

    /**
     * @param txnSiteId the txnSiteId to set
     */
    public void setTxnSiteId(String txnSiteId) {
        this.txnSiteId = (txnSiteId == null) ? "" : txnSiteId;
    }

    /**
     * @return the buyerUserId
     */
    public String getBuyerUserId() {
        return buyerUserId;
    }

    /**
     * @param buyerUserId the buyerUserId to set
     */
    public void setBuyerUserId(String buyerUserId) {
        this.buyerUserId = (buyerUserId == null) ? "" : buyerUserId;
    }

    /**
     * @return the buyerEmailId
     */
    public String getBuyerEmailId() {
        return buyerEmailId;
    }

    /**
     * @param buyerEmailId the buyerEmailId to set
     */
    public void setBuyerEmailId(String buyerEmailId) {
        this.buyerEmailId = (buyerEmailId == null) ? "" : buyerEmailId;
    }

    /**
     * @return the buyerFeedbackScore
     */
    public String getBuyerFeedbackScore() {
        return buyerFeedbackScore;
    }

    /**
     * @param buyerFeedbackScore the buyerFeedbackScore to set
     */
    public void setBuyerFeedbackScore(String buyerFeedbackScore) {
        this.buyerFeedbackScore = (buyerFeedbackScore == null) ? "" : buyerFeedbackScore;
    }

    /**
     * @return the buyerPositiveFeedbackPercent
     */
    public String getBuyerPositiveFeedbackPercent() {
        return buyerPositiveFeedbackPercent;
    }

    /**
     * @param buyerPositiveFeedbackPercent the buyerPositiveFeedbackPercent to set
     */
    public void setBuyerPositiveFeedbackPercent(String buyerPositiveFeedbackPercent) {
        this.buyerPositiveFeedbackPercent = (buyerPositiveFeedbackPercent == null) ? "" : buyerPositiveFeedbackPercent;
    }

    /**
     * @return the buyerFeedbackRatingStar
     */
    public String getBuyerFeedbackRatingStar() {
        return buyerFeedbackRatingStar;
    }

    /**
     * @param buyerFeedbackRatingStar the buyerFeedbackRatingStar to set
     */
    public void setBuyerFeedbackRatingStar(String buyerFeedbackRatingStar) {
        this.buyerFeedbackRatingStar = (buyerFeedbackRatingStar == null) ? "" : buyerFeedbackRatingStar;
    }

    /**
     * @return the buyerIDVerified
     */
    public String getBuyerIDVerified() {
        return buyerIDVerified;
    }

    /**
     * @param buyerIDVerified the buyerIDVerified to set
     */
    public void setBuyerIDVerified(String buyerIDVerified) {
        this.buyerIDVerified = (buyerIDVerified == null) ? "" : buyerIDVerified;
    }

    /**
     * @return the buyereBayGoodStanding
     */
    public String getBuyereBayGoodStanding() {
        return buyereBayGoodStanding;
    }

    /**
     * @param buyereBayGoodStanding the buyereBayGoodStanding to set
     */
    public void setBuyereBayGoodStanding(String buyereBayGoodStanding) {
        this.buyereBayGoodStanding = (buyereBayGoodStanding == null) ? "" : buyereBayGoodStanding;
    }

    /**
     * @return the buyerSite
     */
    public String getBuyerSite() {
        return buyerSite;
    }

    /**
     * @param buyerSite the buyerSite to set
     */
    public void setBuyerSite(String buyerSite) {
        this.buyerSite = (buyerSite == null) ? "" : buyerSite;
    }

    /**
     * @return the buyerStatus
     */
    public String getBuyerStatus() {
        return buyerStatus;
    }

    /**
     * @param buyerStatus the buyerStatus to set
     */
    public void setBuyerStatus(String buyerStatus) {
        this.buyerStatus = (buyerStatus == null) ? "" : buyerStatus;
    }

    /**
     * @return the shippingAddress_Name
     */
    public String getShippingAddress_Name() {
        // A null component means the address has not been parsed yet. Each component getter
        // triggers a parse of shippingAddress on first use.
        if (shippingAddress_Name == null) {
            buildAddressComponents();
        }
        return shippingAddress_Name;
    }

    /**
     * @param shippingAddress_Name the shippingAddress_Name to set
     */
    public void setShippingAddress_Name(String shippingAddress_Name) {
        this.shippingAddress_Name = shippingAddress_Name;
    }

    /**
     * @return the shippingAddress_Street1
     */
    public String getShippingAddress_Street1() {
        if (shippingAddress_Street1 == null) {
            buildAddressComponents();
        }
        return shippingAddress_Street1;
    }

    /**
     * @param shippingAddress_Street1 the shippingAddress_Street1 to set
     */
    public void setShippingAddress_Street1(String shippingAddress_Street1) {
        this.shippingAddress_Street1 = shippingAddress_Street1;
    }

    /**
     * @return the shippingAddress_Street2
     */
    public String getShippingAddress_Street2() {
        if (shippingAddress_Street2 == null) {
            buildAddressComponents();
        }
        return shippingAddress_Street2;
    }

    /**
     * @param shippingAddress_Street2 the shippingAddress_Street2 to set
     */
    public void setShippingAddress_Street2(String shippingAddress_Street2) {
        this.shippingAddress_Street2 = shippingAddress_Street2;
    }

    /**
     * @return the shippingAddress_CityName
     */
    public String getShippingAddress_CityName() {
        if (shippingAddress_CityName == null) {
            buildAddressComponents();
        }
        return shippingAddress_CityName;
    }

    /**
     * @param shippingAddress_CityName the shippingAddress_CityName to set
     */
    public void setShippingAddress_CityName(String shippingAddress_CityName) {
        this.shippingAddress_CityName = shippingAddress_CityName;
    }

    /**
     * @return the shippingAddress_State
     */
    public String getShippingAddress_State() {
        if (shippingAddress_State == null) {
            buildAddressComponents();
        }
        return shippingAddress_State;
    }

    /**
     * @param shippingAddress_State the shippingAddress_State to set
     */
    public void setShippingAddress_State(String shippingAddress_State) {
        this.shippingAddress_State = shippingAddress_State;
    }

    /**
     * @return the shippingAddress_CountryCode
     */
    public String getShippingAddress_CountryCode() {
        if (shippingAddress_CountryCode == null) {
            buildAddressComponents();
        }
        return shippingAddress_CountryCode;
    }

    /**
     * @param shippingAddress_CountryCode the shippingAddress_CountryCode to set
     */
    public void setShippingAddress_CountryCode(String shippingAddress_CountryCode) {
        this.shippingAddress_CountryCode = shippingAddress_CountryCode;
    }

    /**
     * @return the shippingAddress_CountryName
     */
    public String getShippingAddress_CountryName() {
        if (shippingAddress_CountryName == null) {
            buildAddressComponents();
        }
        return shippingAddress_CountryName;
    }

    /**
     * @param shippingAddress_CountryName the shippingAddress_CountryName to set
     */
    public void setShippingAddress_CountryName(String shippingAddress_CountryName) {
        this.shippingAddress_CountryName = shippingAddress_CountryName;
    }

    /**
     * @return the shippingAddress_PostalCode
     */
    public String getShippingAddress_PostalCode() {
        if (shippingAddress_PostalCode == null) {
            buildAddressComponents();
        }
        return shippingAddress_PostalCode;
    }

    /**
     * @param shippingAddress_PostalCode the shippingAddress_PostalCode to set
     */
    public void setShippingAddress_PostalCode(String shippingAddress_PostalCode) {
        this.shippingAddress_PostalCode = shippingAddress_PostalCode;
    }

    /**
     * @return the shippingAddress_Phone
     */
    public String getShippingAddress_Phone() {
        if (shippingAddress_Phone == null) {
            buildAddressComponents();
        }
        return shippingAddress_Phone;
    }

    /**
     * @param shippingAddress_Phone the shippingAddress_Phone to set
     */
    public void setShippingAddress_Phone(String shippingAddress_Phone) {
        this.shippingAddress_Phone = shippingAddress_Phone;
    }

    /**
     * Build out address components details
     * from Shipping address info
     */
    private void buildAddressComponents() {
        // Lines map by position: 0 name, 1 street1, 2 street2, 3 city, 4 state, 5 postal code, 6
        // country name, 7 phone. Lines past the eighth are ignored, and the country code is never
        // filled from them. Example: a three-line address fills name, street1 and street2 and
        // leaves the rest "".
        String[] lines = getShippingAddressLines();
        int c = 0;
        // Every component is reset to "" first, so missing lines read as "" rather than null. This
        // also stops later getters from parsing again. A rebuild overwrites components that were
        // set directly.
        setShippingAddress_Name("");
        setShippingAddress_Street1("");
        setShippingAddress_Street2("");
        setShippingAddress_CityName("");
        setShippingAddress_State("");
        setShippingAddress_CountryName("");
        setShippingAddress_CountryCode("");
        setShippingAddress_PostalCode("");
        setShippingAddress_Phone("");
        for ( c=0; c < lines.length; c++ ) {
            if (c == 0) {
                this.setShippingAddress_Name(lines[0]);
            }
            if (c == 1) {
                this.setShippingAddress_Street1(lines[1]);
            }
            if (c == 2) {
                this.setShippingAddress_Street2(lines[2]);
            }
            if (c == 3) {
                this.setShippingAddress_CityName(lines[3]);
            }
            if (c == 4) {
                this.setShippingAddress_State(lines[4]);
            }
            if (c == 5) {
                this.setShippingAddress_PostalCode(lines[5]);
            }
            if (c == 6) {
                this.setShippingAddress_CountryName(lines[6]);
            }
            if (c == 7) {
                this.setShippingAddress_Phone(lines[7]);
            }
        }
    }

    /**
     * @return the shippingAddress
     */
    public String getShippingAddress() {
        return shippingAddress;
    }

    /**
     * @param shippingAddress the shippingAddress to set
     */
    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = (shippingAddress == null) ? "" : shippingAddress;
    }

    /**
     * @return the shippingAddressLines
     */
    public String[] getShippingAddressLines() {
        // The address splits only on the running JVM's line separator, so it must be stored with
        // that same separator. Trailing empty lines are dropped by split.
        return shippingAddress.split(System.getProperty("line.separator"));
    }

    /**
     * @return the timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @param modifiedTime the lastModified timestamp to set
     */
    public void setLastModified(String modifiedTime) {
        // Unlike most setters here, this one stores null as given.
        lastModified = modifiedTime;
    }

    /**
     * @return the lastModified timestamp
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = (timestamp == null) ? "" : timestamp;
    }

    /**
     * @param checkoutTime the checkoutTime to set
     */
    public void setCheckout(String checkoutTime) {
        this.checkout = (checkoutTime == null) ? "" : checkoutTime;
    }

    /**
     * @return the checkoutTime
     */
    public String getCheckout() {
        return checkout;
    }

    /**
     * @param invoiceTime the invoiceTime to set
     */
    public void setInvoiceTime(String invoiceTime) {
        this.invoiceTime = (invoiceTime == null) ? "" : invoiceTime;
    }

    /**
     * @return the invoiceTime
     */
    public String getInvoiceTime() {
        return invoiceTime;
    }

    /**
     * @return the paidTime
     */
    public String getPaidTime() {
        return paidTime;
    }

    /**
     * @param paidTime the paidTime to set
     */
    public void setPaidTime(String paidTime) {
        this.paidTime = (paidTime == null) ? "" : paidTime;
    }

    /**
     * @param notifiedTime the notifiedTime to set
     */
    public void setNotifiedTime(String notifiedTime) {
        this.notifiedTime = (notifiedTime == null) ? "" : notifiedTime;
    }

    /**
     * @return the notifiedTime
     */
    public String getNotifiedTime() {
        return notifiedTime;
    }

    /**
     * @return the shippedTime
     */
    public String getShippedTime() {
        return shippedTime;
    }

    /**
     * @param shippedTime the shippedTime to set
     */
    public void setShippedTime(String shippedTime) {
        this.shippedTime = (shippedTime == null) ? "" : shippedTime;
    }

    /**
     * @param shippingService the shippingService to set
     */
    public void setShippingService(String shippingService) {
        this.shippingService = shippingService == null ? "" : shippingService;
    }

    /**
     * @return the shippingService
     */
    public String getShippingService() {
        return shippingService;
    }

    /**
     * @return the complete
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * @param completed the complete to set
     */
    public void setComplete(boolean completed) {
        this.complete = completed;
    }

    /**
     * @return the paid
     */
    public boolean isPaid() {
        return paid;
    }

    /**
     * @param paid the paid to set
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * @param packType the packType to set
     */
    public void setPackType(String packType) {
        this.packType = (packType == null) ? "" : packType;
    }

    /**
     * @return the packType
     */
    public String getPackType() {
        return packType;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = (status == null) ? "" : status;
    }

    /**
     * @param previousStatus the previousStatus to set
     */
    public void setPreviousStatus(String previousStatus) {
        this.previousStatus = (previousStatus == null) ? "" : previousStatus;
    }

    /**
     * Set Previous Status to current status.
     */
    public void setPreviousStatus() {
        // Copies the current status, so it must be called before setStatus to keep the old value.
        this.previousStatus = getStatus();
    }

    /**
     * @return the previousStatus
     */
    public String getPreviousStatus() {
        return previousStatus;
    }

    /**
     * @return the packed
     */
    public boolean isPacked() {
        // An order with no lines counts as packed, because the result starts true and is only
        // ANDed with each item.
        boolean packed = true;
        List<Item> list = getOrderLines();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Item item = (Item) iterator.next();
            packed = packed && item.isPacked();
        }
        return packed;
    }

    /**
     * @return the totalAmt
     */
    public double getTotalAmount() {
        // Total = sum of line quantity × amount + shippingAmt, and salesTaxAmt is not included. A
        // line whose quantity or amount fails to parse counts as 0. Example: lines 2 × "10.50" and
        // 1 × "abc" with shipping "3.00" give 24.0. Sums use double, so the result can carry
        // rounding error.
        double totalAmt = 0.00d;
        List<Item> list = getOrderLines();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Item item = (Item) iterator.next();
            double lineAmt = 0.00d;
            try {
                lineAmt = Double.parseDouble(item.getQty()) * Double.parseDouble(item.getAmount());
            } catch(Exception ex) {
                // there has been a problem..
            }
            totalAmt = totalAmt + lineAmt;
        }
        double shippingAmt = 0.00d;
        try {
            shippingAmt = Double.parseDouble(getShippingAmt());
        } catch(Exception ex) {
            // there has been a problem..
        }
        return totalAmt + shippingAmt;
    }

    /**
     * @param shipped the dispatched to set
     */
    public void setDispatched(boolean shipped) {
        this.dispatched = shipped;
    }

    /**
     * @return the dispatched
     */
    public boolean isDispatched() {
        return dispatched;
    }

    /**
     * @param shipmentNotified the shipmentNotified to set
     */
    public void setShipmentNotified(boolean shipmentNotified) {
        this.shipmentNotified = shipmentNotified;
    }

    /**
     * @return the shipmentNotified
     */
    public boolean isShipmentNotified() {
        return shipmentNotified;
    }

    /**
     * @param id the item# to retrieve
     */
    public Object getOrderLine(String id) {
        return orderLines.get(id);
    }

    /**
     * @return the orderLines
     */
    public List getOrderLines() {
        // Returns a new list on each call, in HashMap order. Adding to or removing from it leaves
        // the order unchanged, but the Item objects are the same ones the order holds.
        return new ArrayList(orderLines.values());
    }

    /**
     * @param lines (List) the lines to set
     */
    public void setOrderLines(List<Item> lines) {
        // Replaces all existing lines, and null leaves the order with none. Lines sharing a line
        // number are merged by addOrderLine.
        orderLines = new HashMap<String, Object>();
        if ( lines != null) {
            Iterator iterator = lines.iterator();
            while (iterator.hasNext()) {
                addOrderLine((Item)iterator.next());
            }
        }
    }

    /**
     * Add a line
     * @param id the item# to retrieve
     * @param line the line to add
     */
    public void addOrderLine(String id, Object line) {
        // Stores under the given id directly, replacing any existing line without merging
        // quantities.
        orderLines.put(id, line);
    }

    /**
     * Add a line
     * @param line (Item) the line to add
     */
    public void addOrderLine(Item line) {
        // A null line is ignored.
        if (line != null) {
            // A line whose number already exists is not stored. Its quantity is added to the
            // existing item, and its other fields are dropped. Example: "2" then "3" gives "5". A
            // quantity that fails to parse counts as 0, so "x" then "3" gives "3".
            Item item  = (Item) orderLines.get(line.getLineNumber());
            if ( item == null) {
                orderLines.put(line.getLineNumber(), line);
            } else {
                int oldQty = 0;
                try {
                    oldQty = Integer.parseInt(item.getQty());
                } catch(Exception ex) {
                    // there has been a problem..
                }
                int newQty = 0;
                try {
                    newQty = Integer.parseInt(line.getQty());
                } catch(Exception ex) {
                    // there has been a problem..
                }

                item.setQty(String.valueOf(oldQty + newQty));
            }

        }
    }

    /**
     * @param notes the notes to set
     */
    public void setNotes(String notes) {
        this.notes = (notes == null) ? "" : notes;
    }

    /**
     * @return the notes
     */
    public String getNotes() {
        return notes;
    }

    /**
     * @return Order state
     */
    public String toString() {
        String result = "";
        result += getOrderNumber();
        result += "  (" + AppUtils.getDisplayDateString(getTimestamp()) + ")";
        return result;
    }

    /**
     * @return the result of the comparator
     */
    public int compareTo(Object other) {
        // A null or non-Order argument gives 1, so this order sorts after it. Order numbers
        // compare as Strings, so "10" sorts before "9".
        int result = 1;
        if ( (other != null) && (other instanceof Order) ) {
            String orderNumber = ((Order)other).getOrderNumber();
            result = getOrderNumber().compareTo(orderNumber);
        }
        return result;
    }

}
