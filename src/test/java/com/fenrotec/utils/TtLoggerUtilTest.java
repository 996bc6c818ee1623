/*
 * Checks how TtLoggerUtil.log merges a caller's map with common fields before posting it to
 * /logger/ttLogger on the SdkServer. Common values replace caller keys of the same name, a null
 * value is sent as "", a null Constant.OAID as "0", and deviceId and androidId are "" when no
 * Context is given. Two events are logged from the same map, then each posted body is looked up by
 * its event name.
 */
package com.fenrotec.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.fenrotec.TestSupport;
import com.fenrotec.constant.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class TtLoggerUtilTest {

    private final SdkServer server = TestSupport.server();

    @Test
    public void postsCallerFieldsUnderCommonOnes() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Robolectric's secure settings are given a known ANDROID_ID, so androidId can be compared
        // exactly.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        Constant.PRODUCT_ID = "p7";
        Constant.CHANNEL_ID = "c3";
        // A null OAID is expected to be posted as "0".
        Constant.OAID = null;
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "withContext");
        // A null caller value is expected to arrive as "".
        params.put("note", null);
        // These caller values must be replaced by the common ones: Constant.PRODUCT_ID "p7" and
        // the SDK version "6022".
        params.put("productCode", "mine");
        params.put("sdk_version", "1");
        TtLoggerUtil.log(ctx, params);
        // Only the event name changes, so the second post, made without a Context, can be told
        // apart from the first.
        params.put("event", "noContext");
        TtLoggerUtil.log(null, params);

        Map<String, String> body = sent("withContext");
        assertEquals("", body.get("note"));
        assertEquals("p7", body.get("productCode"));
        assertEquals("6022", body.get("sdk_version"));
        assertEquals("0", body.get("oaid"));
        assertEquals("c3", body.get("channel_code"));
        assertEquals(QGSdkUtils.getDeviceID(ctx), body.get("deviceId"));
        assertEquals("a1b2", body.get("androidId"));
        body = sent("noContext");
        assertEquals("", body.get("deviceId"));
        assertEquals("", body.get("androidId"));
        assertEquals("p7", body.get("productCode"));
    }

    /**
     * Polls until a post with this event has reached the server, then returns the first such body;
     * the other posts are skipped.
     */
    private Map<String, String> sent(String event) {
        TestSupport.waitFor(() -> server.received("/logger/ttLogger").stream()
                .anyMatch(m -> event.equals(m.get("event"))));
        return server.received("/logger/ttLogger").stream()
                .filter(m -> event.equals(m.get("event"))).findFirst().get();
    }
}
