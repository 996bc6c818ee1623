/*
 * Hosts a shared chat WebView in a full-screen Android screen and serves as the native side of its
 * JavaScript bridge. Requests from the page arrive as EventBus MessageEvents with numeric types.
 * onMessage handles them on the main thread and onMsg on a background thread, and results go back
 * through JsBridge.callJs as JSON objects with an "action" and optional "params". Picked media
 * flow from openMediaPicker through onActivityResult, which reposts the selection as event 179 so
 * onMsg can encode images or send video covers and upload videos, compressing any over 20 MB
 * first. A static isPageLoaded flag and a 30-second handler timeout decide whether the loading or
 * error screen shows.
 */
package com.qk.plugin.customservice.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.qk.plugin.customservice.QKCustomService;
import com.qk.plugin.customservice.ResultWrapper;

import okio.BufferedSink;
import okio.Okio;

import observer.ScrollObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import ui.LoadingDialog;
import ui.NotificationHelper;

import utils.AppStateUtil;
import utils.CommonUtil;
import utils.JsBridge;
import utils.MessageEvent;
import utils.MessageKeyUtil;
import utils.NotificationUtil;
import utils.ResourceUtil;
import utils.ScreenUtil;
import utils.SoftKeyboardListener;
import utils.UrlUtil;

