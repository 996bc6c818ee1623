/*
 * Gives a web page's JavaScript one entry point, callAndroidFunction, that takes a JSON message
 * and acts on its "action" field. Most actions are passed on as EventBus events, each tagged with
 * its own integer code. A few are answered directly: the network type, the version code and the
 * cache size. The download actions hand work to the system DownloadManager and record each
 * enqueued id in the shared downloads map. The DownloadReceiver registered in the constructor
 * reads that map when a download finishes and reports the file's name and path back to the page
 * through JsBridge.callJs.
 */
package app.jsbridge;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.qk.plugin.customservice.QKCustomService;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.WebBridgeUtils;
import utils.JsBridge;
import utils.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJsInterface {

    private final WebView webView;
    private Context context;
    /** 下载任务 id -> {文件名, 路径}，完成时按广播的 id 取回 */
    private final Map<Long, String[]> downloads = new ConcurrentHashMap<>();

    /**
     * Every instance registers its own DownloadReceiver. Two instances alive together would each
     * receive the same completion broadcast and report it once from their own downloads map.
     */
    public AndroidJsInterface(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(new DownloadReceiver(), intentFilter);
    }

    // 提供给js调用函数
    @JavascriptInterface
    public String callAndroidFunction(String msg) {
        // Returned for every action that does not return early. Any exception thrown inside the
        // try turns it into "0", including a parse failure or reading from a params or data object
        // the message lacks.
        String status = "1";
        try {
            JSONObject jo = new JSONObject(msg);
            // optString gives "" for a missing action, so the switch never sees null and an empty
            // or unknown action falls to the default case and still returns "1".
            String action = jo.optString("action");
            Log.e("qk.cs", "action is: " + action);
            Log.e("qk.cs", "params is: " + msg);
            // Actions read either params or data depending on the case, and optJSONObject gives
            // null when the key is absent or is not an object.
            JSONObject params = jo.optJSONObject("params");
            JSONObject data = jo.optJSONObject("data");
            // Event-only cases return "1" as soon as the event is posted, before any subscriber
            // has handled it.
            switch (action) {
                case "closeService":
                    EventBus.getDefault().post(new MessageEvent<>("", 174));
                    break;
                case "selectImage":
                    EventBus.getDefault().post(new MessageEvent<>(params, 175));

                    break;

                case "callCamera":
                    EventBus.getDefault().post(new MessageEvent<>(params, 162));
                    break;

                case "setActionBarColor":
                    EventBus.getDefault().post(new MessageEvent<>(params, 166));
                    break;
                case "setNavigationBarColor":
                    EventBus.getDefault().post(new MessageEvent<>("", 167));
                    break;
                case "pageLoaded":
                    EventBus.getDefault().post(new MessageEvent<>("", 161));
                    break;
                case "showSoftInput":
                    EventBus.getDefault().post(new MessageEvent<>("", 164));
                    break;
                case "hideSoftInput":
                    EventBus.getDefault().post(new MessageEvent<>("", 165));
                    break;
                case "copyText":
                    // Unlike its neighbours, copyText posts the whole message object rather than
                    // params or data, so the subscriber receives the "action" key as well.
                    EventBus.getDefault().post(new MessageEvent<>(jo, 168));
                    break;
                case "clearCache":
                // Both names post the same event with code 169.
                case "clearWebViewCache":
                    EventBus.getDefault().post(new MessageEvent<>(params, 169));
                    break;
                // These three cases return their own value in place of the status string, so a
                // caller cannot tell them apart from "1" or "0" by format alone.
                case "getNetType":
                    // Returns the numeric class as text, for example "5" on Wi-Fi or "4" on LTE.
                    return Integer.toString(getNetworkType(context));
                case "getVersion":
                    return getVersionCode(context);
                case "getWebViewCacheSize":
                    // getCacheSize is called twice, once for the log and once for the result. If
                    // either call throws, the page gets "0".
                    try {
                        Log.e("gamebox", "cacheSize" + WebBridgeUtils.getCacheSize(context));
                        return WebBridgeUtils.getCacheSize(context) + "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "0";
                case "showNotification":
                    EventBus.getDefault().post(new MessageEvent<>(params, 170));
                    break;
                case "download":
                    // Here the file name comes from the message, while downloadFile derives its
                    // name from the URL.
                    startDownload(context, params.optString("url"), params.optString("name"));
                    break;
                case "downloadFile": //调用系统下载工具下载
                    // These keys are read from data with capitalised names, unlike the lower-case
                    // keys used under params.
                    downloadFile(context, data.optString("url"), data.optString("MimeType"), data.optString("Title"), data.optString("Description"));
                    break;
                case "QQ_joinGroup":
                    // The boolean result of joinQqGroup is discarded, so this case reports "1"
                    // even when nothing was opened.
                    joinQqGroup(context, data.optString("key"));
                    break;
                case "pushMessage":
                    EventBus.getDefault().post(new MessageEvent<>(data, 171));
                    // Code 178 is the same code showFloatPoint uses, so a pushed message also
                    // posts the equivalent of showFloatPoint with show set to true.
                    EventBus.getDefault().post(new MessageEvent<>(Boolean.TRUE, 178));
                    break;
                case "showFloat":
                    EventBus.getDefault().post(new MessageEvent<>(data, 176));
                    break;
                case "hideFloat":
                    EventBus.getDefault().post(new MessageEvent<>("", 177));
                    break;
                case "showFloatPoint":
                    // optBoolean gives false when "show" is missing, so the event then carries
                    // false.
                    boolean show = data.optBoolean("show");
                    EventBus.getDefault().post(new MessageEvent<>(show, 178));
                    break;

                case "openUrl":
                    String url = data.optString("url");
                    EventBus.getDefault().post(new MessageEvent<>(url, 180));
                    break;
                case "qrcode":
                    EventBus.getDefault().post(new MessageEvent<>("", 181));
                    break;
                case "setBottomViewColor":
                    // The object is sent as its JSON text, so the subscriber must parse it again.
                    EventBus.getDefault().post(new MessageEvent<>(data.toString(), 183));
                    break;
                case "playSound":
                    String mediaUrl = data.optString("data");
                    EventBus.getDefault().post(new MessageEvent<>(mediaUrl, 184));
                    break;
                case "setMedia":
                    EventBus.getDefault().post(new MessageEvent<>(data.toString(), 186));
                    break;

                case "showWaitPage":
                    EventBus.getDefault().post(new MessageEvent<>("", 185));
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
        }


        return status;
    }

    /**
     * Reads the legacy integer versionCode of this app's own package through the application
     * context. It returns "0" only if the package lookup fails.
     */
    public String getVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            Context context = ctx.getApplicationContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return Integer.toString(versionCode);
    }

    /**
     * Handles every completed download the system broadcasts, not only the ones started here.
     * getUriForDownloadedFile gives null for a download that did not finish successfully, so only
     * successful ones produce a report.
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // If the extra is missing, -1 is used. No enqueued id has that value, so the
                // lookup below misses.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Log.e("qk.cs", "download sucess： " + downloadId);
                Uri uri = dm.getUriForDownloadedFile(downloadId);
                if (uri != null) {
                    JSONObject data = new JSONObject();

                    try {
                        data.put("action", "download");
                        data.put("rate", "100");
                        // The name and path of the download that finished, or "" for one this
                        // bridge did not enqueue.
                        String[] file = downloads.containsKey(downloadId) ? downloads.get(downloadId) : new String[]{"", ""};
                        data.put("filename", file[0]);
                        data.put("status", "1");
                        data.put("path", file[1]);
                        // The report goes to the web view held by QKCustomService rather than the
                        // webView field of this class.
                        JsBridge.callJs(data, QKCustomService.getInstance().getWebView(), (Activity) context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Takes everything after the last dot, lower-cased, as the extension. For "Game.APK", dotPos
     * is 4 and the lookup key is "apk". A name with no dot gives dotPos -1, so the whole name
     * becomes the key, and MimeTypeMap returns null for an extension it does not know.
     */
    public String getMimeType(String fileName) {
        int dotPos = fileName.lastIndexOf(".");
        String fileType = fileName.substring(dotPos + 1, fileName.length()).toLowerCase();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(fileType);
    }

    private void downloadFile(Context context, String href, String mimeType, String title, String description) {
        try {
            String fileName = href.substring(href.lastIndexOf("/") + 1);
            Uri uri = Uri.parse(href);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            Uri destination = getDownloadUri(context, fileName);
            Log.e("path", destination.toString());
            request.setDestinationUri(destination);
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setShowRunningNotification(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(title);
            request.setDescription(description);
            request.setMimeType(mimeType);
            // enqueue returns the id the completion broadcast will carry, so name and path are
            // stored under it. If any earlier step throws, nothing is enqueued or stored, and
            // callAndroidFunction still returns "1" because the exception is swallowed here.
            downloads.put(manager.enqueue(request), new String[]{fileName, destination.toString()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 开始下载
     *
     * @param url      文件Url
     * @param fileName 文件名称(带扩展名的全称)
     */
    private void startDownload(Context context, String url, String fileName) {
        try {
            Uri uri = Uri.parse(url);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // Throws IllegalArgumentException for a name that would leave the download folder. The
            // catch below swallows it, so the request is simply never enqueued.
            Uri destination = getDownloadUri(context, fileName);
            Log.e("path", destination.toString());
            request.setDestinationUri(destination);

            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setShowRunningNotification(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(fileName);
            request.setDescription("下载中");
            // The MIME type is guessed from the name's extension and may be null when the
            // extension is unknown.
            request.setMimeType(getMimeType(fileName));
            // Kept under the download's id; DownloadReceiver reports them when it finishes.
            downloads.put(manager.enqueue(request), new String[]{fileName, destination.toString()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the sub-folder name from the app's visible label. For a label "Foo" it is
     * "quick_Foo". If the lookup fails, it keeps "quick_service".
     */
    private static String getAppDirName(Context context) {
        String appDirName = "quick_service";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appDirName = "quick_" + appInfo.loadLabel(context.getPackageManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appDirName;
    }

    /**
     * With external storage mounted, files go to the app's external Downloads directory under the
     * getAppDirName folder. Otherwise they go directly into the internal files directory, with no
     * sub-folder.
     */
    private Uri getDownloadUri(Context context, String fileName) {
        File downloadDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString(), getAppDirName(context));
        } else {
            downloadDir = context.getApplicationContext().getFilesDir();
        }
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        // Canonical paths resolve "..", "." and symbolic links. For example, "../x.apk" resolves
        // to a path outside downloadDir and is rejected. An empty name resolves to downloadDir
        // itself, which lacks the trailing separator and is rejected too.
        File target = new File(downloadDir, fileName);
        try {
            String basePath = downloadDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (!targetPath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + fileName, e);
        }
        return Uri.fromFile(target);
    }

    /**
     * Null or empty names count as not installed. GET_UNINSTALLED_PACKAGES also finds packages
     * that were removed but whose data was kept.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The values the bridge returns for getNetType. No class uses 1.
     */
    private final static int NETWORKTYPE_NONE = 0;
    private final static int NETWORKTYPE_2G = 2;
    private final static int NETWORKTYPE_3G = 3;
    private final static int NETWORKTYPE_4G = 4;
    private final static int NETWORKTYPE_WIFI = 5;
    private final static int NETWORKTYPE_WAP = 6;

    public int getMobileNetworkType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each mobile type is reported by its class; 5G (NR) as the fastest class known here, 4G.
        // Unknown types are reported as NETWORKTYPE_WAP (6).
        switch (tm.getNetworkType()) {
            // IWLAN, a mobile connection carried over Wi-Fi, is reported in the same class as LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
            case TelephonyManager.NETWORK_TYPE_LTE: //13
                return NETWORKTYPE_4G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN://11
                return NETWORKTYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORKTYPE_3G; //15
            default:
                return NETWORKTYPE_WAP;
        }
    }

    /**
     * Only a connected active network is classified. Wi-Fi gives 5, and mobile goes to
     * getMobileNetworkType. A connected network of any other type, such as Ethernet, falls through
     * to NETWORKTYPE_NONE, just like no connection.
     */
    public int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            int netType = info.getType();

            if (netType == ConnectivityManager.TYPE_WIFI) {
                return NETWORKTYPE_WIFI;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                return getMobileNetworkType(context);
            }
        } else {
            return NETWORKTYPE_NONE;
        }
        return NETWORKTYPE_NONE;
    }

    /**
     * Returns true only when the package checked below is installed and startActivity does not
     * throw. The key is appended unescaped to the end of the fixed URI.
     */
    public boolean joinQqGroup(Context context, String key) {
        if (isPackageInstalled(context, "com.tencent.mobileqq")) {
            Intent intent = new Intent();
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
