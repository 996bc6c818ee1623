/*
 * Checks that QGCrashHandler posts a crash report form to the SdkServer and then hands the same
 * throwable to the default uncaught-exception handler that was set before initCrashHandler ran.
 * The test sets the shared values the form is built from (Constant.VERSION_CODE and the "userInfo"
 * entry in DataManager) and installs a recording handler first. It then lets a worker thread crash
 * and waits for both the handler call and a ttLogger event before reading the form. The previous
 * default handler and the user info are restored in finally, because both are process-wide and
 * would leak into later tests.
 */
package com.fenrotec.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Build;

import com.fenrotec.TestSupport;
import com.fenrotec.constant.Constant;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class QGCrashHandlerTest {

    /**
     * Both fields are written on the crashing thread and read on the test thread, so they are
     * volatile.
     */
    private volatile Throwable handled;
    private volatile List<Map<String, String>> seenByHandler;

    @Test
    public void reportsCrashThenHandsItOn() throws Exception {
        SdkServer server = TestSupport.server();
        server.clear();
        Context ctx = RuntimeEnvironment.getApplication();
        // VERSION_CODE and the uid "42" in the user JSON are the values expected back as
        // gameVersion and uid in the form.
        Constant.VERSION_CODE = "1.2.3";
        DataManager.getInstance().putData("userInfo",
                new QGUserInfo(new JSONObject("{\"data\":{\"userdata\":{\"uid\":\"42\"}}}")));
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // The report list is captured when the crash reaches this handler. So the size-1
            // assertion below proves the report was posted before the crash was handed on, not
            // after.
            seenByHandler = server.received("/v1/system/crashReport");
            handled = e;
        });
        RuntimeException crash = new IllegalStateException("boom", new IOException("disk gone"));
        try {
            QGCrashHandler.getInstance().initCrashHandler(ctx);
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();
            // join() returns once the thread's handler has run, but the ttLogger event can arrive
            // later, so the test polls for it before the finally block removes the user info.
            TestSupport.waitFor(() -> handled != null && server.received("/logger/ttLogger").stream()
                    .anyMatch(m -> "触发异常退出".equals(m.get("event"))));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
            DataManager.getInstance().remove("userInfo");
        }
        // assertSame requires the very object thrown, not a wrapper or copy.
        assertSame(crash, handled);
        assertEquals(1, seenByHandler.size());
        Map<String, String> form = seenByHandler.get(0);
        assertEquals("6022", form.get("sdkVersion"));
        assertEquals("1.2.3", form.get("gameVersion"));
        assertEquals("42", form.get("uid"));
        assertEquals("mobile", form.get("netType"));
        assertEquals(QGSdkUtils.getDeviceID(ctx), form.get("device_id"));
        assertEquals(Build.MODEL, form.get("deviceName"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), form.get("osVersion"));
        assertEquals("boom", form.get("crashName"));
        String trace = form.get("crashTarce");
        // The trace must be the full stack trace text: the exception line, the "Caused by" line of
        // the IOException, and a frame from this test class.
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom")
                && trace.contains("Caused by: java.io.IOException: disk gone")
                && trace.contains("QGCrashHandlerTest"));
    }
}