import video.CompressListener;
import video.VideoCompressor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChatActivity extends Activity implements View.OnClickListener, ScrollObserver.OnScrollListener {
    private String tag = getClass().getSimpleName();
    /**
     * Static, so it survives this activity being destroyed and recreated. reconnect sets it false,
     * event 161 sets it true, and the 30-second timeout reads it to choose whether to show the
     * error page.
     */
    private static boolean isPageLoaded;
    private ImageView loadMoreImage;
    private ImageView closeImage;
    private RelativeLayout errorPageLayout;
    private RelativeLayout loadPageLayout;
    private RelativeLayout closeContainer;
    private LinearLayout webContainer;
    private ImageView noSignalImage;
    private TextView reconnectTv;
    public int pendingCount = 0;
    /**
     * Folder name under external storage where downloads and saved base64 images go; createSaveDir
     * turns it into an absolute path.
     */
    private String saveDirName = "customsdk";
    /**
     * Video upload endpoint. It stays empty until an event 175 payload carries an "api" key, and
     * every later uploadVideo call reads it.
     */
    private String apiUrl = "";
    private Timer reloadTimer;
    private NetworkReceiver networkReceiver;
    /**
     * Target bitrates in ascending order. compressVideo starts at index 5 and steps one index
     * lower each time a compressed copy is still over 20 MB.
     */
    public static final int[] BITRATES = {
            500000,
            800000,
            1000000,
            1200000,
            1600000,
            2000000,
            2500000,
            4000000,
            8000000
    };

    /**
     * Plain lookup with no range check, so an index outside 0 to 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    static private int bitrateAt(int index) {

        return BITRATES[index];
    }


    /**
     * Looks up views by resource name through ResourceUtil, sizes the no-signal image, and moves
     * the single WebView held by QKCustomService into this screen's container.
     */
    private void initViews() {
        loadMoreImage = findViewById(ResourceUtil.getId(this, "img_load_more"));
        loadPageLayout = findViewById(ResourceUtil.getId(this, "load_page"));
        closeImage = findViewById(ResourceUtil.getId(this, "image_close"));
        closeContainer = findViewById(ResourceUtil.getId(this, "close_container"));
        errorPageLayout = findViewById(ResourceUtil.getId(this, "error_page"));
        noSignalImage = findViewById(ResourceUtil.getId(this, "no_single"));
        reconnectTv = findViewById(ResourceUtil.getId(this, "tv_reconnect"));

        closeContainer.setOnClickListener(this);
        reconnectTv.setOnClickListener(this);

        // The image is a square of width divided by 2.5, centred horizontally and placed a sixth
        // of the screen height from the top. For example, a 1080 by 2340 screen gives 432 by 432
        // with a top margin of 390.
        int deviceWidth = ScreenUtil.getScreenWidth(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) (deviceWidth / 2.5),
                (int) (deviceWidth / 2.5)
        );
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.topMargin = ScreenUtil.getScreenHeight(this) / 6;
        noSignalImage.setLayoutParams(layoutParams);

        webContainer = findViewById(ResourceUtil.getId(this, "rl_wb_chat"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The WebView is one instance kept by the singleton across activity instances, so it can
        // still be attached to the container of an earlier screen.
        View webView = QKCustomService.getInstance().getWebView();
        ViewParent parent = webView.getParent();
        // A view can have only one parent, so addView below would throw IllegalStateException if
        // the old parent still held it.
        if (parent != null && parent != webContainer) {
            ((ViewGroup) parent).removeView(webView);
        }

        webContainer.addView(webView, params);
    }


    /**
     * Returns the absolute path whether or not the folder could be made. mkdirs also returns false
     * when the folder already exists, so that case reaches createNewFile too, and its IOException
     * is only printed.
     */
    private String createSaveDir(String saveDirName) {
        File file = new File(Environment.getExternalStorageDirectory() + "/" + saveDirName);
        if (!file.mkdirs()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Opens the gallery or the camera picker with request code 188, which onActivityResult matches
     * to collect the selection. mediaType is stored here because the result arrives in a later
     * callback that needs it.
     */
    private void openMediaPicker(boolean isCamera, String maxSelectNum, String type, String fileRate, String fileType) {

        Log.e(tag, "camera " + isCamera + "maxNum" + maxSelectNum + "type = " + type + " rate " + fileRate);
        mediaType = type;
        PictureSelector builder = PictureSelector.create(ChatActivity.this);
        PictureSelectionModel selector;
        if (!isCamera) {

            // fileType is the JSON text of an array such as ["image","video"], so these are
            // substring tests on that text.
            boolean containsImage = fileType.contains("image");
            boolean containsGif = fileType.contains("gif");
            boolean containsVideo = fileType.contains("video");

            // Image is the default, and only two combinations change it: all three kinds give
            // ofAll, and video alone gives ofVideo. For example, ["image","video"] without gif
            // stays ofImage.
            int mimeType = PictureMimeType.ofImage();
            if (containsGif && containsImage && containsVideo) {
                mimeType = PictureMimeType.ofAll();
            }

            if (containsVideo && !containsGif && !containsImage) {
                mimeType = PictureMimeType.ofVideo();
            }

            if (containsImage && !containsGif && !containsVideo) {
                mimeType = PictureMimeType.ofImage();
            }
            // maxSelectNum must be decimal digits; Integer.parseInt throws NumberFormatException
            // on an empty or other string.
            selector = builder.openGallery(mimeType)
                    .isCamera(true)
                    .maxSelectNum(Integer.parseInt(maxSelectNum))
                    .isGif(containsGif)
                    .isCompress(true).maxFileSize(1024 * 1024 * 10);
        } else {
            ArrayList<LocalMedia> result = new ArrayList<>();
            // The camera path takes exactly one item of any kind and ignores maxSelectNum,
            // fileType and fileRate.
            selector = PictureSelector.create(ChatActivity.this)
                    .openCamera(PictureMimeType.ofAll())
                    .maxSelectNum(1)
                    .minSelectNum(1)
                    .selectionMode(1)
                    .previewImage(true)
                    .imageSpanCount(1)
                    .isCamera(false)
                    .isCompress(true)
                    .videoQuality(1)
                    .selectionMedia(result);
        }

        // The request code must match the 188 case in onActivityResult, or the selection is never
        // read.
        selector.forResult(188);
        ChatActivity.this.overridePendingTransition(ResourceUtil.getAnimId(this, "qk_cs_in_from_bottom"), ResourceUtil.getAnimId(this, "qk_cs_out_from_right"));
    }

    /**
     * Hides the error page and clears isPageLoaded, so loadWebPage shows the loading layout again
     * until event 161 arrives.
     */
    private void reconnect() {
        errorPageLayout.setVisibility(View.GONE);
        isPageLoaded = false;
        try {
            if (reloadTimer != null) {
                reloadTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadWebPage();
    }

    /**
     * Downloads into saveDirName and reports each step to the page: setMediaRate with a percent,
     * then one setMediaSuccess or setMediaFail.
     */
    private void downloadMedia(String downloadUrl, String fileName) {
        DecimalFormat df = new DecimalFormat("######0");
        downloadFile(downloadUrl, saveDirName, fileName, new ProgressCallback() {
            @Override
            public void onProgress(long total, long remaining, boolean done) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "setMediaRate");
                    JSONObject param = new JSONObject();
                    // Percent done is derived from the bytes still to come, and the format pattern
                    // drops decimals. For example, total 2000 with 500 remaining gives 75.
                    double percent = 100 - ((100.0 * remaining) / total);
                    param.put("rate", "下载" + df.format(percent));

                    jsonObject.put("params", param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
            }

            @Override
            public void onSuccess(String responseBody) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "setMediaSuccess");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
            }

            @Override
            public void onFailure(Exception e) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "setMediaFail");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
            }
        });
    }

    /**
     * Takes a frame from the video at path, encodes it as base64 and sends it as a sendVideo
     * message. The same messageKey is later used in every compress and upload message for this
     * video.
     */
    private void sendVideoCover(String path, String messageKey) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        Bitmap bitmap = retriever.getFrameAtTime();
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "sendVideo");
            JSONObject param = new JSONObject();
            param.put("messageKey", messageKey);
            param.put("type", "sendImage");
            param.put("fileType", "video");
            param.put("data", CommonUtil.bitmapToBase64(bitmap, 1));
            jsonObject.put("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
    }

    /**
     * Wraps upload with a callback that turns its events into uploadVideoRate, uploadVideoSuccess
     * and uploadVideoFail messages carrying key. isDeleteQuickCopy is passed true only from
     * compressVideo, so only compressed copies are removed.
     */
    private void uploadVideo(String url, String videoPath, File file, String key, boolean isDeleteQuickCopy) {
        upload(url, videoPath, new ProgressCallback() {
            // Time of the last reported progress. Each uploadVideo call creates its own callback,
            // so every upload throttles separately.
            long lastTime = 0;

            @Override
            public void onProgress(long total, long remaining, boolean done) {
                Log.d("QKCustomService", "upLoadFile onProgress total： " + total);
                if (!done) {//未完成时每500ms最多通知一次
                    if (System.currentTimeMillis() - lastTime < 500) {
                        return;
                    }
                }
                lastTime = System.currentTimeMillis();
                NumberFormat nbf = new DecimalFormat("######0");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "uploadVideoRate");
                    JSONObject param = new JSONObject();
                    param.put("messageKey", key);
                    param.put("type", "sendImage");
                    // For example, total 4,000,000 bytes with 1,000,000 remaining reports 75%.
                    double percent = 100 - ((100.0 * remaining) / total);
                    param.put("rate", "上传中" + nbf.format(percent) + "%");
                    jsonObject.put("params", param);
                    Log.d("QKCustomService", "upLoadFile onProgress " + "上传中" + nbf.format(percent) + "%");
                } catch (Exception e) {
                    Log.e("QKCustomService", "upLoadFile onProgress err");
                    e.printStackTrace();
                }
                JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                // The delete happens on the final progress step, once every byte has been written
                // to the request, not after the server answers.
                if (done && isDeleteQuickCopy) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            @Override
            public void onSuccess(String responseBody) {
                Log.e(tag, "sss" + responseBody);
                JSONObject jsonObject = new JSONObject();
                try {
                    // The answer is read as JSON, and its data.url is passed on to the page with
                    // the same messageKey.
                    JSONObject obj = new JSONObject(responseBody);
                    JSONObject data = obj.optJSONObject("data");
                    String url = data.optString("url");
                    jsonObject.put("action", "uploadVideoSuccess");
                    JSONObject param = new JSONObject();
                    param.put("messageKey", key);
                    param.put("type", "sendImage");
                    param.put("url", url);
                    Log.e("QKCustomService", "onProgress onSuccess" + url);
                    jsonObject.put("params", param);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An answer without its data object is a failed upload.
                    onFailure(e);
                    return;
                }

                JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
            }

            @Override
            public void onFailure(Exception e) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "uploadVideoFail");
                    JSONObject param = new JSONObject();
                    param.put("messageKey", key);
                    param.put("type", "sendImage");
                    jsonObject.put("params", param);
                } catch (Exception e1) {
                    Log.e("QKCustomService", "onProgress onFailure");
                    e1.printStackTrace();
                }
                JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
            }
        });
    }

    /**
     * Builds a one-chunk multipart form with the file streamed from disk and posts it
     * asynchronously. OkHttp calls back on its own thread, so the callback methods run off the
     * main thread.
     */
    private void upload(String url, String videoPath, ProgressCallback callback) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        builder.addFormDataPart("fileType", "video");
        builder.addFormDataPart("chunk", "0");
        builder.addFormDataPart("chunks", "1");
        File file = new File(videoPath);
        // Strips the quick-copy marker from the name, so clip_quick_copy_2.mp4 becomes clip2.mp4.
        // The fileName field also gets an underscore and the current time in milliseconds
        // appended.
        String fileName = file.getName().replace("_quick_copy_", "");
        builder.addFormDataPart("fileName", fileName + "_" + System.currentTimeMillis());
        builder.addFormDataPart("selectImage", fileName, new RequestBody() {
            @Override
            public long contentLength() {
                // The full file size is both the declared length and the total used for progress.
                return file.length();
            }

            @Override
            public MediaType contentType() {
                return MultipartBody.FORM; //上传文件的格式
            }

            @Override
            public void writeTo(BufferedSink sink) {//分割文件来上传
                // Streams the file in reads of up to 4096 bytes, writing and reporting each one.
                // Try-with-resources closes the source.
                try (okio.Source source = Okio.source(file)) {
                    okio.Buffer buf = new okio.Buffer();
                    long remaining = contentLength();
                    for (long readCount; (readCount = source.read(buf, 4096)) != -1; ) {
                        sink.write(buf, readCount);
                        // Arguments are evaluated left to right, so remaining is reduced before
                        // the done test. done is therefore true exactly on the read that brings it
                        // to zero.
                        callback.onProgress(contentLength(), remaining -= readCount, remaining == 0);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();


        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {//上传失败的回调
                Log.e(tag, "onFailure " + e.getMessage());
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {//上传成功的回调
                byte[] bytes = response.body().bytes();

                Log.e(tag, new String(bytes, "UTF-8"));
                if (callback != null) {
                    callback.onSuccess(new String(bytes, "UTF-8"));
                }
            }
        });
    }

    /**
     * Fetched in onCreate; events 164 and 165 use it to show or hide the keyboard for the WebView.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Set by openMediaPicker and read in onActivityResult, where it travels with the selection
     * inside a ResultWrapper.
     */
    private String mediaType;

    /**
     * Sets up the screen and registers its listeners; the pairs registered here are undone in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("ChatActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Registered first, so events posted while the page loads reach onMessage and onMsg.
        EventBus.getDefault().register(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(ResourceUtil.getLayoutId(this, "qk_cs_activity_chat"));
        // initViews must run before the layout code below and before loadWebPage, because both use
        // the views it looks up.
        initViews();

        configureWindow();
        float density = getApplicationContext().getResources().getDisplayMetrics().density;

        // The close area is 60 by 45 density units, for example 180 by 135 pixels at density 3. It
        // is pushed down by the status bar height multiplied by density.
        RelativeLayout.LayoutParams closeImgParams = new RelativeLayout.LayoutParams(
                (int) (60 * density),
                (int) (45 * density)
        );
        closeImgParams.topMargin = (int) (ScreenUtil.getStatusBarHeight(this) * density);
        closeContainer.setLayoutParams(closeImgParams);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (18 * density),
                (int) (18 * density)
        );
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.leftMargin = (int) (16 * density);
        closeImage.setLayoutParams(params);

        closeImage.setImageResource(ResourceUtil.getDrawableId(this, "qk_image_close"));
        // Glide is given the application context, so this image load follows the application's
        // lifecycle rather than this activity's.
        Glide.with(getApplication())
                .load(ResourceUtil.getDrawableId(this, "qk_load_more"))
                .into(loadMoreImage);
        loadWebPage();

        boolean notificationEnabled = NotificationUtil.isNotificationEnabled(this);
        Log.e(tag, "notificationEnabled " + notificationEnabled);
        // Keyboard show and hide events go to keyBoardListener, which passes them on to the page.
        SoftKeyboardListener.setListener(this, keyBoardListener);

        String localLang = CommonUtil.getLocalLanguage(this);
        Log.e(tag, "localLang " + localLang);

        // Connectivity changes are forwarded to the page by NetworkReceiver until onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, filter);
    }

    private boolean firstLaunch = true;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
    }

    @Override
    public void onScrollStart(int x, int y, int oldX, int oldY) {
    }

    @Override
    public void onScrollEnd(int x, int y, int oldX, int oldY) {
    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("qk.cs", "onDestroy");
        // Removing pending handler messages stops the 30-second timeout from touching this
        // screen's views after it is gone.
        unregisterReceiver(networkReceiver);
        errorHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * When offline, shows a toast and the error page at once. While isPageLoaded is false it shows
     * the loading layout, loads QKCustomService.URL only if the shared WebView has not loaded it
     * yet, and then restarts a 30-second timeout.
     */
    public void loadWebPage() {
        if (CommonUtil.isNetworkConnected(this)) {
            errorPageLayout.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
            errorPageLayout.setVisibility(View.VISIBLE);
        }
        Log.e(tag, "isLoaded " + isPageLoaded);
        if (!isPageLoaded) {
            loadPageLayout.setVisibility(View.VISIBLE);
        }

        Log.e("Chat URL", QKCustomService.URL);
        Log.e("Chat URL isLoad ", " " + QKCustomService.getInstance().isLoad);
        // When the shared WebView already has the page, a new screen skips loading and hides both
        // the loading layout and the close button.
        if (!QKCustomService.getInstance().isLoad) {
            QKCustomService.getInstance().getWebView().loadUrl(QKCustomService.URL);
            loadPageLayout.setVisibility(View.VISIBLE);
            closeContainer.setVisibility(View.VISIBLE);
        } else {
            loadPageLayout.setVisibility(View.GONE);
            closeContainer.setVisibility(View.GONE);
        }

        // Clearing earlier messages first keeps only one timeout pending, so each call restarts
        // the full 30,000 ms.
        errorHandler.removeCallbacksAndMessages(null);
        errorHandler.sendEmptyMessageDelayed(1, 30000);

    }

    /**
     * Lets content draw under a transparent status bar with dark status icons and sets a fixed
     * light navigation bar colour. On API 28 and later, content may also extend into display
     * cutouts along the short edges.
     */
    public void configureWindow() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Clearing the fullscreen flag keeps the status bar visible while the layout flags below
        // still extend content beneath it.
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attributes);
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(Color.parseColor("#EFEFF4"));
        window.setStatusBarColor(Color.TRANSPARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 28) {
            // 允许内容延伸到刘海区域
            WindowManager.LayoutParams attributes1 = getWindow().getAttributes();
            attributes1.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes1);
        }
    }

    @Override
    public void onClick(View view) {
        // Ids are resolved by name at each click, the same way initViews found these views.
        if (view.getId() == ResourceUtil.getId(this, "tv_reconnect")) {
            reconnect();
        } else if (view.getId() == ResourceUtil.getId(this, "close_container")) {
            finish();
        }
    }

    /**
     * Runs on the main thread. Any message it gets (loadWebPage sends what 1 after 30 seconds)
     * shows the error page unless event 161 has set isPageLoaded in the meantime.
     */
    Handler errorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            errorPageLayout.setVisibility(isPageLoaded ? View.GONE : View.VISIBLE);
        }
    };


    /**
     * Main-thread handler for bridge events. Each type is tested in its own if, so an event runs
     * only the branch for its number, and an unmatched number does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MessageEvent messageEvent) {
        int eventType = messageEvent.getType();
        // Types 174 and 163 both close the screen.
        if (eventType == 174) {
            Log.e("root", "" + isTaskRoot());
            finish();
        }

        if (eventType == 175) {
            // For types 175 and 162, getData is a JSONObject, and optString turns a missing field
            // into an empty string.
            JSONObject json = (JSONObject) messageEvent.getData();

            String type = json.optString("type");
            String fileRate = json.optString("rate");
            String maxSelectNum = json.optString("maxSelectNum");

            // Overwritten only when the key is present; otherwise the earlier api value is kept.
            if (json.has("api")) {
                apiUrl = json.optString("api");
            }

            JSONArray fileArray = json.optJSONArray("fileType");
            // A missing array becomes [], whose text contains none of the kind names, so the
            // picker falls back to images.
            if (fileArray == null) {
                fileArray = new JSONArray();
            }
            String fileType = fileArray.toString();

            openMediaPicker(false, maxSelectNum, type, fileRate, fileType);
        }

        if (eventType == 162) {
            JSONObject json = (JSONObject) messageEvent.getData();
            String type = json.optString("type");
            String fileRate = json.optString("rate");
            String maxSelectNum = json.optString("maxSelectNum");
            // The camera path ignores fileType, so an empty string is passed.
            openMediaPicker(true, maxSelectNum, type, fileRate, "");
        }


        // Page-ready signal. It hides the loading views and sets isPageLoaded, which the pending
        // timeout then reads.
        if (eventType == 161) {
            Log.e(tag, "qkLoadMore MSG_PAGE_LOADED");
            loadMoreImage.setVisibility(View.GONE);
            loadPageLayout.setVisibility(View.GONE);
            closeContainer.setVisibility(View.GONE);
            isPageLoaded = true;
        }

        if (eventType == 163) {
            Log.e(tag, "chat end ");
            finish();
        }

        if (eventType == 164) {
            inputMethodManager.showSoftInput(QKCustomService.getInstance().getWebView(), 0);
        }

        if (eventType == 165) {
            inputMethodManager.hideSoftInputFromWindow(QKCustomService.getInstance().getWebView().getWindowToken(), 0);
        }

        // Here getData is a JSONObject whose data object holds the text to copy. The clip is given
        // no label.
        if (eventType == 168) {
            JSONObject message = (JSONObject) messageEvent.getData();
            JSONObject obj = message.optJSONObject("data");
            String text = obj.optString("text");

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }

        if (eventType == 169) {

            // Removes the WebView databases and two cache folders; deleteRecursively empties each
            // folder before removing it.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            File externalCacheDir = new File(getExternalCacheDir().getAbsolutePath() + "/webcache");
            File cacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
            if (cacheDir.exists()) {
                deleteRecursively(cacheDir);
            }
            if (externalCacheDir.exists()) {
                deleteRecursively(externalCacheDir);
            }
        }

        // Type 170 always shows a notification, using the package named in the payload. Type 171
        // uses this app's package and shows it only while the app is not in the foreground.
        if (eventType == 170) {
            JSONObject message = (JSONObject) messageEvent.getData();
            String title = message.optString("title");
            String content = message.optString("content");
            String packageName = message.optString("package");
            NotificationHelper.showNotification(this, packageName, title, content, message.optString("icon"), message.optString("id"));
        }

        if (eventType == 171) {
            JSONObject message = (JSONObject) messageEvent.getData();
            String title = message.optString("title");
            String content = message.optString("msg");
            String iconUrl = message.optString("icon");
            String id = message.optString("id");
            Log.e("AABC ", "再来大哥1" + AppStateUtil.isForeground(this));
            if (!AppStateUtil.isForeground(this)) {
                NotificationHelper.showNotification(this, getPackageName(), title, content, iconUrl, id);
            }
        }


        if (eventType == 186) {
            // Without the write-external-storage permission, the request is dropped with no reply
            // to the page.
            if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
                return;
            // For type 186, getData is a JSON string rather than an object. Type 2 is a video
            // saved under its key query parameter plus .mp4, type 1 is an image, and other types
            // do nothing.
            String message = (String) messageEvent.getData();
            JSONObject json = null;
            try {
                json = new JSONObject(message);
            } catch (Exception e) {
                e.printStackTrace();
            }


            String fileType = json.optString("type");
            String downloadUrl = json.optString("src");
            String fileName;
            if ("2".equals(fileType)) {
                fileName = UrlUtil.getParameter(downloadUrl, "key") + ".mp4";
                if (TextUtils.isEmpty(downloadUrl)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("action", "setMediaFail");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                } else {
                    downloadMedia(downloadUrl, fileName);
                }
            } else if ("1".equals(fileType)) {
                if (TextUtils.isEmpty(downloadUrl)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("action", "setMediaFail");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                } else {

                    // A PNG data URI is decoded locally: the text after the first comma is the
                    // base64 payload, written to a qk_ plus milliseconds .jpg name. Success or
                    // failure is reported at once.
                    if (downloadUrl.startsWith("data:image/png;base64")) {
                        try {
                            CommonUtil.saveBase64ToFile(downloadUrl.split(",")[1], saveDirName, "qk_" + System.currentTimeMillis() + ".jpg");
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("action", "setMediaSuccess");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                        } catch (IOException e) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("action", "setMediaFail");
                            } catch (Exception e1) {
                                e.printStackTrace();
                            }
                            JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                        }
                    } else {
                        // Any other image URL gets its file name from the URL and is fetched
                        // through downloadMedia.
                        fileName = UrlUtil.getFileName(downloadUrl);
                        if (TextUtils.isEmpty(downloadUrl)) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("action", "setMediaFail");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                        } else {
                            downloadMedia(downloadUrl, fileName);
                        }
                    }
                }
            }

        }
    }



    /**
     * Background-thread handler for work that blocks, such as Glide's submit().get(). View changes
     * from here are posted with runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMsg(MessageEvent messageEvent) {
        int eventType = messageEvent.getType();
        if (eventType == 179) {
            final ResultWrapper wrapper = (ResultWrapper) messageEvent.getData();
            // A null list ends the handler before the loading dialog is shown.
            List<LocalMedia> selectList = wrapper.result;
            if (selectList == null) {
                Log.e("aa =", "+result.size()");
                return;
            }
            int count = selectList.size();
            // One slot per selected item, filled in order with base64 text for images and GIFs.
            // Video items skip their slot, because they are sent through sendVideoCover and the
            // upload path instead.
            String[] array = new String[count];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.show(ChatActivity.this);
                }
            });
            int current = 0;
            for (final LocalMedia media : selectList) {
                String path = "";
                // Uses the compressed file when the picker produced one, otherwise the original
                // path.
                String mediaPath = media.isCompressed() ? media.getCompressPath() : media.getPath();
                try {
                    // GIFs are encoded from the file bytes rather than from a decoded bitmap.
                    if (PictureMimeType.isGif(media.getMimeType())) {
                        File file = Glide.with(ChatActivity.this)
                                .asFile()
                                .load(mediaPath).submit().get();
                        path = CommonUtil.fileToBase64(file);
                        array[current++] = path;
                        continue;
                    }

                    if (PictureMimeType.isHasVideo(media.getMimeType())) {
                        File f = new File(mediaPath);
                        // Size in whole megabytes, truncated. A 20.9 MB file gives 20, which is
                        // not over 20, so it is uploaded as is.
                        long len = f.length() / 1024 / 1024;
                        Log.e(tag, "len is " + len);
                        String fileName = f.getName();
                        // Drops the last four characters, so clip.mp4 becomes clip, to seed the
                        // message key.
                        int index = fileName.length() - 4;
                        String shortName = fileName.substring(0, index);

                        String messageKey = MessageKeyUtil.createKey(shortName);

                        // The cover is sent before any compress or upload message that carries the
                        // same key.
                        sendVideoCover(mediaPath, messageKey);
                        if (len > 20) {
                            compressVideo(this, mediaPath, 5, messageKey);
                        } else {
                            uploadVideo(apiUrl, mediaPath, f, messageKey, false);
                        }

                        Log.e("CHAT", "len s" + f.length() / 1024 / 1024);

                        continue;
                    }

                    Bitmap bitmap = Glide.with(ChatActivity.this)
                            .asBitmap()
                            .load(mediaPath).submit().get();
                    path = CommonUtil.bitmapToBase64(bitmap, selectList.size());

                } catch (Exception e) {
                    // After any failure the slot gets an empty string, and that empty slot stops
                    // the selectImage message below.
                    e.printStackTrace();
                }
                array[current++] = path;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.dismiss();
                }
            });

            try {
                final JSONObject jsonObject = new JSONObject();
                JSONArray arr = new JSONArray(array);
                boolean writeSuccess = true;
                // selectImage is sent only when every slot holds a non-empty string. A failed
                // image, or a video in the selection, leaves a slot empty, and then nothing is
                // sent for this selection.
                for (int i = 0; i < count; ++i) {
                    String val = (String) arr.get(i);
                    if (val == null || val.length() == 0) {
                        writeSuccess = false;
                        break;
                    }
                }
                if (writeSuccess) {
                    JSONObject params = new JSONObject();

                    // wrapper.getType() carries the mediaType saved when the picker opened.
                    params.put("type", wrapper.getType());
                    params.put("path", arr);
                    Log.e("gamebox params ", params.toString());
                    jsonObject.put("action", "selectImage");
                    jsonObject.put("params", params);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (eventType == 183) {
            String message = (String) messageEvent.getData();
            try {
                JSONObject obj = new JSONObject(message);
                // Missing channels read as 0, so an empty object gives fully transparent black.
                int a = obj.optInt("a");
                int r = obj.optInt("r");
                int g = obj.optInt("g");
                int b = obj.optInt("b");
                int c = Color.argb(a, r, g, b);
                getWindow().setNavigationBarColor(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (eventType == 184) {
            String message = (String) messageEvent.getData();
            try {
                JSONObject json = new JSONObject(message);
                String messageKey = json.optString("data");
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Normal mode allows both vibration and sound, vibrate mode allows only vibration,
                // and silent mode allows neither. A value of "1" in stopVibration or stopVoice
                // turns off that one effect.
                int ringerMode = audioManager.getRingerMode();

                String stopVibration = json.optString("stopVibration");
                String stopVoice = json.optString("stopVoice");

                boolean isStopVibration = "1".equals(stopVibration);
                boolean isStopVoice = "1".equals(stopVoice);
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {//正常模式
                    if (!isStopVibration) {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(500);
                    }

                    if (!isStopVoice) {
                        // data names a raw resource, and its id is turned into an android.resource
                        // URI for RingtoneManager.
                        int id = ResourceUtil.getRawId(this, messageKey);
                        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + id);
                        Ringtone r = RingtoneManager.getRingtone(this, soundUri);
                        r.play();
                    }


                } else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {//静音模式
                } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {//震动模式
                    if (!isStopVibration) {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(500);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (eventType == 185) {
            // Shows the loading views again. The null check skips this when initViews has not
            // assigned the views yet.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadMoreImage != null) {
                        loadMoreImage.setVisibility(View.VISIBLE);
                        loadPageLayout.setVisibility(View.VISIBLE);
                        closeContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Deletes children before their directory, because deleting a directory fails while it still
     * has entries. A missing file is ignored.
     */
    public void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The trailing separator stops
     * a sibling such as /x/customsdk2/a from matching the base /x/customsdk.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * remaining counts down to 0, and done marks the last progress step. onSuccess and onFailure
     * each end a transfer.
     */
    interface ProgressCallback {
        void onProgress(long total, long remaining, boolean done);

        void onSuccess(String responseBody);

        void onFailure(Exception e);
    }

    /**
     * Fetches downloadUrl asynchronously and writes it to fileName inside saveDirName. Every
     * callback method runs on OkHttp's background thread.
     */
    public void downloadFile(String downloadUrl, String saveDirName, String fileName, ProgressCallback callback) {
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                String savePath = createSaveDir(saveDirName);
                Log.e(tag, "savePath " + savePath);
                try {
                    // An error status is a failed download; its body is not the file.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();

                    // contentLength is -1 when the server sends no length; then sum never equals
                    // total, and done stays false in every progress report.
                    long total = response.body().contentLength();
                    File file = new File(savePath, fileName);
                    // The name comes from the URL or the payload, so the resolved file must stay
                    // inside the save folder. Any other path is refused before an output stream is
                    // opened.
                    if (!isInsideDir(new File(savePath), file)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    fos = new FileOutputStream(file);
                    long sum = 0;

                    Log.e(tag, "savePath " + savePath + "total" + total);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // For example, total 10,000 after writing 6,000 reports 4,000 remaining.
                        callback.onProgress(total, total - sum, sum == total);
                    }

                    fos.flush();
                    callback.onSuccess("");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                } finally {
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Only RESULT_OK results are handled. Code 188 is the picker request from openMediaPicker, and
     * its list is reposted as event 179 so the encoding in onMsg runs off the main thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e(tag, "result size " + resultCode);
        if (resultCode == RESULT_OK) {
            // 图片、视频选择结果回调
            switch (requestCode) {
                case 181:
                    Toast.makeText(ChatActivity.this, "插件内移除扫码功能", Toast.LENGTH_SHORT).show();
                    break;
                case 188:
                    List<LocalMedia> result = PictureSelector.obtainMultipleResult(data);
                    Log.e(tag, "result size " + result.size());
                    EventBus.getDefault().post(new MessageEvent<ResultWrapper>(new ResultWrapper(result, mediaType), 179));
                    break;
            }
        }
    }

    /**
     * Forwards keyboard visibility to the page: keyboardHide when the keyboard hides, and
     * setInputArea with a height when it shows.
     */
    SoftKeyboardListener.OnSoftKeyboardChangeListener keyBoardListener = new SoftKeyboardListener.OnSoftKeyboardChangeListener() {
        @Override
        public void keyboardHide(int keyboardHeight) {
            Log.e("keyBoardHide", keyboardHeight + "");
            JSONObject jsonobj = new JSONObject();
            try {
                jsonobj.put("action", "keyboardHide");
            } catch (Exception e) {
                e.printStackTrace();
            }

            JsBridge.callJs(jsonobj, QKCustomService.getInstance().getWebView(), ChatActivity.this);
        }

        @Override
        public void keyboardShow(int keyboardHeight) {
            Log.e("keyBoardShow", keyboardHeight + "");

            JSONObject jsonobj = new JSONObject();
            try {
                JSONObject params = new JSONObject();
                DisplayMetrics displayMetrics = ScreenUtil.getDisplayMetrics(ChatActivity.this);
                float density = displayMetrics.density;
                jsonobj.put("action", "setInputArea");
                // The height arrives in pixels and is sent in density units; for example, 840
                // pixels at density 2.625 gives 320.
                params.put("height", (int) (keyboardHeight / density));
                jsonobj.put("params", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(tag, "keyBoardShow " + jsonobj.toString());
            JsBridge.callJs(jsonobj, QKCustomService.getInstance().getWebView(), ChatActivity.this);
        }
    };

    /**
     * Sends networkdisable or networdenable on each connectivity broadcast, depending on whether
     * an active network is available.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            String action = "networkdisable";
            if (activeInfo != null && activeInfo.isAvailable()) {
                action = "networdenable";
            }

            JSONObject jsonobj = new JSONObject();
            try {
                jsonobj.put("action", action);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JsBridge.callJs(jsonobj, QKCustomService.getInstance().getWebView(), ChatActivity.this);
        }
    }

    /**
     * super.onBackPressed is not called, so the back key does not close this screen. The page's
     * onBackButtonClick script decides, and its return value is ignored.
     */
    @Override
    public void onBackPressed() {
        Log.e("qk.cs", "2222");
        QKCustomService.getInstance().getWebView().evaluateJavascript("onBackButtonClick()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    /**
     * Request code 182 always shows a toast; 186 shows one only when the first permission was
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 182) {
            Toast.makeText(ChatActivity.this, "插件内移除扫码功能", Toast.LENGTH_SHORT).show();
        }

        if (requestCode == 186) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(ChatActivity.this, "文件权限已被禁止,请在设置中打开", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(tag, "onConfigurationChanged ");
    }

    /**
     * bitrateIndex is an index into BITRATES. The first call passes 5, which is 2,000,000.
     */
    public void compressVideo(Context ctx, String source, final int bitrateIndex, String key) {
        // dest is the next quick-copy file name; each pass reads the previous copy and writes a
        // new one.
        String dest = "";
        if (!source.contains("_quick_copy")) {
            // For a first pass, "clip.mp4" (or "clip.MOV") becomes "clip_quick_copy_1.mp4": the
            // extension, whatever its case, is replaced, so dest never equals the source.
            dest = source.replaceFirst("(\\.[^./]*)?$", "_quick_copy_" + 1 + ".mp4");
        } else {
            // Skips the 12 characters of _quick_copy_ and drops the 4 of .mp4 to read the counter.
            // For example, clip_quick_copy_1.mp4 gives 1, so dest becomes clip_quick_copy_2.mp4.
            int a = source.indexOf("_quick_copy_");
            String substring = source.substring(a + 12, source.length() - 4);
            Integer integer = Integer.valueOf(substring);
            integer++;
            dest = source.substring(0, a) + "_quick_copy" + "_" + integer + ".mp4";
            Log.e(tag, "substring " + substring);
            Log.e(tag, "dest " + dest);
        }

        VideoCompressor compressor = new VideoCompressor(ctx, source, dest);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(source);
        // Width and height come from the source metadata; a missing value makes Integer.parseInt
        // below throw.
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT); // 视频高度

        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH); // 视频宽度
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e(tag, "destPath " + dest);


        // The output keeps the source dimensions; only the bitrate changes between passes.
        compressor.compress(Integer.parseInt(width),
                Integer.parseInt(height),
                bitrateAt(bitrateIndex),
                false,
                new CompressListener() {
                    long lastTime = 0;

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(String destPath) {
                        Log.e(tag, "plandroid " + destPath);
                        File file = new File(destPath);
                        Log.e(tag, "len " + file.length() / 1024 / 1024);
                        // The quick copy this pass read from is no longer needed.
                        if (source.contains("_quick_copy")) {
                            new File(source).delete();
                        }

                        if (file.length() / 1024 / 1024 > 20) {
                            // Each retry moves one entry down BITRATES, for example 5 to 4, which
                            // is 2,000,000 to 1,600,000, and only the retry's result is uploaded.
                            // At index 0 (500,000) there is no lower entry, so the toast is shown
                            // and this copy is uploaded.
                            if (bitrateIndex >= 1) {//降低码率重新压缩

                                compressVideo(ctx, destPath, bitrateIndex - 1, key);
                                return;
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, "无法压缩到小于20M", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        // The true flag makes upload delete this compressed copy once all of its
                        // bytes have been written.
                        uploadVideo(apiUrl, destPath, file, key, true);

                    }

                    @Override
                    public void onProgress(float percent) {
                        // percent is treated as a fraction where 1 means finished, so 0.42 is
                        // reported as 42%.
                        if (percent < 1) {
                            if (System.currentTimeMillis() - lastTime < 500) {//未完成时每500ms最多通知一次
                                return;
                            }
                        }
                        lastTime = System.currentTimeMillis();

                        NumberFormat nbf = new DecimalFormat("######0");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("action", "uploadVideoRate");
                            JSONObject param = new JSONObject();
                            param.put("messageKey", key);
                            param.put("rate", "压缩中" + nbf.format(percent * 100) + "%");
                            jsonObject.put("params", param);
                            Log.d("QKCustomService", "onProgressUpdate:" + "压缩中" + nbf.format(percent * 100) + "%");
                        } catch (Exception e) {
                            Log.e("QKCustomService", "onProgressUpdate err");
                            e.printStackTrace();
                        }
                        JsBridge.callJs(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);

                    }

                    // A failed compression sends the page the same uploadVideoFail message that a
                    // failed upload sends, with the same key.
                    @Override
                    public void onFailure(int failureCode) {
                        Log.e(tag, "save failed: " + failureCode);
                        try {
                            JsBridge.callJs(new JSONObject().put("action", "uploadVideoFail").put("params",
                                    new JSONObject().put("messageKey", key).put("type", "sendImage")),
                                    QKCustomService.getInstance().getWebView(), ChatActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
