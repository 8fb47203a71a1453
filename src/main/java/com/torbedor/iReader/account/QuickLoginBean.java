package com.torbedor.iReader.account;

/**
 * Result of a one-tap login attempt, parsed from the operator SDK's JSON: the result code
 * (e.g. "600000" token got, "600001" auth page shown), its message and the login token.
 */
public class QuickLoginBean {

    private String code;
    private String msg;
    private String token;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
