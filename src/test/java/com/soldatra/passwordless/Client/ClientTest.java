/*
 * Runs the shared FlowTest jobs through the Client button, with the client side's QrCodeScan and
 * Info screens.
 */
package com.soldatra.passwordless.Client;

import com.soldatra.passwordless.FlowTest;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest extends FlowTest {
    public ClientTest() {
        super("Client", QrCodeScan.class, Info.class);
    }
}
