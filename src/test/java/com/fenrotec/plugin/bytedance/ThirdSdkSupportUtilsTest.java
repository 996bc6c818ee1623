/*
 * Checks that ThirdSdkSupportUtils counts a missing value or an unfilled template value as turning
 * an SDK off, using the key/value pairs meta() sets and the act context from PluginTestBase.
 */
package com.fenrotec.plugin.bytedance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdSdkSupportUtilsTest extends PluginTestBase {

    @Test
    public void unsetValuesTurnAnSdkOff() {
        assertFalse(ThirdSdkSupportUtils.supportGdt(act)); // missing
        // The empty string, "0" and unfilled templates such as "{id}" or "QK{{$...}}" all count as
        // unset; each value is also the assertion message, so a failure names it.
        for (String unset : new String[]{"", "0", "{id}", "QK{{$gdt_userActionSetId}}"}) {
            meta("gdt_userActionSetId", unset);
            assertFalse(unset, ThirdSdkSupportUtils.supportGdt(act));
        }
        meta("gdt_userActionSetId", 1101, "ks_appId", "QK{{$ks_appId}}", "shushu_appid", "ss1");
        assertTrue(ThirdSdkSupportUtils.supportGdt(act));
        // Kuaishou stays off because ks_appId still holds its unfilled "QK{{$ks_appId}}" template.
        assertFalse(ThirdSdkSupportUtils.supportKuaishou(act));
        assertFalse(ThirdSdkSupportUtils.supportShuShu(act)); // needs the server url too
        meta("shushu_appid", "ss1", "shushu_serverUrl", "ssUrl");
        assertTrue(ThirdSdkSupportUtils.supportShuShu(act));
    }
}
