/*
 * Runs the tests inherited from FlowTest under Robolectric, configured with the name Operator and
 * the classes QrCodeScan and Info.
 */
package com.soldatra.passwordless.Operator;

import com.soldatra.passwordless.FlowTest;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperatorTest extends FlowTest {
    public OperatorTest() {
        super("Operator", QrCodeScan.class, Info.class);
    }
}
