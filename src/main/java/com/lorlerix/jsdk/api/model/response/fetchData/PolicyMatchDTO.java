package com.lorlerix.jsdk.api.model.response.fetchData;

/**
 * Part of a policy; none of its members is read.
 */
public class PolicyMatchDTO {
}
