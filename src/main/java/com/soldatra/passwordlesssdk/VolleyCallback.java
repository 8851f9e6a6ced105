/*
 * Outcome of one Service.post: parsed JSON on success, or an error message.
 */
package com.soldatra.passwordlesssdk;

import org.json.JSONObject;

public interface VolleyCallback {
    void onFetchComplete(JSONObject result);
    void onFetchFailure(String msg);
}
