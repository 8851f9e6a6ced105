package com.soldatra.passwordless;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.ErrorCode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** What the person and Android do around the app in the tests: start, tap, scan, confirm, wait. */
public final class Phone {
    private Phone() {
    }

    public static MainActivity start(boolean cameraGranted) throws Exception {
        if (cameraGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return (MainActivity) StartApp.launch().get();
    }

    /** The app at the scanner that the main screen's button opens, with the camera granted. */
    public static Activity scanner(String button, Class<? extends Activity> screen) throws Exception {
        MainActivity main = start(true);
        tap(main, button);
        return opened(screen);
    }

    public static void tap(Activity screen, String text) {
        ViewGroup root = screen.findViewById(android.R.id.content);
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, ViewGroup.FIND_VIEWS_WITH_TEXT);
        assertEquals("one view reads " + text, 1, views.size());
        views.get(0).performClick();
    }

    /** Builds the activity that the app started last, as Android would, once it has been started. */
    public static <T extends Activity> T opened(Class<T> screen) throws Exception {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Shows the camera one preview frame: white, with a QR code of the text unless it is null. */
    public static void scan(Activity scanner, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mCodeScanner"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < code.getHeight(); y++)
                for (int x = 0; x < code.getWidth(); x++)
                    if (code.get(x, y))
                        frame[(y + 50) * size.width + x + 50] = 0;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The FIDO2 prompt that the screen started: builds the authenticator's activity from it, confirms
     * it or leaves it, and hands its answer back to the screen under the request code it used.
     */
    public static void prompt(Activity screen, boolean confirm) throws Exception {
        Intent started = promptStarted(screen);
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        Activity authenticator = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        if (confirm)
            ((ViewGroup) authenticator.findViewById(android.R.id.content)).getChildAt(0).performClick();
        else
            authenticator.finish();
        assertTrue(authenticator.isFinishing());
        shadowOf(screen).callOnActivityResult(request.requestCode, shadowOf(authenticator).getResultCode(), shadowOf(authenticator).getResultIntent());
    }

    /** The authenticator holds none of the credentials that the screen's prompt allows. */
    public static void refuse(Activity screen) throws Exception {
        promptStarted(screen);
        AuthenticatorErrorResponse error = ReflectionHelpers.callConstructor(AuthenticatorErrorResponse.class,
                from(int.class, ErrorCode.NOT_ALLOWED_ERR.getCode()), from(String.class, "no such credential"), from(int.class, 0));
        shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra(Fido.FIDO2_KEY_ERROR_EXTRA, error.serializeToBytes()));
    }

    /** Takes the FIDO2 prompt's intent, once the screen has started it, off the started activities. */
    private static Intent promptStarted(Activity screen) throws Exception {
        until(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The message of the latest dialog that the app shows, other than a request's progress dialog. */
    public static String dialog() throws Exception {
        until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the relying-party stand-in to log the line. */
    public static void logged(String line) throws Exception {
        until(() -> {
            try {
                return Files.readAllLines(Paths.get("target/rp-server.log")).stream().anyMatch(l -> l.startsWith(line));
            } catch (IOException e) {
                return false;
            }
        });
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
