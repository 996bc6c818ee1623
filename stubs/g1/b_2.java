// Stand-in for the media picker's entry, which ChatActivity calls under the short name g1.b_2 (the
// picker library is not available here). a(activity) starts a builder; g(kind) opens the system's
// gallery and f(kind) its camera, through the options g1.a_2; d(data) reads the picked items back
// from the activity result: each item's path (a file: Uri's path, otherwise the Uri text) and mime
// type (the Intent's type, else the ContentResolver's, else by the file extension), not compressed.
package g1;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    /** The application of the last a(activity), for the ContentResolver in d(data). */
    private static Context appContext;

    private final Activity activity;

    private b_2(Activity activity) {
        this.activity = activity;
    }

    public static b_2 a(Activity activity) {
        appContext = activity.getApplicationContext();
        return new b_2(activity);
    }

    /** The gallery of the kind (k1.a_2). */
    public a_2 g(int kind) {
        return new a_2(activity, kind, false);
    }

    /** The camera for the kind (k1.a_2). */
    public a_2 f(int kind) {
        return new a_2(activity, kind, true);
    }

    public static List<LocalMedia> d(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                result.add(toMedia(clip.getItemAt(i).getUri(), data.getType()));
            }
        } else if (data.getData() != null) {
            result.add(toMedia(data.getData(), data.getType()));
        }
        return result;
    }

    private static LocalMedia toMedia(Uri uri, String mimeType) {
        if (mimeType == null && appContext != null) {
            mimeType = appContext.getContentResolver().getType(uri);
        }
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        return new LocalMedia(path, null, mimeType);
    }
}
