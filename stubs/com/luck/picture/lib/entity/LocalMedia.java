// Stand-in for the media picker's item, which ChatActivity uses as LocalMedia (the picker library
// is not available here): e() its path, f() its mime type, i() whether it has a compressed copy,
// a() that copy's path.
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

    public boolean i() {
        return compressPath != null;
    }

    public String a() {
        return compressPath;
    }

    public String e() {
        return path;
    }

    public String f() {
        return mimeType;
    }
}
