package com.lorlerix.jsdk.api.model.response;

/**
 * Part of a policy; none of its members is read.
 */
public class PolicyOwnerDto {
}
