package com.lorlerix.jsdk.api;

import com.lorlerix.jsdk.api.model.request.common.ApiRequest;
import com.lorlerix.jsdk.api.model.response.common.ApiResponse;
import com.lorlerix.jsdk.api.utils.RestCaller;
import com.lorlerix.jsdk.api.utils.WsApiException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;

/**
 * Use this class for calling ws api calls
 */
public class WsApi {

    /**
     * Unused in this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(WsApi.class);
    private final String wsOrgToken;
    private final String wsUserKey;
    private final RestCaller restCaller;
    private final Map<String, String> headers;

    /**
     * @param wsOrgToken  organization token
     * @param wsUserKey   user key
     * @param headers     default headers for requests that have none
     * @param restCaller support rest call
     */
    public WsApi(String wsOrgToken, String wsUserKey, Map<String,String> headers, RestCaller restCaller) {
        this.restCaller = restCaller;
        this.wsOrgToken = wsOrgToken;
        this.wsUserKey = wsUserKey;
        this.headers = headers;
    }

    /**
     * Call the ws sevice according to the type of the given request class
     * A WsApiException will be thrown if the request is null.
     *
     * @param request a certain ws request (sub class) for executing the operation
     * @return response according to the type of the given request
     * @throws WsApiException in case of any error when calling the ws api
     */
    @SuppressWarnings("unchecked")
    public <T extends ApiResponse> T call(ApiRequest request) throws WsApiException {
        // Never returned as null: a missing response or body throws instead.
        T result = null;
        if (request == null) {
            throw new WsApiException("Request is null");
        }

        //Apply headers
        if (CollectionUtils.isEmpty(request.getHeaders())) {
            // Defaults only fill gaps. A request's own non-empty headers, user key or token are
            // never overwritten. The passed request object is changed in place.
            request.setHeaders(headers);
        }

        //User key
        if (StringUtils.isBlank(request.getUserKey())) {
            request.setUserKey(wsUserKey);
        }

        //Apply OrgToken
        if (StringUtils.isBlank(request.getApiKey())) {
            request.setApiKey(wsOrgToken);
        }

        // Each request subclass names its own response class; null means it has no response
        // mapping.
        Class<? extends ApiResponse> responseType = request.responseClassType();
        if (responseType == null) {
            String msg = "No response type has been implemented for the current request class: " + request.getClass();
            throw new WsApiException(msg);
        }

        // Any failure in the REST call already arrives here as WsApiException.
        ResponseEntity<?> responseEntity = restCaller.performRequest(request, responseType);
        if(responseEntity != null && responseEntity.getBody()!=null){
            // Unchecked cast. If T doesn't match responseType, the ClassCastException shows up at
            // the caller's assignment, not here.
            result=(T)responseEntity.getBody();
        }else{
            throw new WsApiException("response is null.");
        }

        return result;
    }

}
