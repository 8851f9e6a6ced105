/*
 * Callback taking a Constants result code, a message, and server JSON that is null in most cases.
 */
package com.soldatra.passwordlesssdk;

import org.json.JSONObject;

public interface PasswordlessResponse {
    void response(int resultCode,String message,JSONObject data);
}
