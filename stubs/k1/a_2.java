// Stand-in for the media picker's mime kinds, which ChatActivity calls under the short name
// k1.a_2 (the picker library is not available here): l() images, j() images and videos, m()
// videos; e(mime) tells a GIF, h(mime) a video.
package k1;

public class a_2 {

    public static int j() {
        return 0;
    }

    public static int l() {
        return 1;
    }

    public static int m() {
        return 2;
    }

    public static boolean e(String mimeType) {
        return "image/gif".equalsIgnoreCase(mimeType);
    }

    public static boolean h(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().startsWith("video/");
    }
}
