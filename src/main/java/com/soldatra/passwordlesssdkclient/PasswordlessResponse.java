/*
 * Callback that receives a result code, a message and optional JSON data.
 */
package com.soldatra.passwordlesssdkclient;

import org.json.JSONObject;

public interface PasswordlessResponse {
    public void response(int code, String msg, JSONObject data);
}
