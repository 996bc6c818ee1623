/*
 * One SDK server call, configured with chained setters and run synchronously by execute, which
 * records either a result or a failure code and message. deliver then calls onSuccess or onFailed
 * from that record. DataManager decides which thread calls each step. The result type is read by
 * reflection from the anonymous subclass's type argument, so requests must be created as new
 * HttpRequest<X>() { ... }.
 */
package com.fenrotec.net;

import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * SDK 服务器请求。应答为 {"result":true|false,"id":...,"message":...,"data":...}；
 * 成功时按子类声明的类型给出结果：String 为 data 的文本，其他类型以整个应答构造。
 * 由 DataManager.requestHttp 执行。
 */
public abstract class HttpRequest<T> {

    private static final String TAG = "quickgame.http";
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * One client is shared by all requests, with 10-second connect and read timeouts.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private String url;
    /**
     * Empty by default, so a GET without parameters gets no query string.
     */
    private String parameter = "";
    private boolean post;

    private boolean success;
    private T result;
    private int code;
    private String message;

    public abstract void onSuccess(T t);

    public abstract void onFailed(int code, String message);

    /**
     * Replaces the whole parameter string rather than adding to it, so it expects the complete
     * encoded text from QGParameter.create().
     */
    public HttpRequest<T> addParameter(String parameter) {
        this.parameter = parameter;
        return this;
    }

    public HttpRequest<T> post() {
        post = true;
        return this;
    }

    public HttpRequest<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    /** 同步发送请求并解析应答，结果由 deliver() 回调 */
    @SuppressWarnings("unchecked")
    public void execute() {
        Request.Builder builder = new Request.Builder();
        try {
            if (post) {
                // The parameters are sent as a form-encoded body.
                builder.url(url).post(RequestBody.create(parameter, FORM));
            } else {
                // For GET, the parameters are appended after a question mark.
                builder.url(parameter.isEmpty() ? url : url + "?" + parameter);
            }
            // Blocks the calling thread, which is why DataManager moves main-thread calls to a
            // worker.
            Response response = CLIENT.newCall(builder.build()).execute();
            try {
                // A non-2xx status fails with that status as the code. For example, a 500 gives
                // code 500 and the message "HTTP 500".
                if (!response.isSuccessful()) {
                    fail(response.code(), "HTTP " + response.code());
                    return;
                }
                JSONObject answer = new JSONObject(response.body().string());
                // A false or missing result fails with the answer's id, or -1 if there is none,
                // and its message.
                if (!answer.optBoolean("result")) {
                    fail(answer.optInt("id", -1), answer.optString("message"));
                    return;
                }
                // The type argument of the generic superclass, such as QGUserInfo in new
                // HttpRequest<QGUserInfo>() { }.
                Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                if (type == String.class) {
                    result = (T) answer.optString("data");
                } else {
                    // Needs a public constructor that takes a JSONObject, such as
                    // QGUserInfo(JSONObject), and passes it the whole answer, not only data.
                    result = ((Class<T>) type).getConstructor(JSONObject.class).newInstance(answer);
                }
                // Set only after the result is built, so a conversion error leaves the request
                // failed.
                success = true;
            } finally {
                // The response is closed on every path, including the early returns.
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "request " + url + " failed", e);
            // Network, parse and reflection errors all fail with code -1 and the exception's
            // message, which can be null.
            fail(-1, e.getMessage());
        }
    }

    private void fail(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }

    /** 回调执行结果 */
    public void deliver() {
        // Calls exactly one callback, chosen by whether execute set success.
        if (success) {
            onSuccess(result);
        } else {
            onFailed(code, message);
        }
    }
}
