/*
 * Wraps Volley to POST JSON to the server while showing a progress dialog that blocks the user.
 * Each instance builds its own request queue and stops it after the first response or error, so
 * every caller creates a new Service for each request. Errors are reduced to one message string: a
 * connectivity text, the body's "error" field, the raw body, or a generic text.
 */
package com.soldatra.passwordlesssdkclient;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Service {
    RequestQueue requestQueue;
    Activity mActivity;
    ProgressDialog dialog;

    Service(Activity activity) {
        mActivity = activity;
        // Volley's response cache lives under the app cache directory in "volley", capped at 1 MB.
        Cache cache = new DiskBasedCache(new File(mActivity.getCacheDir(), "volley"), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        // The queue must be started before requests added in post will run.
        requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
    }

    /**
     * Sends a POST of the JSON body to SERVER_URL plus endpoint. The dialog cannot be cancelled, so
     * it stays up until a response or error callback dismisses it.
     */
    public void post(String endpoint, JSONObject body, final VolleyCallback volleyCallback) {
        dialog = new ProgressDialog(mActivity);
        dialog.setMessage("Please Wait...");
        dialog.setCancelable(false);
        dialog.show();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constants.SERVER_URL + endpoint, body
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    // The queue is stopped and the dialog dismissed before the callback runs. Any
                    // exception thrown by the callback is caught and printed here instead of
                    // propagating into Volley.
                    requestQueue.stop();
                    dialog.dismiss();
                    volleyCallback.onFetchComplete(json);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    requestQueue.stop();
                    dialog.dismiss();
                    volleyCallback.onFetchFailure("Network/Server Connectivity Problem");
                } else if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    String errorBody = new String(error.networkResponse.data);
                    String message = "";
                    try {
                        JSONObject responseData = new JSONObject(errorBody);
                        if (responseData.has("error"))
                            message = responseData.getString("error");
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    if (message.isEmpty()) {
                        message = errorBody;
                    }
                    if (volleyCallback != null) {
                        requestQueue.stop();
                        dialog.dismiss();
                        volleyCallback.onFetchFailure(message);
                    }
                } else {
                    requestQueue.stop();
                    dialog.dismiss();
                    volleyCallback.onFetchFailure("Something went wrong. Please try again later");
                }
            }
        });
        requestQueue.add(request);
    }
}
