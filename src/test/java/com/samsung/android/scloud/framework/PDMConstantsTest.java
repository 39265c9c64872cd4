/*
 * Round-trips three distinct values through makeMassageCode and the three getters, so a part
 * stored in the wrong place shows up as a mismatch.
 */
package com.samsung.android.scloud.framework;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PDMConstantsTest {

    @Test
    public void messageCodeUnpacksToItsParts() {
        int code = PDMConstants.makeMassageCode(101, 205, 306);
        assertArrayEquals(new int[] {101, 205, 306},
                new int[] {PDMConstants.getServiceType(code), PDMConstants.getStatus(code), PDMConstants.getRCode(code)});
    }
}
