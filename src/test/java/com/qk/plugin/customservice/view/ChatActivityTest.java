/*
 * Drives ChatActivity under Robolectric through the JavaScript bridge its page uses. bridge()
 * resets QKCustomService and opens it from a plain game activity, and it takes the
 * AndroidJsInterface the WebView exposes as "qkAndroid". chat() opens the service again and builds
 * the ChatActivity the game started. call() sends a JSON action as the page would, and pageGets()
 * waits for the script the activity evaluates back into the page. The WebView, bridge and recorded
 * scripts live in static fields shared by these helpers. Each test gets a fresh bridge and chat,
 * and every chat built is destroyed afterwards.
 */
package com.qk.plugin.customservice.view;

import static com.fenrotec.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.qk.plugin.customservice.QKCustomService.URL;
import static android.media.MediaMetadataRetriever.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.Manifest;
import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.*;
import android.graphics.*;
import android.media.*;
import android.net.*;
import android.os.*;
import android.util.Base64;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.fenrotec.R;
import com.qk.plugin.customservice.QKCustomService;

import org.greenrobot.eventbus.EventBus;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import app.jsbridge.AndroidJsInterface;
import okhttp3.*;
import server.SdkServer;
import utils.MessageEvent;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    public static Activity game;
    public static WebView web;
    static AndroidJsInterface bridge;
    /**
     * The last script seen. pageGets compares it by reference, so each newly evaluated string
     * object is recorded once.
     */
    static String last;
    /**
     * Scripts the page got that no pageGets call has matched yet, in arrival order.
     */
    static final List<String> js = new ArrayList<>();
    /**
     * Every chat() controller, including ones a test replaces, so destroyChats can destroy them
     * all after the test.
     */
    static final List<ActivityController<ChatActivity>> chats = new ArrayList<>();
    final SdkServer server = server();
    final Application app = RuntimeEnvironment.getApplication();
    ChatActivity chat;

    @Before
    public void open() {
        bridge();
        chat = chat();
    }

    @After
    public void destroyChats() {
        // Destroying each controller runs the activity's teardown; the list is then emptied for
        // the next test.
        chats.forEach(ActivityController::destroy);
        chats.clear();
    }

    /** A new shared WebView and bridge: the game opens the chat. */
    public static AndroidJsInterface bridge() {
        // The singleton and the page-loaded flag are reset through reflection so each test gets a
        // new QKCustomService, and with it a new WebView, with no page marked as loaded. Otherwise
        // the previous test's state would carry over.
        setStaticField(QKCustomService.class, "instance", null);
        setStaticField(ChatActivity.class, "isPageLoaded", false);
        js.clear();
        last = null;
        // setup() takes the game activity through create, start and resume before the service is
        // opened on it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        QKCustomService.getInstance().open(game);
        web = QKCustomService.getInstance().getWebView();
        // The bridge is the object the WebView registered under "qkAndroid", fetched from its
        // shadow.
        return bridge = (AndroidJsInterface) shadowOf(web).getJavascriptInterface("qkAndroid");
    }

    /** The game opens the chat; the ChatActivity started. */
    static ChatActivity chat() {
        // Opening the service makes the game start ChatActivity. getNextStartedActivity takes that
        // intent off the game's queue, so each chat() builds from a fresh one.
        QKCustomService.getInstance().open(game);
        chats.add(Robolectric.buildActivity(ChatActivity.class, shadowOf(game).getNextStartedActivity()).setup());
        return chats.get(chats.size() - 1).get();
    }

    /**
     * Calls the bridge as the page's JavaScript would, with single-quoted JSON such as
     * "{'action':'pageLoaded'}", and returns its answer.
     */
    public static String call(String json) {
        return bridge.callAndroidFunction(json);
    }

    /** Runs the main looper task by task, keeping each script the page gets, till one holds text. */
    public static JSONObject pageGets(String text) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each round drains the main looper, searches the recorded scripts and then sleeps 20 ms.
        // The sleep lets worker threads (uploads, downloads, compression) post new tasks, and the
        // rounds continue for at most 30 s.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(20)) {
            for (boolean more = true; more; ) {
                // The shadow keeps only the latest evaluated script. Checking it before each
                // single task captures every script, as long as one task evaluates at most one.
                String s = shadowOf(web).getLastEvaluatedJavascript();
                if (s != last) {
                    js.add(last = s);
                }
                if (more = !looper.isIdle()) {
                    looper.runOneTask();
                }
            }
            for (String s : js) {
                if (s.contains(text)) {
                    // The match and every earlier script are dropped, so the next call only sees
                    // later ones.
                    js.subList(0, js.indexOf(s) + 1).clear();
                    // The argument between the first '(' and the last character is parsed as JSON,
                    // so a script of the form fn({"params":{...}}) yields {"params":{...}}.
                    return new JSONObject(s.substring(s.indexOf('(') + 1, s.length() - 1));
                }
            }
            // When nothing matched and 30 s have passed, this fails with the searched text as its
            // message.
            assertTrue(text, System.currentTimeMillis() < end);
        }
    }

    static JSONObject params(String text) throws Exception {
        return pageGets(text).getJSONObject("params");
    }

    /**
     * Only View.VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    boolean shown(int id) {
        return chat.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Writes a 3x2 black image in the format named by the name from its third character on.
     * "a.png" gives "png" and "b.gif" gives "gif", so names must be one character, a dot and a
     * format ImageIO can write.
     */
    static File image(String name) throws Exception {
        File file = new File(game.getCacheDir(), name);
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), name.substring(2), file);
        return file;
    }

    /** The page asks for media (175), its api on the stand-in server; the picker returns the file. */
    void pick(File file) {
        // The upload api points at the SdkServer, so later uploads land there.
        call("{'action':'selectImage','params':{'type':'img','maxSelectNum':'1','api':'" + server.url() + "/v1/upload'}}");
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        // The activity must start its picker for a result with request code 188. receiveResult
        // then answers RESULT_OK with the file's Uri as data.
        assertEquals(188, picker.requestCode);
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Uploads the file to /v1/upload on the SdkServer as multipart part "f" and returns data.url
     * from the JSON answer. That URL serves the same bytes, which setMedia downloads.
     */
    String serve(File file) throws Exception {
        RequestBody body = new MultipartBody.Builder().addFormDataPart("f", file.getName(), RequestBody.create(file, null)).build();
        Response response = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/v1/upload").post(body).build()).execute();
        return new JSONObject(response.body().string()).getJSONObject("data").getString("url");
    }

    /**
     * type and src go into the JSON unescaped, so they must hold no single quote.
     */
    void setMedia(String type, String src) {
        call("{'action':'setMedia','data':{'type':'" + type + "','src':'" + src + "'}}");
    }

    @Test
    public void openLoadsPageShowsErrorPageClosesAndGoesBack() {
        // QKCustomService.URL is a mutable static; opening the service loads its current value.
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(shown(R.id.load_page) && shown(R.id.close_container) && !shown(R.id.error_page));
        // Letting 30 s pass on the main looper without onPageFinished must replace the loading
        // layer with the error page.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertTrue(shown(R.id.error_page));
        // Changing URL before reconnecting shows that the reload uses the field's current value.
        URL += "2";
        chat.findViewById(R.id.tv_reconnect).performClick();
        assertFalse(shown(R.id.error_page));
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // Once the page has finished loading, a new chat neither reloads the WebView (even though
        // URL changed again) nor shows the loading layer.
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        URL += "3";
        chat = chat();
        assertNotEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertFalse(shown(R.id.load_page));

        // Back is passed to the page as onBackButtonClick() instead of closing the chat.
        chat.onBackPressed();
        assertEquals("onBackButtonClick()", shadowOf(web).getLastEvaluatedJavascript());
        // The chat can be finished three ways: the close button, the page's closeService action,
        // or an EventBus MessageEvent with code 163.
        chat.findViewById(R.id.close_container).performClick();
        assertTrue(chat.isFinishing());
        chat = chat();
        call("{'action':'closeService'}");
        assertTrue(chat.isFinishing());
        chat = chat();
        EventBus.getDefault().post(new MessageEvent<>("", 163));
        assertTrue(chat.isFinishing());
        // With no active network, a new chat shows a toast and the error page straight away.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        chat = chat();
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.error_page));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void loadingLayerKeyboardAndNetworkFollowPage() throws Exception {
        call("{'action':'pageLoaded'}");
        assertFalse(shown(R.id.load_page));
        call("{'action':'showWaitPage'}");
        // pageLoaded hides the loading layer at once, but showWaitPage takes effect later, so the
        // test polls for it.
        waitFor(() -> shown(R.id.load_page));
        InputMethodManager input = chat.getSystemService(InputMethodManager.class);
        call("{'action':'showSoftInput'}");
        assertTrue(shadowOf(input).isSoftInputVisible());
        call("{'action':'hideSoftInput'}");
        assertFalse(shadowOf(input).isSoftInputVisible());

        // A keyboard is imitated by shrinking the display and dispatching a global layout;
        // restoring the height must report keyboardHide.
        ViewTreeObserver layout = chat.getWindow().getDecorView().getViewTreeObserver();
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        shadowOf(display).setHeight(height - 300);
        layout.dispatchOnGlobalLayout();
        assertEquals(150, params("setInputArea").getInt("height"));
        shadowOf(display).setHeight(height);
        layout.dispatchOnGlobalLayout();
        pageGets("keyboardHide");

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Each connectivity broadcast is answered from the active network at that moment: none
        // gives "networkdisable", and the saved NetworkInfo gives "networdenable".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pageGets("networkdisable");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pageGets("networdenable");
    }

    @Test
    public void pickedImagesComeBackAsBase64() throws Exception {
        // callCamera starts the same picker with request code 188. Reading it here takes it off
        // the queue, so pick() gets its own picker intent.
        call("{'action':'callCamera','params':{'maxSelectNum':'1'}}");
        assertEquals(188, shadowOf(chat).getNextStartedActivityForResult().requestCode);
        pick(image("a.png"));
        JSONObject params = params("selectImage");
        assertEquals("img", params.getString("type"));
        File gif = image("b.gif");
        pick(gif);
        // For a picked image, path[0] holds the file's bytes as Base64 with no line breaks.
        assertEquals(Base64.encodeToString(Files.readAllBytes(gif.toPath()), Base64.NO_WRAP), params("selectImage").getJSONArray("path").get(0));
    }

    @Test
    public void pickedVideoSendsCoverAndUploads() throws Exception {
        // 10000 zero bytes are enough, since the video is only copied and its frame comes from the
        // shadow.
        File video = new File(chat.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[10000]);
        // the shadow answers getFrameAtTime() with the frame at time 1
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        server.clear();
        pick(video);
        // sendVideo comes first, with a non-empty cover and a messageKey that the upload result
        // must repeat.
        JSONObject cover = params("sendVideo");
        String key = cover.getString("messageKey");
        assertFalse(cover.getString("data").isEmpty());
        // 4096-byte chunks: the first report, the last (the middle one is within 500 ms)
        assertEquals("上传中41%", params("uploadVideoRate").getString("rate"));
        pageGets("上传中100%");
        JSONObject success = params("uploadVideoSuccess");
        assertEquals(key, success.getString("messageKey"));
        // The SdkServer serves uploads under /files/ by their file name, and the activity passes
        // that URL on.
        assertEquals(server.url() + "/files/clip.mp4", success.getString("url"));
        // The SdkServer records the uploaded file's name under the form field "selectImage".
        assertEquals("clip.mp4", server.received("/v1/upload").get(0).get("selectImage"));
    }

    @Test
    public void videoOver20MbIsCompressedStepByStepAndOnlyTheLastCopyUploaded() throws Exception {
        File video = new File(chat.getCacheDir(), "big.MP4");
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            // A sparse file of 21 << 20 = 22,020,096 bytes (21 MiB) is just over the 20 MB limit.
            file.setLength(21 << 20);
        }
        // Each step's output is named by replacing ".MP4" with "_quick_copy_" plus the step number
        // and ".mp4", e.g. big_quick_copy_1.mp4.
        String copy = video.getPath().replace(".MP4", "_quick_copy_");
        for (int i = 0; i < 6; i++) {
            // Metadata is given to the original and copies 1 to 5, the inputs of the six steps;
            // copy 6 is only ever an output.
            String path = i == 0 ? video.getPath() : copy + i + ".mp4";
            addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "1280");
            addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "720");
        }
        server.clear();
        pick(video);
        // the stand-in compressor copies: each copy stays over 20 MB down to the lowest bitrate
        pageGets("uploadVideoSuccess");
        for (int i = 0; i < 6; i++) {
            // Log i names copy i + 1, with size 1280x720 and bitrate BITRATES[5 - i], so the steps
            // run from BITRATES[5] down to BITRATES[0].
            assertTrue(ShadowLog.getLogsForTag("VideoCompressor").get(i).msg.endsWith(copy + (i + 1) + ".mp4 1280x720 bitrate " + ChatActivity.BITRATES[5 - i] + " false"));
        }
        // Only the sixth copy is uploaded, once, under the name big6.mp4.
        assertEquals("big6.mp4", server.received("/v1/upload").get(0).get("selectImage"));
        assertEquals(1, server.received("/v1/upload").size());
        assertEquals("无法压缩到小于20M", ShadowToast.getTextOfLatestToast());
        // The original is the only file starting with "big" left in the cache, so every copy was
        // deleted.
        assertArrayEquals(new String[]{"big.MP4"}, video.getParentFile().list((d, name) -> name.startsWith("big")));
    }

    @Test
    public void setMediaSavesIntoCustomsdkOnly() throws Exception {
        // The permission is granted so the activity may write to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "customsdk");
        File png = image("p.png");
        byte[] bytes = Files.readAllBytes(png.toPath());
        // Type "1" with a served URL is saved as customsdk/p.png, taking its name from the URL,
        // with a "下载100" rate report.
        setMedia("1", serve(png));
        assertEquals("下载100", params("setMediaRate").getString("rate"));
        pageGets("setMediaSuccess");
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "p.png").toPath()));
        // A data URI is decoded and saved under a name starting with "qk_".
        setMedia("1", "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
        pageGets("setMediaSuccess");
        assertArrayEquals(bytes, Files.readAllBytes(dir.listFiles((d, name) -> name.startsWith("qk_"))[0].toPath()));
        // Type "2" is saved as <key>.mp4, taking its name from the URL's key parameter: v7.mp4.
        setMedia("2", serve(png) + "?key=v7");
        pageGets("setMediaSuccess");
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "v7.mp4").toPath()));

        setMedia("1", server.url() + "/files/none.png"); // 404: its body is no image
        pageGets("setMediaFail");
        assertFalse(new File(dir, "none.png").exists());
        // An encoded "../" in the name must fail and write nothing outside customsdk.
        setMedia("1", server.url() + "/files/..%2Fx");
        pageGets("setMediaFail");
        assertFalse(new File(dir.getParentFile(), "x").exists());
    }

    @Test
    public void playSoundByRingerMode() {
        AudioManager audio = chat.getSystemService(AudioManager.class);
        // A non-zero ring volume, so normal mode plays the sound.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri sound = Uri.parse("android.resource://" + chat.getPackageName() + "/" + R.raw.qk_cs_notice);
        // The raw resource is registered with ShadowMediaPlayer as 100 ms long, so the shadow can
        // prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String play = "{'action':'playSound','data':{'data':{'data':'qk_cs_notice'}}}";
        call(play);
        // In normal ringer mode one player must reach STARTED, and a 500 ms vibration must also
        // run.
        waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        Vibrator vibrator = chat.getSystemService(Vibrator.class);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        vibrator.cancel();
        // In vibrate mode the same action only vibrates; the player count stays at 1.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        call(play);
        waitFor(() -> shadowOf(vibrator).isVibrating());
        assertEquals(1, players.size());
    }

    @Test
    public void clipboardCacheColourAndNotifications() throws Exception {
        call("{'action':'copyText','data':{'text':'客服'}}");
        assertEquals("客服", chat.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // clearCache must delete the webview.db database, cacheDir/webviewCache and
        // externalCacheDir/webcache.
        File[] caches = {chat.getDatabasePath("webview.db"), new File(chat.getCacheDir(), "webviewCache/a"),
                new File(chat.getExternalCacheDir(), "webcache/b")};
        for (File f : caches) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        call("{'action':'clearCache'}");
        for (File f : caches) {
            assertFalse(f.exists());
        }
        call("{'action':'setBottomViewColor','data':{'a':255,'r':1,'g':2,'b':3}}");
        // The a, r, g and b values become the window's navigation bar colour, applied later, hence
        // the polling.
        waitFor(() -> chat.getWindow().getNavigationBarColor() == Color.argb(255, 1, 2, 3));

        ShadowNotificationManager notifications = shadowOf(chat.getSystemService(NotificationManager.class));
        String push = "{'action':'pushMessage','data':{'msg':'m','id':'1'}}";
        call(push);
        // While no process info marks the app as in the background, pushMessage posts nothing.
        assertEquals(0, notifications.size());
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Marking the app's process IMPORTANCE_CACHED puts it in the background, so pushMessage
        // posts notification id 1 with msg as its text.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(chat.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        call(push);
        assertEquals("m", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        // showNotification posts under its given id and title regardless of the process state.
        call("{'action':'showNotification','params':{'title':'t','package':'" + app.getPackageName() + "','id':'2'}}");
        assertEquals("t", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }
}
