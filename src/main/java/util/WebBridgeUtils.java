/*
 * Adds up the bytes on disk of the WebView cache locations by walking each file or folder, with no
 * state kept between calls.
 */
package util;

import android.content.Context;

import java.io.File;

public class WebBridgeUtils {
    /**
     * Bytes of the caches that clearing the WebView cache (event 169) deletes: the databases
     * webview.db and webviewCache.db with their side files, cacheDir/webviewCache and
     * externalCacheDir/webcache.
     */
    public static long getCacheSize(Context context) {
        long size = 0;
        // SQLite may keep a journal, a WAL and a shared-memory file next to each database, so
        // those names are counted as well.
        String[] suffixes = {"", "-journal", "-shm", "-wal"};
        for (String suffix : suffixes) {
            size += sizeOf(context.getDatabasePath("webview.db" + suffix));
            size += sizeOf(context.getDatabasePath("webviewCache.db" + suffix));
        }
        size += sizeOf(new File(context.getCacheDir().getAbsolutePath() + "/webviewCache"));
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            size += sizeOf(new File(externalCacheDir.getAbsolutePath() + "/webcache"));
        }
        return size;
    }

    private static long sizeOf(File file) {
        // A path that doesn't exist is neither a file nor a readable folder, so listFiles returns
        // null and it adds 0. Folders add up recursively, e.g. a 16-byte file at webviewCache/a/b
        // counts 16.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
