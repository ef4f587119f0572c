/*
 * A LitePal model: its fields become columns of a table that is managed through DataSupport.
 */
package com.rallerex.push.tool;

import org.litepalpush.crud.DataSupport;

/**
 * The user's choice to keep the push connection, one row per device token.
 */
public class UserConnect extends DataSupport {

    private String deviceToken;
    private boolean connect;

    /**
     * Lets the ORM create instances when it reads rows.
     */
    public UserConnect() {
    }

    public UserConnect(String deviceToken, boolean isConnect) {
        this.deviceToken = deviceToken;
        this.connect = isConnect;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }
}
