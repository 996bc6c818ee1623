// Stand-in for the media picker's mime kinds (the picker library is not available here): ofImage()
// images, ofAll() images and videos, ofVideo() videos; isGif(mime) tells a GIF, isHasVideo(mime) a
// video.
package com.luck.picture.lib.config;

public class PictureMimeType {

    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return 1;
    }

    public static int ofVideo() {
        return 2;
    }

    public static boolean isGif(String mimeType) {
        return "image/gif".equalsIgnoreCase(mimeType);
    }

    public static boolean isHasVideo(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().startsWith("video/");
    }
}
