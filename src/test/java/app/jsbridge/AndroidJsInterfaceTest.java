/*
 * Robolectric tests of AndroidJsInterface. Each test passes JSON text to call, with single quotes
 * standing in for double quotes, and checks the answer string. Depending on the test, it also
 * checks the MessageEvent posted on EventBus, the shadowed system services, or what pageGets
 * reports the page received. call, game, pageGets and bridge come from ChatActivityTest's static
 * members.
 */
package app.jsbridge;

import static android.app.DownloadManager.*;
import static com.qk.plugin.customservice.view.ChatActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.*;
import android.os.Environment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import utils.MessageEvent;

@RunWith(RobolectricTestRunner.class)
public class AndroidJsInterfaceTest {
    /**
     * Filled by onEvent, which EventBus calls on the posting thread because no thread mode is
     * given.
     */
    final List<MessageEvent> events = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so every test gets its own bridge.
     */
    AndroidJsInterface bridge = bridge();

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    @Test
    public void eachActionReachesChatActivityWithWhatItsHandlerReads() {
        // Registering inside this test only keeps events from the other tests out of the list.
        EventBus.getDefault().register(this);
        // the data that ChatActivity's handler reads: a JSONObject or a <String>
        String[][] actions = {{"'closeService'", "174 <>"}, {"'selectImage','params':{'a':1}", "175 {'a':1}"},
                {"'callCamera','params':{'a':1}", "162 {'a':1}"}, {"'pageLoaded'", "161 <>"}, {"'showSoftInput'", "164 <>"},
                {"'hideSoftInput'", "165 <>"}, {"'copyText','data':{'a':1}", "168 {'action':'copyText','data':{'a':1}}"},
                {"'clearCache'", "169 null"}, {"'clearWebViewCache'", "169 null"}, {"'showNotification','params':{'a':1}", "170 {'a':1}"},
                {"'pushMessage','data':{'a':1}", "171 {'a':1}"}, {"'setBottomViewColor','data':{'a':1}", "183 <{'a':1}>"},
                {"'playSound','data':{'data':'x'}", "184 <x>"}, {"'showWaitPage'", "185 <>"}, {"'setMedia','data':{'a':1}", "186 <{'a':1}>"}};
        // Each row pairs an action with the expected "type data" text. "169 null" means the cache
        // actions post no payload.
        for (String[] action : actions) {
            events.clear();
            // Every action must answer "1" and post at least one event; only the first event is
            // checked.
            assertEquals("1", call("{'action':" + action[0] + "}"));
            Object data = events.get(0).getData();
            // Double quotes are swapped for single ones so the expected texts need no escaping.
            // String payloads are wrapped in angle brackets to tell them apart from JSON, e.g. 183
            // with the text {"a":1} prints as "183 <{'a':1}>".
            assertEquals(action[1], (events.get(0).getType() + " " + (data instanceof String ? "<" + data + ">" : data)).replace('"', '\''));
        }
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void queriesAnswerNetTypeVersionAndCacheSize() throws Exception {
        assertEquals("6", call("{'action':'getNetType'}")); // Robolectric: mobile, of no known kind
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("5", call("{'action':'getNetType'}"));
        connectivity.setActiveNetworkInfo(null);
        assertEquals("0", call("{'action':'getNetType'}"));
        // The versionCode is set directly on the package info Robolectric holds, so getVersion
        // reports 42.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 42;
        assertEquals("42", call("{'action':'getVersion'}"));
        File[] files = {app.getDatabasePath("webview.db"), new File(app.getCacheDir(), "webviewCache/a/b"),
                new File(app.getExternalCacheDir(), "webcache/c"), new File(app.getCacheDir(), "other")};
        for (int i = 0; i < files.length; i++) {
            files[i].getParentFile().mkdirs();
            // The sizes 1, 4, 16 and 64 bytes (1 << 2i) make the sum show which files were
            // counted.
            Files.write(files[i].toPath(), new byte[1 << (i * 2)]);
        }
        // 21 = 1 + 4 + 16: webview.db, the nested file under webviewCache and the file under
        // webcache. The 64-byte "other" file in cacheDir is left out.
        assertEquals("21", call("{'action':'getWebViewCacheSize'}"));
    }

    @Test
    public void downloadsEnqueueIntoAppFolderAndCompletionReachesPage() throws Exception {
        // The download target lies under getExternalFilesDir, so external storage must read as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        call("{'action':'download','params':{'url':'http://127.0.0.1/a.apk','name':'a.apk'}}");
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The expected target is the app's external Downloads folder, then the quick_fenrotec
        // subfolder, then the name sent by the page.
        String path = Uri.fromFile(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "quick_fenrotec/a.apk")).toString();
        assertEquals(path + " application/vnd.android.package-archive", request.getDestination() + " " + request.getMimeType());
        // The status is set before the broadcast, so the completion handling sees a finished
        // download.
        request.setStatus(STATUS_SUCCESSFUL);
        // Android hands the receiver the Activity that registered it, Robolectric a ContextImpl
        Intent done = new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, 0L);
        // The receiver is picked by its filter and called directly with game as its context.
        shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(ACTION_DOWNLOAD_COMPLETE))
                .forEach(r -> r.broadcastReceiver.onReceive(game, done));
        JSONObject page = pageGets("download");
        // The page should receive rate 100, the file name, status 1 and the file URI.
        assertEquals("100 a.apk 1 " + path, page.get("rate") + " " + page.get("filename") + " " + page.get("status") + " " + page.get("path"));

        // downloadFile takes the MIME type, title and description from the page data.
        call("{'action':'downloadFile','data':{'url':'http://127.0.0.1/b.pdf','MimeType':'text/x','Title':'T','Description':'D'}}");
        request = shadowOf(downloads.getRequest(1));
        assertEquals("text/x T D", request.getMimeType() + " " + request.getTitle() + " " + request.getDescription());
        request.setStatus(STATUS_SUCCESSFUL);
        Intent done2 = new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, 1L);
        shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(ACTION_DOWNLOAD_COMPLETE))
                .forEach(r -> r.broadcastReceiver.onReceive(game, done2));
        page = pageGets("b.pdf"); // the file that finished, not the last 'download'
        assertEquals(path.replace("a.apk", "b.pdf"), page.get("path"));
    }

    @Test
    public void qqJoinGroupOpensQqOnlyWhenInstalled() {
        // Clearing the Activities started earlier makes the first check see only this call.
        shadowOf(game).clearNextStartedActivities();
        String join = "{'action':'QQ_joinGroup','data':{'key':'k1'}}";
        call(join);
        // Without that package installed, no Activity is started.
        assertNull(shadowOf(game).getNextStartedActivity());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        call(join);
        String link = shadowOf(game).getNextStartedActivity().getDataString();
        // The link's url parameter is itself URL-encoded, so the key k1 appears as k%3Dk1 at the
        // end.
        assertTrue(link.startsWith("mqqopensdkapi://bizAgent/qm/qr?url=") && link.endsWith("qr%3Ffrom%3Dapp%26p%3Dandroid%26k%3Dk1"));
    }

    @Test
    public void mimeComesFromNameDownloadsLeavingFolderAreRefusedFailuresAnswer0() {
        // The extension is read after the last dot, regardless of case, so "Setup.v2.APK" maps the
        // same as ".apk".
        assertEquals("application/vnd.android.package-archive", bridge.getMimeType("Setup.v2.APK"));
        // An extension with no known type gives null.
        assertNull(bridge.getMimeType("notes.xyz1"));
        call("{'action':'download','params':{'url':'http://127.0.0.1/x.apk','name':'../x.apk'}}");
        // The name "../x.apk" would leave the download folder, so no request is queued.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("0", call("not json"));
        // playSound without its data answers "0", the same as text that isn't JSON.
        assertEquals("0", call("{'action':'playSound'}"));
    }
}
