package com.brivovia.android.util;

/**
 * Represents the result of an in-app billing operation.
 * It contains the response code for the operation
 * performed, as well as a message that further describes the outcome.
 * It is possible to quickly check whether the operation was successful,
 * using #isFailure() or #isSuccess().
 *
 */
public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0) {
            // A null or whitespace-only message is replaced by the description of the response
            // code alone.
            this.message = IabHelper.getResponseDesc(response);
        } else {
            // Otherwise the code's description is appended, so "x" becomes "x (response:
            // <description>)".
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only code 0 is success; every other value, including negative ones, counts as failure.
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + getMessage();
    }
}
