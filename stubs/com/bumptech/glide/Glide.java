// Stand-in for the image loader (the real one needs AndroidX, not available here). It loads
// synchronously on the caller's thread: with(ctx).load(resId).into(view) sets the drawable resource
// on the view; with(ctx).asFile().load(path).submit().get() returns the File at the path;
// with(ctx).asBitmap().load(path).submit().get() returns the Bitmap decoded from it.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Glide {

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager();
    }

    public static class RequestManager {

        public RequestBuilder<Drawable> load(int resId) {
            RequestBuilder<Drawable> request = new RequestBuilder<>(Drawable.class);
            request.resId = resId;
            return request;
        }

        /** get() returns the File. */
        public RequestBuilder<File> asFile() {
            return new RequestBuilder<>(File.class);
        }

        /** get() returns the decoded Bitmap. */
        public RequestBuilder<Bitmap> asBitmap() {
            return new RequestBuilder<>(Bitmap.class);
        }
    }

    public static class RequestBuilder<T> {
        private final Class<T> type;
        private int resId;
        private String path;

        RequestBuilder(Class<T> type) {
            this.type = type;
        }

        public RequestBuilder<T> load(String path) {
            this.path = path;
            return this;
        }

        public RequestBuilder<T> submit() {
            return this;
        }

        /**
         * Sets the resource synchronously and ignores any load(String) path, whereas real Glide
         * loads asynchronously and can show a path.
         */
        public void into(ImageView view) {
            view.setImageResource(resId);
        }

        /**
         * Throws FileNotFoundException or IOException directly, where real Glide's
         * FutureTarget.get wraps failures in ExecutionException.
         */
        public T get() throws IOException {
            File file = new File(path);
            if (!file.isFile()) {
                throw new FileNotFoundException(path);
            }
            if (type == File.class) {
                return type.cast(file);
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                throw new IOException("cannot decode " + path);
            }
            return type.cast(bitmap);
        }
    }
}
