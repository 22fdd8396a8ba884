package com.lorlerix.jsdk.api.model.response;

import com.lorlerix.jsdk.api.model.response.common.ApiResponse;

import java.util.List;

/**
 * Plain data holder for the policies of a getOrganizationPolicies call.
 */
public class GetPoliciesResponse extends ApiResponse {

    private List<PolicyDto> policies;

    public List<PolicyDto> getPolicies() {
        return policies;
    }

    public void setPolicies(List<PolicyDto> policies) {
        this.policies = policies;
    }
}
