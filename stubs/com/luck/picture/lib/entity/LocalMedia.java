// Stand-in for the media picker's item (the picker library is not available here): its path, its
// mime type, whether it has a compressed copy, and that copy's path.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;
    private final String compressPath;
    private final String mimeType;

    /** compressPath is null for an item that was not compressed. */
    public LocalMedia(String path, String compressPath, String mimeType) {
        this.path = path;
        this.compressPath = compressPath;
        this.mimeType = mimeType;
    }

    public boolean isCompressed() {
        return compressPath != null;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }
}
