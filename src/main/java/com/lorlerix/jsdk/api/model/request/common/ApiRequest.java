package com.lorlerix.jsdk.api.model.request.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.response.common.ApiResponse;

import java.util.Map;

/**
 * Base of every WS API request. Jackson writes it as the JSON body of the POST; the headers and
 * the API path travel outside the body.
 */
public abstract class ApiRequest {

    private static final String API_VERSION = "/api/v1.4";

    private final String requestType;
    private String userKey;
    private String apiKey;
    private Map<String, String> headers;

    protected ApiRequest(String requestType) {
        this.requestType = requestType;
    }

    /**
     * @return the response class of this request, or null when it has none
     */
    public abstract Class<? extends ApiResponse> responseClassType();

    public String getRequestType() {
        return requestType;
    }

    /**
     * @return the path appended to the base URL
     */
    @JsonIgnore
    public String getApiVersion() {
        return API_VERSION;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * @return the organization token
     */
    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @JsonIgnore
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
