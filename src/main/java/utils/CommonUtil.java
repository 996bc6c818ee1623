/*
 * Stateless helpers for the chat. They turn media into Base64 text for the page and turn Base64
 * from the page back into a file on external storage. They also read the UI language and whether a
 * network is connected.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CommonUtil {

    /**
     * JPEG base64 (no line breaks). The quality drops by 10 for each item picked together, from 90
     * for one down to 30, so a batch stays small.
     */
    public static String bitmapToBase64(Bitmap bitmap, int count) {
        // Example: count 3 gives 100 - 30 = 70, and count 8 would give 20, which is raised to 30.
        int quality = Math.max(30, 100 - 10 * count);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static String fileToBase64(File file) throws IOException {
        // The whole file is read into memory. The finally block closes the stream even when a read
        // fails.
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            in.close();
        }
    }

    public static String getLocalLanguage(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 on, this takes the first of the user's preferred locales; older versions
            // have only the single locale field.
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        // Only the language code is returned, e.g. "zh" for zh_CN, without the country.
        return locale.getLanguage();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false when there is no active network or when it is still connecting.
        return info != null && info.isConnected();
    }

    /**
     * Writes the decoded base64 into the external storage folder dirName. A fileName that would
     * land outside that folder (e.g. "../x") is refused with an IOException.
     */
    public static void saveBase64ToFile(String base64, String dirName, String fileName) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        // The result of mkdirs isn't checked. If the folder can't be made, the FileOutputStream
        // below throws FileNotFoundException, which is an IOException.
        dir.mkdirs();
        File file = new File(dir, fileName);
        // Canonical paths resolve "..". The appended separator stops a sibling folder such as
        // dirName + "x" from passing the prefix test. A fileName of "." resolves to the folder
        // itself and is refused as well.
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 becomes an IOException, so callers handle a single exception type.
            throw new IOException("Bad base64", e);
        }
        // The name check and the decoding both happen before the stream opens, so a refused name
        // or bad data never creates or truncates a file.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
