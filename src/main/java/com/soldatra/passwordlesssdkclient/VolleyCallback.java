/*
 * Outcome of Service.post: the parsed JSON reply on success, or one error message string.
 */
package com.soldatra.passwordlesssdkclient;

import org.json.JSONObject;

public interface VolleyCallback {
        void onFetchComplete(JSONObject result);

        void onFetchFailure(String msg);
}
