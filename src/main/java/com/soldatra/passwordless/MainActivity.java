/*
 * Entry screen with two buttons, one opening the client scanner and one opening the operator
 * scanner, both of which need camera permission. A click records its button in btnChoice and then
 * either launches the matching scanner at once or asks for the permission. When the answer
 * arrives, a grant replays the recorded click, which now passes the check. A refusal shows a
 * dialog that finishes the screen.
 */
package com.soldatra.passwordless;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    Button btnOperator;
    Button btnClient;
    /**
     * This is the last button clicked, kept so the permission result can repeat that click, and
     * saved by id across recreation.
     */
    Button btnChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Objects.requireNonNull(getSupportActionBar()).hide();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA256");
                md.update(signature.toByteArray());
            }
        }catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e){}
        btnOperator=findViewById(R.id.btnOperator);
        btnOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnChoice=btnOperator;
                if(hasCameraPermission())
                    enableCamera(false);
                else
                    requestPermission();
            }
        });

        btnClient=findViewById(R.id.btnClient);
        btnClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnChoice=btnClient;
                if(hasCameraPermission())
                    enableCamera(true);
                else
                    requestPermission();
            }
        });
        // A screen recreated while the permission prompt shows gets back the chosen button.
        if(savedInstanceState!=null)
            btnChoice=findViewById(savedInstanceState.getInt("btnChoice", View.NO_ID));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a chosen button is saved. Before any click the key is absent, and the restore falls
        // back to NO_ID.
        if(btnChoice!=null)
            outState.putInt("btnChoice", btnChoice.getId());
    }

    /**
     * true opens the client scanner and false the operator one; both classes are named QrCodeScan
     * in separate packages.
     */
    private void enableCamera(boolean isClient){
        if(isClient) {
            Intent intClient = new Intent(this, com.soldatra.passwordless.Client.QrCodeScan.class);
            startActivity(intClient);
        }else{
            Intent intOperator=new Intent(this, com.soldatra.passwordless.Operator.QrCodeScan.class);
            startActivity(intOperator);
        }
    }

    private boolean hasCameraPermission(){
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission(){
        // Request code 1 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,new String[] {
                Manifest.permission.CAMERA
        },1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==1){
            // The permission is checked again here instead of reading grantResults.
            if(hasCameraPermission()){
                // performClick runs the same listener again, which records the button and, now
                // that permission is granted, launches the scanner.
                runOnUiThread(()-> btnChoice.performClick());
            }else{
                // On refusal OK finishes this screen; the dialog cannot be dismissed any other
                // way.
                new AlertDialog.Builder(this).setMessage("Permissions not granted by the user.")
                        .setTitle("Need permissions")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).create().show();
            }
        }
    }



}
