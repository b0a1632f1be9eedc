// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.api;

import com.ibm.mce.sdk.util.HttpHelper;

/**
 * Stand-in for the MCE SDK's operation result: success, the server response when there was one,
 * and an error text.
 */
public class OperationResult {
    private final boolean success;
    private final HttpHelper.Response httpResponse;
    private final String error;

    public OperationResult(boolean success, HttpHelper.Response httpResponse, String error) {
        this.success = success;
        this.httpResponse = httpResponse;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public HttpHelper.Response getHttpResponse() {
        return httpResponse;
    }

    public String getError() {
        return error;
    }
}
