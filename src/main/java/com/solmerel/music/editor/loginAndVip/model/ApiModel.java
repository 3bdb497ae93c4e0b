package com.solmerel.music.editor.loginAndVip.model;

/** Answer of the account endpoints; obj is the user. */
public class ApiModel {
    private int code;
    private String msg;
    /**
     * Null when the answer carries no user.
     */
    private User obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getObj() {
        return obj;
    }
}
