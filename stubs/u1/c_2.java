// Stand-in for the image loader that ChatActivity calls under the short name u1.c_2 (the real one
// needs AndroidX, not available here). It loads synchronously on the caller's thread:
// t(ctx).p(resId).l(view) sets the drawable resource on the view; s(ctx).k().p(path).s().get()
// returns the File at the path; s(ctx).g().p(path).s().get() returns the Bitmap decoded from it.
package u1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class c_2 {

    private c_2() {
    }

    /** For a resource into a view. */
    public static c_2 t(Context context) {
        return new c_2();
    }

    /** For a file or bitmap read from a path. */
    public static c_2 s(Context context) {
        return new c_2();
    }

    public Request p(int resId) {
        Request request = new Request(false);
        request.resId = resId;
        return request;
    }

    /** get() returns the File. */
    public Request k() {
        return new Request(true);
    }

    /** get() returns the decoded Bitmap. */
    public Request g() {
        return new Request(false);
    }

    public static class Request {
        private final boolean asFile;
        private int resId;
        private String path;

        Request(boolean asFile) {
            this.asFile = asFile;
        }

        public Request p(String path) {
            this.path = path;
            return this;
        }

        public Request s() {
            return this;
        }

        public void l(ImageView view) {
            view.setImageResource(resId);
        }

        public Object get() throws IOException {
            File file = new File(path);
            if (!file.isFile()) {
                throw new FileNotFoundException(path);
            }
            if (asFile) {
                return file;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                throw new IOException("cannot decode " + path);
            }
            return bitmap;
        }
    }
}
