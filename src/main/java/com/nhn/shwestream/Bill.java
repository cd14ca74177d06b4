/*
 * Carries four values that callers set one at a time; with setters and no getters, the private
 * fields are read back only by reflection, as Gson does when it writes them under their field
 * names.
 */
package com.nhn.shwestream;

/**
 * Body of the unsubscribe request, written by Gson.
 */
public class Bill {
    private String phoneNo;
    private String billingPhoneNo;
    /**
     * Being primitive, this is written as false unless setStatus(true) was called, while unset
     * Strings stay null.
     */
    private boolean status;
    private String message;

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setBillingPhoneNo(String billingPhoneNo) {
        this.billingPhoneNo = billingPhoneNo;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
