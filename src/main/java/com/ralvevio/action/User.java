/*
 * Holds a seller account's identifiers and postal address as strings, read and set through plain
 * accessors with no validation. Unlike Item, its fields start as null, so each getter returns null
 * until its setter has been called.
 */
package com.ralvevio.action;

/**
 * A seller account: user id and address, the sender on labels and invoices.
 */
public class User {

    /**
     * id and userId are separate fields; nothing here links them or checks that they agree.
     */
    private String id;
    private String userId;
    private String name;
    /**
     * Two street lines; street2 stays null unless it is set, as with every field here.
     */
    private String street1;
    private String street2;
    private String city;
    private String state;
    private String postalCode;
    private String country;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

}
