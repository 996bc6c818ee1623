/*
 * Pairs the LocalMedia items the user picked with the media type the page asked for. result is a
 * public field, while type can only be read through getType.
 */
package com.qk.plugin.customservice;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

/**
 * The picked media list and the media type that the page asked for, sent on as event 179.
 */
public class ResultWrapper {
    public List<LocalMedia> result;
    private String type;

    public ResultWrapper(List<LocalMedia> result, String type) {
        this.result = result;
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
