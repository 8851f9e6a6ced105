/*
 * Displays an operator request passed in by intent extras (register or login, its time, its device
 * and a map of its coordinates) and sends the operator's answer to the server through the SDK's
 * Connector. Both buttons go through init, which first initializes the connector with the
 * request's user, name and id. Only a zero status from that step leads on to the register, login
 * or decline call, whose reply appears in a dialog that closes the screen on OK. The connector is
 * made once in onCreate and is shared by init and onActivityResult.
 */
package com.soldatra.passwordless.Operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.soldatra.passwordless.R;
import com.soldatra.passwordlesssdk.Connector;
import com.soldatra.passwordlesssdk.PasswordlessResponse;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Shows a pending operator register or login request read from intent extras, and lets the
 * operator approve or decline it.
 */
public class Info extends AppCompatActivity {
    TextView message, requestTime, requestDevice;
    Button btnApprove, btnDecline;
    WebView webView;
    /**
     * Set in onCreate before either listener can fire; init's callbacks and onActivityResult both
     * depend on onCreate having run.
     */
    Connector connector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Objects.requireNonNull(getSupportActionBar()).hide();
        message = findViewById(R.id.tvMessage);
        requestTime = findViewById(R.id.tvTime);
        requestDevice = findViewById(R.id.tvDevice);
        btnApprove = findViewById(R.id.btnApprove);
        btnDecline = findViewById(R.id.btnDecline);
        webView = findViewById(R.id.webview);

        String latitude = getIntent().getStringExtra("latitude");
        String longitude = getIntent().getStringExtra("longitude");
        String username = getIntent().getStringExtra("username");
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        String name = getIntent().getStringExtra("name");

        // Any value other than "1", including "2", is labelled as a login.
        if (type.equals("1"))
            message.setText("Register user");
        else
            message.setText("Login user");

        // The empty-string prefix turns a missing extra into the text "null" instead of passing
        // null to setText.
        requestTime.setText("" + getIntent().getStringExtra("reqTime"));
        requestDevice.setText("" + getIntent().getStringExtra("device"));

        // String.valueOf turns a null coordinate into "null", and htmlEncode escapes each value
        // for the src attribute. For latitude 12.5 and longitude 77.6 the frame loads maps?q=12.5,
        // 77.6 at zoom 13 and fills the WebView.
        String html = "<html><body><iframe src=\"https://maps.google.com/maps?q=" + TextUtils.htmlEncode(String.valueOf(latitude)) + ", " + TextUtils.htmlEncode(String.valueOf(longitude)) + "&z=13&output=embed\" width=\"100%\" height=\"100%\" frameborder=\"0\" style=\"border:0\"></iframe></body></html>";
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData(html, "text/html; charset=utf-8", "UTF-8");

        connector=new Connector(this);

        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Approve passes the scanned request's type, so the step that follows a successful
                // initialize is chosen by the request itself.
                init(username, name, id, type);
            }
        });

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline reuses init with a null type, so a decline is sent only after initialize
                // also succeeds.
                init(username, name, id, null);
            }
        });

    }

    /**
     * Status 0 then runs decline for a null type, register for "1" and login for "2"; a non-zero
     * status shows the message as a toast.
     */
    public void init(String username, String name, String id, String type){
        try {
            // initialize answers through the callback, and an exception it throws directly goes to
            // popup instead, which finishes the screen on OK.
            connector.initialize(username, name, id, new PasswordlessResponse() {
                @Override
                public void response(int status, String message, JSONObject Data) {
                    // A failed initialize only shows a toast and leaves the screen open with both
                    // buttons.
                    if (status != 0)
                        Toast.makeText(Info.this, message, Toast.LENGTH_LONG).show();
                    else if (type == null)
                        connector.decline(Info.this::result);
                    else if (type.equals("1"))
                        connector.register(Info.this::result);
                    else if (type.equals("2"))
                        connector.login(Info.this::result);
                }
            });
        }catch (Exception e){
            popup(e.getMessage());
        }
    }

    /**
     * This is the shared reply handler for register, login and decline. Whatever the status, only
     * the message is shown, and OK closes the screen.
     */
    private void result(int status, String message, JSONObject Data) {
        popup(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The connector reads the FIDO2 prompt's result from here.
        connector.onActivityResult(requestCode, resultCode, data );
    }

    public void popup(String alertmessage) {
        // runOnUiThread builds the dialog on the UI thread whichever thread the SDK replies on.
        // Because the dialog is not cancelable, only OK dismisses it, and OK finishes Info.
        runOnUiThread(()->
            new AlertDialog.Builder(this).setMessage(alertmessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Info.this.finish();
                }
            }).show()
        );
    }

}
