/*
 * Builds a URL-encoded form body: each addParameter call appends one key=value pair, both encoded
 * as UTF-8, and create returns the text built so far, e.g. adding ("a b", 1) then ("c", null)
 * gives "a+b=1&c=".
 */
package com.fenrotec.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 请求参数，create() 生成表单
 */
public class QGParameter {

    private final StringBuilder form = new StringBuilder();

    public QGParameter(Context context) {
    }

    /** 值为 null 时发送空串 */
    public QGParameter addParameter(String key, Object value) {
        // The '&' goes only before the second and later pairs, so the body never starts with one.
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(encode(key)).append('=').append(encode(value == null ? "" : String.valueOf(value)));
        return this;
    }

    public String create() {
        return form.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
