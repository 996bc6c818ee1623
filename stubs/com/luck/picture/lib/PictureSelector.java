// Stand-in for the media picker's entry (the picker library is not available here).
// create(activity) starts a builder; openGallery(kind) opens the system's gallery and
// openCamera(kind) its camera, through the options PictureSelectionModel; obtainMultipleResult(data)
// reads the picked items back from the activity result: each item's path (a file: Uri's path,
// otherwise the Uri text) and mime type (the Intent's type, else the ContentResolver's, else by the
// file extension), not compressed.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    /** The application of the last create(activity), for the ContentResolver in obtainMultipleResult(data). */
    private static Context appContext;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    /** The gallery of the kind (PictureMimeType). */
    public PictureSelectionModel openGallery(int kind) {
        return new PictureSelectionModel(activity, kind, false);
    }

    /** The camera for the kind (PictureMimeType). */
    public PictureSelectionModel openCamera(int kind) {
        return new PictureSelectionModel(activity, kind, true);
    }

    /**
     * Reads the Uris the system picker returned and never compresses, so getCompressPath is always
     * null, whereas the real library compresses when isCompress was set.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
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
