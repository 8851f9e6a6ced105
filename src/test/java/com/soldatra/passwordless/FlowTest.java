/*
 * Defines, once for both sides, the Robolectric scenarios that run from scanning a request to the
 * server's reply: a verified scan, an unknown token, registration followed by login, failing
 * logins, and a decline. Subclasses only pass the main screen's button text and their scanner and
 * info activities. Each step goes through Phone: show a QR frame, build the next started activity,
 * tap, answer the FIDO2 prompt, then read the dialog or wait for a server log line.
 */
package com.soldatra.passwordless;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import static com.soldatra.passwordless.Phone.dialog;
import static com.soldatra.passwordless.Phone.logged;
import static com.soldatra.passwordless.Phone.ok;
import static com.soldatra.passwordless.Phone.opened;
import static com.soldatra.passwordless.Phone.prompt;
import static com.soldatra.passwordless.Phone.refuse;
import static com.soldatra.passwordless.Phone.scan;
import static com.soldatra.passwordless.Phone.scanner;
import static com.soldatra.passwordless.Phone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of one side of the app, from the main screen's button on, against the relying-party
 * stand-in and its requests (stubs/rp-server/requests.json: "<side>-register", "<side>-login" for
 * the same user, "<side>-login-unregistered").
 */
public abstract class FlowTest {
    private final String button;
    private final String side;
    private final Class<? extends Activity> scanner;
    private final Class<? extends Activity> info;

    protected FlowTest(String button, Class<? extends Activity> scanner, Class<? extends Activity> info) {
        this.button = button;
        // The lowercased button text forms the token and request-id texts; "Operator" gives
        // "operator-login" and "req-operator-2".
        this.side = button.toLowerCase();
        this.scanner = scanner;
        this.info = info;
    }

    /**
     * Opens a fresh main screen and scanner on each call, so every request starts from the app's
     * launch.
     */
    private Activity request(String name) throws Exception {
        scan(scanner(button, scanner), side + "-" + name);
        return opened(info);
    }

    /** Approves the request, confirms the FIDO2 prompt and returns what the app then says. */
    private String approve(String name) throws Exception {
        Activity screen = request(name);
        tap(screen, "Approve");
        prompt(screen, true);
        return dialog();
    }

    @Test
    public void aScannedRequestIsVerifiedAndShown() throws Exception {
        Activity scanning = scanner(button, scanner);
        // A blank frame decodes nothing, so no activity may be started before the real code is
        // scanned.
        scan(scanning, null);
        assertNull(shadowOf(scanning).peekNextStartedActivity());
        scan(scanning, side + "-register");
        Activity screen = opened(info);
        assertEquals("Register user", ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.tvTime)).getText().toString().startsWith("2026-12-17 "));
        // The scanner must finish itself once Info is started.
        assertTrue(scanning.isFinishing());
        // A cancelled result under request code 3 must leave Info open.
        shadowOf(screen).callOnActivityResult(3, Activity.RESULT_CANCELED, new Intent());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anUnknownTokenShowsTheServersErrorAndOkClosesTheScanner() throws Exception {
        Activity scanning = scanner(button, scanner);
        scan(scanning, "no-such-token");
        // The server's text reaches the scanner's dialog unchanged, and OK then ends the scanner.
        assertEquals("error - Invalid or expired token", dialog());
        ok();
        assertTrue(scanning.isFinishing());
    }

    @Test
    public void anApprovedRegistrationLetsTheUserLogIn() throws Exception {
        assertEquals("Registration Successful.", approve("register"));
        // The server log must show the verified registration under the register request's id
        // before the login is tried.
        logged("registration-response to [\"req-" + side + "-1\"] {\"verified\":true}");
        assertEquals("Login Successful.", approve("login"));
        logged("login-response to [\"req-" + side + "-2\"] {\"verified\":true}");
    }

    @Test
    public void aLoginThatCannotGoOnSaysWhy() throws Exception {
        // With no registration yet, Approve ends in a dialog beginning "No credential is
        // registered for ", and the test answers no prompt.
        Activity screen = request("login-unregistered");
        tap(screen, "Approve");
        assertTrue(dialog().startsWith("No credential is registered for "));

        approve("register");
        screen = request("login");
        tap(screen, "Approve");
        // Leaving the prompt unconfirmed gives the cancel message. refuse then answers with
        // NOT_ALLOWED_ERR, as if no matching credential were held.
        prompt(screen, false);
        assertEquals("Operation is cancelled", dialog());

        screen = request("login");
        tap(screen, "Approve");
        refuse(screen);
        assertEquals("User not exist, go for registration", dialog());
    }

    @Test
    public void aDeclineIsSentToTheServer() throws Exception {
        // A decline needs no FIDO2 prompt and is logged under the login request's id.
        tap(request("login"), "Decline");
        assertEquals("Decline success", dialog());
        logged("decline-process to [\"req-" + side + "-2\"]");
    }
}
