/*
 * Request for the organization's policies that tells the caller to read the reply as a
 * GetPoliciesResponse.
 */
package com.lorlerix.jsdk.api.model.request;

import com.lorlerix.jsdk.api.model.request.common.ApiRequest;
import com.lorlerix.jsdk.api.model.response.GetPoliciesResponse;
import com.lorlerix.jsdk.api.model.response.common.ApiResponse;

/**
 * Asks for the policies of the organization.
 */
public class GetOrganizationPoliciesRequest extends ApiRequest {

    public GetOrganizationPoliciesRequest() {
        // The type string is kept in requestType, and Jackson writes it into the JSON body.
        super("getOrganizationPolicies");
    }

    @Override
    public Class<? extends ApiResponse> responseClassType() {
        // The caller uses this class to deserialize the reply.
        return GetPoliciesResponse.class;
    }
}
