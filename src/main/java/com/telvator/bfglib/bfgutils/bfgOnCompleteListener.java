package com.telvator.bfglib.bfgutils;

import org.json.JSONArray;

/**
 * Result of an asynchronous task: the value, or a message with the error codes.
 */
public interface bfgOnCompleteListener<T> {

    void onSuccess(T result);

    void onFailed(String actualErrorMessage, JSONArray errorCodes);
}
