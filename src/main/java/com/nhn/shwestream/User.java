package com.nhn.shwestream;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * What Gson writes as the request and reads as the server's answer. The field names are the JSON
 * keys.
 */
public class User {
    private String phoneNo;
    private String imeino;
    private String password;
    private String billingPhoneNo;
    private String message;
    private String messageTitle;
    private String messageBody;
    private Boolean promotionState;
    private Boolean billingState;

    /** The server's answer, or null when it is not JSON, such as an error page. */
    static User fromJson(String json) {
        try {
            return new Gson().fromJson(json, User.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setImeino(String imeino) {
        this.imeino = imeino;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBillingPhoneNo() {
        return billingPhoneNo;
    }

    public void setBillingPhoneNo(String billingPhoneNo) {
        this.billingPhoneNo = billingPhoneNo;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public Boolean getPromotionState() {
        return promotionState;
    }

    public Boolean getBillingState() {
        return billingState;
    }
}
