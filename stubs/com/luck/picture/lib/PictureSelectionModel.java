// Stand-in for the media picker's options (the picker library is not available here). The
// setters keep their options and return this; forResult(requestCode) starts the system's picker
// (ACTION_GET_CONTENT with the kind's mime type, several items when the max count is over 1) or
// camera (image or video capture) for that request code.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

public class PictureSelectionModel {
    private static final String TAG = "MediaPicker";

    private final Activity activity;
    private final int kind;
    private final boolean camera;

    boolean showCamera;
    int maxSelectNum = 1;
    int minSelectNum;
    boolean gifEnabled;
    boolean compress;
    int maxFileSize;
    int selectionMode;
    boolean previewEnabled;
    int spanCount;
    int quality;
    List<LocalMedia> selectedList;

    PictureSelectionModel(Activity activity, int kind, boolean camera) {
        this.activity = activity;
        this.kind = kind;
        this.camera = camera;
    }

    public PictureSelectionModel isCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel isGif(boolean gifEnabled) {
        this.gifEnabled = gifEnabled;
        return this;
    }

    public PictureSelectionModel isCompress(boolean compress) {
        this.compress = compress;
        return this;
    }

    /** Largest file in bytes. */
    public PictureSelectionModel maxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
        return this;
    }

    public PictureSelectionModel minSelectNum(int minSelectNum) {
        this.minSelectNum = minSelectNum;
        return this;
    }

    public PictureSelectionModel selectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    public PictureSelectionModel previewImage(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
        return this;
    }

    public PictureSelectionModel imageSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public PictureSelectionModel videoQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /** Items shown as already picked. */
    public PictureSelectionModel selectionMedia(List<LocalMedia> selectedList) {
        this.selectedList = selectedList;
        return this;
    }

    /**
     * Starts the system's picker or camera, not the library's own gallery screen. Of the options
     * only maxSelectNum is used, and only to allow several items with no upper limit, while the
     * real library applies them all.
     */
    public void forResult(int requestCode) {
        Intent intent;
        if (camera) {
            intent = new Intent(kind == PictureMimeType.ofVideo() ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            if (kind == PictureMimeType.ofImage()) {
                intent.setType("image/*");
            } else if (kind == PictureMimeType.ofVideo()) {
                intent.setType("video/*");
            } else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
            if (maxSelectNum > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }
        Log.d(TAG, "start " + intent.getAction() + " type " + intent.getType() + " max " + maxSelectNum + " for " + requestCode);
        activity.startActivityForResult(intent, requestCode);
    }
}
