/*
 * Groups a user's phone number and pin with a contact's phone number, a URL, a token and optional
 * picture bytes.
 */
package com.model;

public class ContactProfileModel {
    private String contactPhoneNumber;
    private String userPhoneNumber;
    private byte[] picture;
    /**
     * A boxed Long, so pin can be null, and getPin then returns null rather than 0.
     */
    private Long pin;
    String url;
    String token;


    /**
     * Arguments come in the order user number, pin, contact number, url, token. url and token have
     * no setters, so they are fixed at construction.
     */
    public ContactProfileModel(String userNumber, Long pin, String contactNumber, String url, String token)
    {
        this.userPhoneNumber = userNumber;
        this.pin = pin;
        this.contactPhoneNumber = contactNumber;
        this.token = token;
        this.url = url;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    public Long getPin() {
        return pin;
    }

    public void setPin(Long pin) {
        this.pin = pin;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }
}
