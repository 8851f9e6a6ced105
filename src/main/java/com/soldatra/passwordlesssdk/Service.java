/*
 * Sends one JSON POST over Volley and turns the reply into a VolleyCallback call. The constructor
 * builds and starts a private RequestQueue with a disk cache; post shows a blocking dialog and
 * queues the request. Every response path that calls back first stops the queue and dismisses the
 * dialog. Connector creates a new Service for each request, so one queue serves one call.
 */
package com.soldatra.passwordlesssdk;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Service {
    Activity mActivity;
    RequestQueue requestQueue;
    /**
     * Overwritten by each post call; the response lambdas dismiss whichever dialog the field holds
     * when they run.
     */
    ProgressDialog dialog;
    Service(Activity activity)
    {
        mActivity = activity;
        // Disk cache of 1024 * 1024 = 1,048,576 bytes in its own folder of the app cache directory.
        Cache cache = new DiskBasedCache(new File(activity.getCacheDir(), "volley"), 1024 * 1024);
        // HurlStack performs the requests with HttpURLConnection.
        Network network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(cache,network);
        requestQueue.start();
    }

    /**
     * Sends a POST to SERVER_URL plus endpoint. It shows a non-cancelable progress dialog that each
     * response path dismisses before calling back.
     */
    public void post(String endpoint, JSONObject body, final VolleyCallback volleyCallback)
    {
        dialog = new ProgressDialog(mActivity);
        dialog.setMessage("Please Wait...");
        dialog.setCancelable(false);
        dialog.show();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, Constants.SERVER_URL + endpoint, body, response -> {
            try {
                // The queue is stopped after the first response because this Service exists for a
                // single request.
                requestQueue.stop();
                dialog.dismiss();
                volleyCallback.onFetchComplete(response);
            }
            catch (Exception e)
            {
                // Exceptions thrown by the callback are caught here and only printed, so they do
                // not reach Volley.
                e.printStackTrace();
            }
        }, error -> {
            // A NoConnectionError gets a fixed connectivity message rather than any server text.
            if (error instanceof NoConnectionError) {
                requestQueue.stop();
                dialog.dismiss();
                volleyCallback.onFetchFailure("Network/Server Connectivity Problem");
            }
            else if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0)
            {
                // The error body is decoded with the platform default charset.
                String errorBody = new String(error.networkResponse.data);
                String errorMessage = "";

                try
                {
                    JSONObject jsonObject = new JSONObject(errorBody);

                    // A JSON body with an "error" field yields that field, so {"error":"bad user"}
                    // gives "bad user". A non-JSON body such as "Forbidden" fails to parse and is
                    // passed on as is.
                    if(jsonObject.has("error"))
                        errorMessage = jsonObject.getString("error");

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if(errorMessage.isEmpty())
                    errorMessage = errorBody;

                if (volleyCallback != null) {
                    requestQueue.stop();
                    dialog.dismiss();
                    volleyCallback.onFetchFailure(errorMessage);
                }
            }
            else
            {
                // Errors without a body, such as a timeout, get a generic retry message.
                requestQueue.stop();
                dialog.dismiss();
                volleyCallback.onFetchFailure("Something went wrong. Please try again later");
            }
        });
        requestQueue.add(jsObjRequest);
    }
}
