/*
 * Checks the main screen's camera gate. With the camera granted, each button opens its side's
 * scanner; otherwise a tap asks for the permission under request code 1, and a later grant replays
 * the click, even after the activity has been recreated. A refusal shows a dialog, and only its OK
 * finishes the app.
 */
package com.soldatra.passwordless;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StartApp;

import static com.soldatra.passwordless.Phone.dialog;
import static com.soldatra.passwordless.Phone.ok;
import static com.soldatra.passwordless.Phone.opened;
import static com.soldatra.passwordless.Phone.start;
import static com.soldatra.passwordless.Phone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The permission array handed back to onRequestPermissionsResult, as Android would return it.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void eachButtonOpensItsScannerWhenTheCameraIsGranted() throws Exception {
        MainActivity main = start(true);
        tap(main, "Client");
        opened(com.soldatra.passwordless.Client.QrCodeScan.class);
        tap(main, "Operator");
        opened(com.soldatra.passwordless.Operator.QrCodeScan.class);
    }

    @Test
    public void aGrantAfterAskingReplaysTheClick() throws Exception {
        MainActivity main = start(false);
        tap(main, "Operator");
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // Granted in the shadow as well, so a permission check made during the replay also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        main.onRequestPermissionsResult(1, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
        opened(com.soldatra.passwordless.Operator.QrCodeScan.class);
    }

    @Test
    public void aGrantAfterTheScreenIsRecreatedStillReplaysTheClick() throws Exception {
        // Launched without a camera grant, as start(false) does, so the tap asks for it; recreate
        // then replaces the activity before the answer arrives.
        ActivityController<?> controller = StartApp.launch();
        tap(controller.get(), "Client");
        MainActivity main = (MainActivity) controller.recreate().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        main.onRequestPermissionsResult(1, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
        opened(com.soldatra.passwordless.Client.QrCodeScan.class);
    }

    @Test
    public void aRefusalShowsWhyAndOkClosesTheApp() throws Exception {
        MainActivity main = start(false);
        tap(main, "Client");
        // The denial comes back under the same request code 1 that the tap used.
        main.onRequestPermissionsResult(1, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions not granted by the user.", dialog());
        // The app stays open until OK is tapped.
        assertFalse(main.isFinishing());
        ok();
        assertTrue(main.isFinishing());
    }
}
