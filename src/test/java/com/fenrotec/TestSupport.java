/*
 * Shared helpers for the Robolectric tests. They point Constant.HOST at the SdkServer, edit the
 * app's manifest meta-data through the package-manager shadow, and poll a condition while draining
 * the main looper so that posted callbacks and network answers can arrive.
 */
package com.fenrotec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.fenrotec.constant.Constant;

import java.util.function.BooleanSupplier;

import server.SdkServer;

/** Shared by the tests: the stand-in server, the app's meta-data and waiting on the main thread. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The stand-in SDK server on loopback, with Constant.HOST pointed at it. */
    public static SdkServer server() {
        SdkServer server = SdkServer.shared();
        // Set again on every call, so any request built after this goes to this server's URL.
        Constant.HOST = server.url();
        return server;
    }

    /** Sets (value non-null) or removes the app's manifest meta-data, as a game's manifest would. */
    public static void setMeta(Context context, String key, Object value) {
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // A fresh ApplicationInfo can have no meta-data Bundle, so one is made before the first
        // put.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        if (value == null) {
            info.metaData.remove(key);
        } else if (value instanceof Integer) {
            info.metaData.putInt(key, (Integer) value);
        } else {
            info.metaData.putString(key, String.valueOf(value));
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition already true on entry
            // returns without running the looper at all.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs what is already posted to the main thread; the short sleep between
            // checks gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
