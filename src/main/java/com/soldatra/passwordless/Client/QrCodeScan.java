/*
 * Scans a QR code with the camera, sends its text to be verified, and on success hands the
 * returned request details to the Info screen. The decode callback passes the text to callVerify,
 * which posts the work to the main thread and builds a new connector for each scan. The preview
 * runs from onResume, and onPause releases the scanner's resources.
 */
package com.soldatra.passwordless.Client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.soldatra.passwordless.R;
import com.soldatra.passwordlesssdkclient.Connector;
import com.soldatra.passwordlesssdkclient.PasswordlessResponse;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import java.util.Objects;

import org.json.JSONObject;

public class QrCodeScan extends AppCompatActivity {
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
                callVerify(result.getText());
            }
        });

    }

    private void callVerify(String token) {
        // Posting to the main looper moves the verify call and its dialogs off whatever thread
        // delivered the decode.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Connector connector = new Connector(QrCodeScan.this);
                try {
                    connector.verifyToken(token, new PasswordlessResponse() {
                        @Override
                        public void response(int status, String message, JSONObject Data) {
                            // Status 0 means the token was accepted; any other status shows the
                            // returned message and closes this screen on OK.
                            if (status == 0) {
                                String latitude, longitude, device, reqTime, username, type, id, name, clientId;
                                try {
                                    // JSONObject.get throws when a key is missing, so one absent
                                    // field skips the hand-off and shows the exception text
                                    // instead.
                                    latitude = Data.get("latitude").toString();
                                    longitude = Data.get("longitude").toString();
                                    device = Data.get("device").toString();
                                    reqTime = Data.get("reqTime").toString();
                                    username = Data.get("username").toString();
                                    type = Data.get("type").toString();
                                    id = Data.get("id").toString();
                                    // The name extra is read from the same username key, so Info
                                    // gets identical username and name values.
                                    name = Data.get("username").toString();
                                    // The response key is clientID with a capital D, while the
                                    // extra is named clientId.
                                    clientId = Data.get("clientID").toString();
                                    Intent i = new Intent(QrCodeScan.this, Info.class);
                                    i.putExtra("latitude", "" + latitude);
                                    i.putExtra("longitude", "" + longitude);
                                    i.putExtra("device", "" + device);
                                    i.putExtra("reqTime", "" + reqTime);
                                    i.putExtra("username", "" + username);
                                    i.putExtra("type", "" + type);
                                    i.putExtra("id", "" + id);
                                    i.putExtra("name", "" + name);
                                    i.putExtra("clientId",""+clientId);
                                    startActivity(i);
                                    // Finishing after the hand-off removes the scanner from the
                                    // back stack, so going back from Info does not reopen the
                                    // camera.
                                    finish();
                                } catch (Exception ex) {
                                    popup(ex.toString());
                                }
                            } else
                                popup(message);
                        }
                    });
                } catch (Exception e) {
                    // This catches exceptions thrown by verifyToken itself, while errors in
                    // reading the response are handled inside the callback.
                    popup("Exception :" + e.toString());
                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        mCodeScanner.startPreview();
    }

    @Override
    public void onPause(){
        // Resources are released before the superclass pause, the counterpart of startPreview in
        // onResume.
        mCodeScanner.releaseResources();
        super.onPause();
    }

    /**
     * The dialog is shown on the UI thread. Its OK button finishes the scanner, so every result
     * shown here ends this screen.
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
