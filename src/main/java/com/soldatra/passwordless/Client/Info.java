/*
 * Shows the details of a pending register or login request received as intent extras, plots the
 * request's coordinates on an embedded map, and lets the user approve or decline it. Either button
 * calls init, which first runs the connector's initialize step with the request's identity fields.
 * Only when that reports status 0 does the chosen follow-up (register, login or decline) run. Each
 * follow-up shows its message in a dialog whose OK button closes the screen.
 */
package com.soldatra.passwordless.Client;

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
import com.soldatra.passwordlesssdkclient.Connector;
import com.soldatra.passwordlesssdkclient.PasswordlessResponse;

import java.util.Objects;

import org.json.JSONObject;

public class Info extends AppCompatActivity {
    TextView message, requestTime, requestDevice;
    Button btnApprove, btnDecline;
    WebView webView;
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

        // All extras are strings written by the client scanner screen; a missing extra comes back
        // as null.
        String latitude = getIntent().getStringExtra("latitude");
        String longitude = getIntent().getStringExtra("longitude");
        String device = getIntent().getStringExtra("device");
        String reqTime = getIntent().getStringExtra("reqTime");
        String username = getIntent().getStringExtra("username");
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        String name = getIntent().getStringExtra("name");
        String clientId=getIntent().getStringExtra("clientId");

        // Type "1" is labelled as registration; every other value, including "2", is labelled as
        // login.
        if (type.equals("1"))
            message.setText("Register user");
        else
            message.setText("Login user");

        // Prefixing an empty string turns a null extra into the visible text "null".
        requestTime.setText("" + reqTime);
        requestDevice.setText("" + device);

        // Coordinates come from the server response; escape them before embedding in HTML.
        String html = "<html><body><iframe src=\"https://maps.google.com/maps?q=" + TextUtils.htmlEncode(String.valueOf(latitude)) + ", " + TextUtils.htmlEncode(String.valueOf(longitude)) + "&z=13&output=embed\" width=\"100%\" height=\"100%\" frameborder=\"0\" style=\"border:0\"></iframe></body></html>";
        // JavaScript is switched on so the map page inside the iframe can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData(html, "text/html; charset=utf-8", "UTF-8");

        connector=new Connector(this);

        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Approve keeps the request type, so init picks register for "1" and login for
                // "2".
                init(username, name, id, clientId, type);
            }
        });

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline passes a null type, which init maps to the decline call.
                init(username, name, id, clientId,null);
            }
        });

    }

    /**
     * On status 0 the type decides the follow-up: null declines, "1" registers and "2" logs in.
     * Any other type does nothing, and the screen stays open. A non-zero status only shows a
     * toast, so both buttons stay usable for another try. An exception thrown while starting
     * initialize ends in a popup that closes the screen.
     */
    public void init(String username,String name,String id,String clientId,String type){
        try {
            connector.initialize(username, name, id, clientId, new PasswordlessResponse() {
                @Override
                public void response(int status, String message, JSONObject Data) {
                    if (status == 0)
                        if (type == null)
                            decline();
                        else if (type.equals("1"))
                            register();
                        else if (type.equals("2"))
                            login();
                        else
                            return;
                    else
                        Toast.makeText(Info.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }catch (Exception e){
            popup(e.getMessage());
        }
    }

    /**
     * Each follow-up shows the returned message whatever the status, and the popup then closes the
     * screen.
     */
    private void decline() {
        connector.decline( new PasswordlessResponse() {
            @Override
            public void response(int status, String message, JSONObject Data) {
                popup(message);
            }
        });
    }

    private void login() {
        connector.login (new PasswordlessResponse() {
            @Override
            public void response(int status, String message, JSONObject Data) {
                popup(message);
            }
        });
    }

    private void register() {
        connector.register( new PasswordlessResponse() {
            @Override
            public void response(int status, String message, JSONObject Data) {
                popup(message);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the connector; this screen adds no handling of its own.
        connector.onActivityResult(requestCode, resultCode, data );
    }

    /**
     * runOnUiThread lets connector callbacks show the dialog from any thread. The dialog cannot be
     * cancelled, so the user must press OK, which finishes the activity.
     */
    public void popup(String alertmessage) {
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
