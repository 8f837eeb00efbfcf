/*
 * Holds one order line or listed item as plain strings, with packed and collected flags and a map
 * of item specifics. Setters store values exactly as given, with no parsing or checks. The one
 * exception is setPreviousStatus(String), which turns null into an empty string. The no-argument
 * setPreviousStatus copies the current status instead.
 */
package com.ralvevio.action;

import java.util.HashMap;
import java.util.Map;

/**
 * One order line, or a listed item: strings as read from eBay or the store, plus the picking and packing flags.
 */
public class Item {

    /**
     * Every string field starts empty rather than null, so a getter returns "" until its setter
     * stores something else. Setters other than setPreviousStatus(String) keep a null if they are
     * given one.
     */
    private String orderId = "";
    private String itemId = "";
    private String lineNumber = "";
    private String listingType = "";
    private String name = "";
    private String detail = "";
    /**
     * Quantity, price and amounts stay text; nothing here parses them, so "2" and "02" are stored
     * as different values.
     */
    private String qty = "";
    private String price = "";
    /**
     * Price, amount and shipping cost each have their own currency field, set independently, so
     * nothing here ties a value to its currency.
     */
    private String priceCcy = "";
    private String amount = "";
    private String amountCcy = "";
    private String shippingCost = "";
    private String shippingCcy = "";
    private String status = "";
    private String notes = "";
    /**
     * Stays empty until one of the two setPreviousStatus forms is called.
     */
    private String previousStatus = "";
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean packed;
    private boolean collected;
    private Map<String, String> attributes = new HashMap<String, String>();

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getListingType() {
        return listingType;
    }

    public void setListingType(String listingType) {
        this.listingType = listingType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceCcy() {
        return priceCcy;
    }

    public void setPriceCcy(String priceCcy) {
        this.priceCcy = priceCcy;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmountCcy() {
        return amountCcy;
    }

    public void setAmountCcy(String amountCcy) {
        this.amountCcy = amountCcy;
    }

    public String getShippingCost() {
        return shippingCost;
    }

    public void setShippingCost(String shippingCost) {
        this.shippingCost = shippingCost;
    }

    public String getShippingCcy() {
        return shippingCcy;
    }

    public void setShippingCcy(String shippingCcy) {
        this.shippingCcy = shippingCcy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getPreviousStatus() {
        return previousStatus;
    }

    public void setPreviousStatus(String previousStatus) {
        // Null becomes an empty string here, so this field, unlike the other strings, cannot be
        // made null through a setter.
        this.previousStatus = (previousStatus == null) ? "" : previousStatus;
    }

    public boolean isPacked() {
        return packed;
    }

    public void setPacked(boolean packed) {
        this.packed = packed;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    /**
     * Set Previous Status to current status.
     */
    public void setPreviousStatus() {
        // Copies the current status, so it must be called before setStatus to keep the old value.
        this.previousStatus = getStatus();
    }

    /**
     * Keeps an item specific, such as eBay's attribute id and its value.
     */
    public void addAttribute(String key, String value) {
        // HashMap.put replaces any earlier value under the same key, and it accepts null keys and
        // null values.
        attributes.put(key, value);
    }
}
