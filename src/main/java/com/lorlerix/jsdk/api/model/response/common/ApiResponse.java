package com.lorlerix.jsdk.api.model.response.common;

/**
 * Base of every WS API response.
 */
public abstract class ApiResponse {
}
