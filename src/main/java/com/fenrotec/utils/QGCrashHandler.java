/*
 * Catches uncaught exceptions app-wide, uploads a crash report and then hands the exception to the
 * default handler that was installed before. initCrashHandler must run first, because it saves
 * that previous handler and the context that uncaughtException later uses from a new thread. That
 * thread turns the throwable into a trace string with getCrashString, sends it with device and app
 * fields through DataManager in postCrash, and finally calls the saved handler.
 */
package com.fenrotec.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fenrotec.QGManager;
import com.fenrotec.constant.Constant;
import com.fenrotec.manager.DataManager;
import com.fenrotec.net.HttpRequest;
import com.fenrotec.net.QGParameter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class QGCrashHandler implements java.lang.Thread.UncaughtExceptionHandler {

    private static QGCrashHandler instance;

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    //上下文对象
    private Context mContext;

    //用来存储设备信息和异常信息
    private Map<String, String> infos = new HashMap<String, String>();

    public static final String TAG = "quickgame_crash";

    private QGCrashHandler() {
    }

    /**
     * Created lazily on first call and reused afterwards, so the state set by initCrashHandler is
     * shared by all callers.
     */
    public static QGCrashHandler getInstance() {
        if (instance == null) {
            instance = new QGCrashHandler();
        }
        return instance;
    }

    public void initCrashHandler(Context context) {
        mContext = context;
        // Captured before this object replaces it, so reporting can end by passing the exception
        // on to the previous handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {

        Log.e(TAG, "uncaughtException ex :" + e.getMessage());
        if(e != null) {
            // 在新线程中上报异常
            Runnable r = new Runnable() {
                public void run() {
                    postCrash(mContext, e);
                    //交给系统默认处理器处理
                    mDefaultHandler.uncaughtException(t, e);
                }
            };
            new Thread(r).start();
        }
    }

    //异常转string
    public String getCrashString(Throwable e) throws IOException {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);

        // After the top-level trace, each cause in the chain is printed in turn with its own full
        // trace, outermost first.
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        printWriter.close();
        return stringWriter.toString();
    }

    //异常上报
    private void postCrash(final Context context, final Throwable e) {
        try {
            Log.e(TAG,"start post ex ");
            String crashTrace = getCrashString(e);

            // Fields come from both the context argument and mContext; postCrash is only called
            // with mContext, so both refer to the same object.
            String queryParameter = new QGParameter(context)
                    .addParameter("sdkVersion", 6022)
                    .addParameter("gameVersion", Constant.VERSION_CODE)
                    .addParameter("uid", QGManager.getUID())
                    .addParameter("netType", QGSdkUtils.getNetworkType(mContext))
                    .addParameter("device_id", QGSdkUtils.getDeviceID(mContext))
                    .addParameter("deviceName", Build.MODEL)
                    .addParameter("osVersion", Build.VERSION.SDK_INT)
                    .addParameter("crashName", e.getMessage())
                    .addParameter("crashTarce", crashTrace)
                    .create();

            final HttpRequest<String> httpRequest = new HttpRequest<String>() {
                @Override
                public void onSuccess(String status) {
                    Log.d(TAG," post cancle status: " + status);
                    // The event is recorded only once the upload succeeds; a failure is just
                    // logged.
                    EventReporter.reportEvent(context, "触发异常退出", null);
                }

                @Override
                public void onFailed(int http_code, String message) {
                    Log.e(TAG,"post failed message: " + message);
                }
            }.addParameter(queryParameter).post().setUrl(Constant.HOST + "/v1/system/crashReport");

            DataManager.getInstance().requestHttp(httpRequest);

        } catch (Exception e1)  {
            e1.printStackTrace();
            Log.e(TAG," post exed: " + e1.toString());
        }
    }
}
