// Stand-in for the video compressor's listener that ChatActivity calls (the compressor is not
// available here; see VideoCompressor). onProgress gets a fraction from 0 to 1.
package video;

public interface CompressListener {
    void onStart();

    void onSuccess(String destPath);

    void onProgress(float percent);

    void onFailure(int failureCode);
}
