/*
 * Checks the two size formatters, Utils.formatSize with K, M and G and VolumeUtils.formatSize with
 * KB, MB and GB, plus Utils.formatDecimal.
 */
package com.norronor.apps.share.apkshare;

import static org.junit.Assert.*;

import com.norronor.apps.share.apkshare.volume.VolumeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void sizesUseBinaryUnitsWithOneDecimalRoundingTiesDown() {
        assertEquals("0.0K", Utils.formatSize(0));
        assertEquals("0.5K", Utils.formatSize(512));
        // 1048575 bytes is one short of 1M, so it stays in K and 1023.999 rounds to 1024.0K.
        assertEquals("1024.0K", Utils.formatSize(1048575));
        assertEquals("1.0M", Utils.formatSize(1048576));
        assertEquals("1.5G", Utils.formatSize(1610612736L));
        // 2.25 is a tie and drops to 2.2.
        assertEquals("2.2", Utils.formatDecimal(2.25, 1));

        assertEquals("1.5KB", VolumeUtils.formatSize(1536));
        assertEquals("-1.5KB", VolumeUtils.formatSize(-1536));
        assertEquals("1.0MB", VolumeUtils.formatSize(1048576));
        assertEquals("15.3GB", VolumeUtils.formatSize(16384000000L));
    }
}
