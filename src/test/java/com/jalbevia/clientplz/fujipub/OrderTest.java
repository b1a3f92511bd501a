/*
 * Checks that Order's four error-code predicates split codes into disjoint bands of a hundred from
 * 4000 to 4399, and that codes outside those bands match none of them.
 */
package com.jalbevia.clientplz.fujipub;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /** The error dialog's choice: 1 payment, 2 shipping, 3 billing, 4 ship/bill, 0 unknown. */
    private static int group(int code) {
        // Counts how many predicates accept the code. The assertion fails if more than one does,
        // so the returned group is never ambiguous. A later match overwrites group, but that only
        // matters when the assertion is about to fail.
        int matches = 0, group = 0;
        if (Order.isPayementError(code)) { matches++; group = 1; }
        if (Order.isShippingError(code)) { matches++; group = 2; }
        if (Order.isBillingError(code)) { matches++; group = 3; }
        if (Order.isShipBillError(code)) { matches++; group = 4; }
        assertEquals("code " + code + " in more than one group", group == 0 ? 0 : 1, matches);
        return group;
    }

    @Test
    public void errorCodesFallIntoOneGroupOfAHundred() {
        // Each band is probed at both ends, and the codes just outside are probed too. For
        // example, 4099 is payment and 4100 is shipping, while 3999 and 4400 match no group.
        int[] codes = { -1, 200, 3999, 4000, 4099, 4100, 4199, 4200, 4299, 4300, 4399, 4400 };
        int[] groups = { 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 0 };
        for (int i = 0; i < codes.length; i++) {
            assertEquals("code " + codes[i], groups[i], group(codes[i]));
        }
    }
}
