package com.melvilio.data_access;

/**
 * A missed call of a customer order; Gson stores it in log/call_log.txt.
 */
public class MissedCallNode {
    private String sid;
    private String number;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
