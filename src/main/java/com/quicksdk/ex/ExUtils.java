/*
 * Logs a throwable with its stack trace at error level under the tag "quicksdk".
 */
package com.quicksdk.ex;

import android.util.Log;

/**
 * 异常信息输出
 */
public class ExUtils
{
    public static void printThrowableInfo(Throwable throwable)
    {
        Log.e("quicksdk", "exception: " + throwable, throwable);
    }
}
