// Stand-in for the media picker's options, which ChatActivity calls under the short name g1.a_2
// (the picker library is not available here). The setters keep their options and return this;
// e(requestCode) starts the system's picker (ACTION_GET_CONTENT with the kind's mime type, several
// items when the max count is over 1) or camera (image or video capture) for that request code.
package g1;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

public class a_2 {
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

    a_2(Activity activity, int kind, boolean camera) {
        this.activity = activity;
        this.kind = kind;
        this.camera = camera;
    }

    public a_2 f(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public a_2 h(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public a_2 g(boolean gifEnabled) {
        this.gifEnabled = gifEnabled;
        return this;
    }

    public a_2 a(boolean compress) {
        this.compress = compress;
        return this;
    }

    /** Largest file in bytes. */
    public a_2 c(int maxFileSize) {
        this.maxFileSize = maxFileSize;
        return this;
    }

    public a_2 i(int minSelectNum) {
        this.minSelectNum = minSelectNum;
        return this;
    }

    public a_2 l(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    public a_2 j(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
        return this;
    }

    public a_2 b(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public a_2 d(int quality) {
        this.quality = quality;
        return this;
    }

    /** Items shown as already picked. */
    public a_2 k(List<LocalMedia> selectedList) {
        this.selectedList = selectedList;
        return this;
    }

    public void e(int requestCode) {
        Intent intent;
        if (camera) {
            intent = new Intent(kind == k1.a_2.m() ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            if (kind == k1.a_2.l()) {
                intent.setType("image/*");
            } else if (kind == k1.a_2.m()) {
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
