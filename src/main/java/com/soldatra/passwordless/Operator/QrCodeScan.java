/*
 * Scans a QR code with the camera, sends its text as a token to the SDK's Connector for
 * verification, and on success opens Info with the request details from the reply, then closes
 * itself. The decode callback hands the text to callVerify, which posts the work to the main
 * looper and makes a fresh Connector for each scan. A failed verification or any exception shows a
 * dialog whose OK finishes the scanner. The preview starts in onResume and the camera is released
 * in onPause.
 */
package com.soldatra.passwordless.Operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.soldatra.passwordless.R;
import com.soldatra.passwordlesssdk.Connector;
import com.soldatra.passwordlesssdk.PasswordlessResponse;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Operator-side scanner: decodes a QR code, verifies it through the operator connector and hands
 * the request details to Info.
 */
public class QrCodeScan extends AppCompatActivity {
    /**
     * Created in onCreate; onResume and onPause assume it already exists.
     */
    CodeScanner mCodeScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scan);
        Objects.requireNonNull(getSupportActionBar()).hide();

        CodeScannerView scannerView=findViewById(R.id.scanner_view);
        mCodeScanner=new CodeScanner(this, scannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull Result result) {
                // The decoded text is passed on as the token, unchanged and unchecked.
                callVerify(result.getText());
            }
        });

    }

    private void callVerify(String token) {
        // Posting to the main looper makes the Connector's creation and its call run on the UI
        // thread, whatever thread delivered the decode.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A new Connector is made for each scan, so nothing carries over from an earlier
                // one.
                Connector connector = new Connector(QrCodeScan.this);
                try {
                    connector.verifyToken(token, new PasswordlessResponse() {
                        @Override
                        public void response(int status, String message, JSONObject Data) {
                            // Status 0 means the token was verified; any other status shows the
                            // server's message in a dialog that ends the scanner.
                            if (status == 0) {
                                // The operator SDK takes no clientId, so none is read.
                                try {
                                    Intent i = new Intent(QrCodeScan.this, Info.class);
                                    // Data.get throws JSONException for a missing key, which the
                                    // catch below shows in a dialog. Present values become strings
                                    // through the "" prefix, so a number such as 12.5 arrives as
                                    // "12.5".
                                    i.putExtra("latitude", "" + Data.get("latitude"));
                                    i.putExtra("longitude", "" + Data.get("longitude"));
                                    i.putExtra("device", "" + Data.get("device"));
                                    i.putExtra("reqTime", "" + Data.get("reqTime"));
                                    i.putExtra("username", "" + Data.get("username"));
                                    i.putExtra("type", "" + Data.get("type"));
                                    i.putExtra("id", "" + Data.get("id"));
                                    // name is filled from the username field as well, so Info
                                    // initializes with the same string for both.
                                    i.putExtra("name", "" + Data.get("username"));
                                    startActivity(i);
                                    // The scanner is finished once Info is started, so it does not
                                    // stay behind Info.
                                    finish();
                                } catch (Exception ex) {
                                    popup(ex.toString());
                                }
                            } else
                                popup(message);
                        }
                    });
                } catch (Exception e) {
                    popup("Exception :" + e.toString());
                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Starting the preview here and releasing it in onPause pair up, so the camera is held
        // only while this screen is in the foreground.
        mCodeScanner.startPreview();
    }

    @Override
    public void onPause(){
        mCodeScanner.releaseResources();
        super.onPause();
    }

    /**
     * Not cancelable, and OK finishes the scanner, so an error ends this screen instead of
     * returning to scanning.
     */
    public void popup(String alertmessage) {
        runOnUiThread(()->
            new AlertDialog.Builder(this).setMessage(alertmessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    QrCodeScan.this.finish();
                }
            }).show());
    }
}
