/*
 * Proxy settings fixed at construction: there are no setters, so the constructor is the only place
 * the host, port, user and password are set.
 */
package com.lorlerix.jsdk.api.utils;

/**
 * Plain data holder for the HTTP proxy that WS API calls go through.
 */
public class WsProxy {

    private String proxyHost;
    /**
     * Boxed Integer, so a port can be absent (null); the example driver fills it with
     * Integer.valueOf.
     */
    private Integer proxyPort;
    private String proxyUser;
    private String proxyPass;

    /**
     * Arguments are stored as given, without checks, so null values pass through to the getters.
     */
    public WsProxy(String proxyHost, Integer proxyPort, String proxyUser, String proxyPass) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }
}
