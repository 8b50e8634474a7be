/*
 * Callback pair for an HTTP request: either the response text or an error message.
 */
package com.solberel.utils;

public interface HttpCallback {
    void onSuccess(String response);
    void onFailure(String error);
}
