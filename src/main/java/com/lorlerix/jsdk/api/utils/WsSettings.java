/*
 * Three strings exposed only through getters; nothing in the code sets them besides Jackson.
 */
package com.lorlerix.jsdk.api.utils;

/**
 * What .ws/config/settings.json holds; Jackson fills the fields.
 */
public class WsSettings {

    private String orgToken;
    private String url;
    /**
     * Spelled with a lower-case k, so the JSON key must be "userkey" too.
     */
    private String userkey;

    public String getOrgToken() {
        return orgToken;
    }

    public String getUrl() {
        return url;
    }

    public String getUserkey() {
        return userkey;
    }
}
