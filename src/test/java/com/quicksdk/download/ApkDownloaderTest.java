/*
 * Tests ApkDownloader against a local com.sun HttpServer. A full download lands in
 * gameApk/<productCode> under external storage, or under the activity cache when storage is not
 * mounted. Cancelling leaves that folder empty, and an unreachable URL reports a single error. The
 * downloader reports through a main-looper Handler whose what and obj values are recorded in
 * order. The tests check sequences: 2, then one or more 3, then 5 for a download; 6 after cancel;
 * 4 alone on failure. Each test uses its own product code, so their folders don't mix.
 */
package com.quicksdk.download;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenrotec.TestSupport;
import com.fenrotec.constant.Constant;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    private static final int SIZE = 2 * 1024 * 1024;
    private static final byte[] DATA = new byte[SIZE];

    static {
        for (int i = 0; i < SIZE; i++) {
            // Bytes cycle through 0 to 250. Since 251 doesn't divide the 512-byte chunk size, a
            // repeated, lost or swapped chunk changes the content and fails the byte comparison.
            DATA[i] = (byte) (i % 251);
        }
    }

    private final List<Integer> what = new ArrayList<>();
    private final List<Object> obj = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private HttpServer http;
    private File dir;

    /** Serves SIZE bytes; /slow sends them 512 at a time, 20 ms apart. */
    private String serve(String path) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // The Content-Length is SIZE, so the downloader knows the total: 2 MiB gives
            // getTotalMb() 2.
            ex.sendResponseHeaders(200, SIZE);
            try (OutputStream out = ex.getResponseBody()) {
                // SIZE / 512 = 4096 writes. For /slow that takes about 4096 × 20 ms = 81.92 s,
                // long enough to cancel mid-way.
                for (int at = 0; at < SIZE; at += 512) {
                    out.write(DATA, at, 512);
                    out.flush();
                    if (path.equals("/slow")) {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
                // A write fails once the client has gone, as after cancel; the exchange is then
                // closed.
                ex.close();
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private ApkDownloader downloader(String productCode) {
        // The product code is set on Constant.PRODUCT_ID, and dir is the folder the downloader is
        // expected to use for it.
        Constant.PRODUCT_ID = productCode;
        dir = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : activity.getCacheDir(), "gameApk/" + productCode);
        return new ApkDownloader(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what.add(msg.what);
                obj.add(msg.obj);
            }
        });
    }

    @After
    public void stopServer() {
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    public void downloadsToGameApkFolder() throws Exception {
        ApkDownloader downloader = downloader("dl1");
        downloader.startDownload(serve("/game.apk"), "game.apk");
        TestSupport.waitFor(() -> what.contains(5));
        // Matches e.g. "[2, 3, 3, 5]": one 2, at least one 3, and 5 last.
        assertTrue(what.toString(), what.toString().matches("\\[2(, 3)+, 5\\]"));
        assertEquals(Arrays.asList("game.apk"), Arrays.asList(dir.list()));
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "game.apk").toPath()));
        assertEquals(2, downloader.getTotalMb());
        assertEquals(2, downloader.getDownloadedMb());
    }

    @Test
    public void cancelDeletesPartialFile() throws Exception {
        ApkDownloader downloader = downloader("dl2");
        downloader.startDownload(serve("/slow"), "game.apk");
        // Cancelling only after the first 3 ensures a partial file exists to be removed.
        TestSupport.waitFor(() -> what.contains(3));
        downloader.cancel();
        TestSupport.waitFor(() -> what.contains(6));
        assertFalse(what.contains(5));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void failingUrlReportsError() throws Exception {
        int port;
        // The socket is opened and closed only to get a port nothing listens on, so the connection
        // is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        ApkDownloader downloader = downloader("dl3");
        downloader.startDownload("http://127.0.0.1:" + port + "/game.apk", "game.apk");
        // The test also waits for "download finish" under tag "BaseLib U", so the downloader has
        // finished before the folder is checked.
        TestSupport.waitFor(() -> what.contains(4) && ShadowLog.getLogsForTag("BaseLib U").stream()
                .anyMatch(l -> l.msg.equals("download finish")));
        assertEquals(Arrays.asList(4), what);
        // The only message is 4, and its obj is expected to carry the connection error text.
        assertTrue(String.valueOf(obj.get(0)), String.valueOf(obj.get(0)).contains("Connection refused"));
        // the folder stays for the downloader's next download
        assertEquals(0, dir.list().length);
    }
}
