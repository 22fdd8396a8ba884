package com.lorlerix.jsdk.api.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlerix.jsdk.api.WsApi;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a builder class for building a lorleRix Api
 */
public class WsApiBuilder {

    private final Logger logger = LoggerFactory.getLogger(WsApiBuilder.class);

    private String baseUrl;
    private String wsOrgToken;
    private String wsUserKey;
    private WsProxy wsProxy;
    /**
     * Empty by default so WsApi receives an empty map, not null, unless setHeaders(null) is
     * called.
     */
    private Map<String,String> headers = new HashMap<>();

    /**
     * Instances come only from create().
     */
    private WsApiBuilder() {
    }

    public WsApiBuilder setBaseUrl(String wsApiUri) {
        this.baseUrl = wsApiUri;
        return this;
    }

    public WsApiBuilder setOrgToken(String wsOrgToken) {
        this.wsOrgToken = wsOrgToken;
        return this;
    }

    public WsApiBuilder setUserKey(String wsUserKey) {
        this.wsUserKey = wsUserKey;
        return this;
    }

    public WsApiBuilder setProxy(WsProxy wsProxy) {
        this.wsProxy = wsProxy;
        return this;
    }

    public WsApiBuilder setHeaders(Map<String,String> headers) {
        // Stored by reference and passed on to WsApi as-is, so later changes to this map show up
        // in built instances.
        this.headers = headers;
        return this;
    }

    /**
     * Start building an Api
     *
     * @return instance of the current class
     */
    public static WsApiBuilder create() {
        return new WsApiBuilder();
    }

    /**
     * Build a lorleRix
     *
     * @return an instance of lorleRix if the base url is valid
     */
    public WsApi build() {
        // isValidUrl also rewrites baseUrl, and only runs for non-blank URLs. A blank or malformed
        // URL yields null instead of an exception, so callers must null-check.
        if (StringUtils.isNotBlank(baseUrl) && isValidUrl()) {
            RestCaller restCaller = new RestCaller(baseUrl, wsProxy);
            return new WsApi(wsOrgToken, wsUserKey, headers,restCaller);
        }
        return null;
    }

    /**
     * Initiate params from .ws/config/settings.json file and buildWsApi
     *
     * @return an instance of WsApi
     */
    public WsApi buildFromWsSettingsFile() {
        String userHome = System.getProperty("user.home");
        // For example, a home of /home/u gives /home/u/.ws/config/settings.json.
        File file = Paths.get(userHome, ".ws", "config", "settings.json").toFile();
        return buildFromWsSettingsFile(file);
    }

    /**
     * Initiate params from .ws/config/settings.json file and buildWsApi
     *
     * @param  file .ws/config/settings.json which contain org key,user key and base url
     * @return an instance of WsApi
     */
    public WsApi buildFromWsSettingsFile(File file) {

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Only token, URL and user key are read; proxy and headers from earlier setters are
            // kept. On IOException previous values remain and build() still runs.
            WsSettings result = objectMapper.readValue(file, WsSettings.class);
            this.wsOrgToken = result.getOrgToken();
            this.baseUrl = result.getUrl();
            this.wsUserKey = result.getUserkey();
        } catch (IOException e) {
            logger.error("buildFromWsSettingsFile", e);
        }
        return build();
    }

    /**
     * Initiate params from OS Env variables and buildWsApi
     * @return an instance of WsApi
     */
    public WsApi buildFromOsEnv() {
        // Unset variables give null and overwrite any earlier setter values. A missing
        // WSJS_BASE_URL makes build() return null.
        this.wsOrgToken = System.getenv("WSJS_ORG_TOKEN");
        this.wsUserKey = System.getenv("WSJS_USER_KEY");
        this.baseUrl = System.getenv("WSJS_BASE_URL");

        return build();
    }

    /**
     * validate if the base URl of WS is valid
     */
    private boolean isValidUrl() {

        boolean result;

        try {
            URL url = new URL(this.baseUrl);
            String protocol = url.getProtocol();
            String authority = url.getAuthority();
            this.baseUrl = String.format("%s://%s", protocol, authority);
            logger.debug("Base url:'{}' ", this.baseUrl);
            result = true;

        } catch (MalformedURLException e) {
            logger.error("Url :'{}' is not valid", this.baseUrl, e);
            result = false;
        }

        return result;
    }


}
