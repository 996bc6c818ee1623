// Stand-in for the video compressor that ChatActivity calls (not available here: re-encoding
// needs MediaCodec, which does not run here). It does NOT re-encode: compress copies source to
// dest in 64 KB chunks on the caller's thread, reporting onStart, onProgress as the fraction
// copied (0 to 1, ending at 1), then onSuccess(dest); an IOException gives onFailure(-1).
package video;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompressor {
    private static final String TAG = "VideoCompressor";

    private final String source;
    private final String dest;

    public VideoCompressor(Context context, String source, String dest) {
        this.source = source;
        this.dest = dest;
    }

    public void compress(int width, int height, int bitrate, boolean flag, CompressListener listener) {
        Log.d(TAG, "compress " + source + " -> " + dest + " " + width + "x" + height + " bitrate " + bitrate + " " + flag);
        listener.onStart();
        long total = new File(source).length();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[64 * 1024];
            long copied = 0;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                copied += len;
                if (copied < total) {
                    listener.onProgress((float) copied / total);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "compress failed " + e.getMessage());
            listener.onFailure(-1);
            return;
        }
        listener.onProgress(1f);
        listener.onSuccess(dest);
    }
}
