/*
 * Process-wide singleton that keeps SDK data by string key and runs HttpRequest objects.
 * requestHttp picks its threading from the caller's thread. It stores a successful result under
 * the given key before calling the request's callbacks, so code inside onSuccess can already read
 * the new value.
 */
package com.fenrotec.manager;

import android.os.Handler;
import android.os.Looper;

import com.fenrotec.net.HttpRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK 的数据：按键保存的数据，以及网络请求的执行
 */
public class DataManager {

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static DataManager instance;

    /**
     * Guarded by the synchronized accessors, because worker threads and the main thread both reach
     * it.
     */
    private final Map<String, Object> data = new HashMap<String, Object>();
    /**
     * A cached pool starts threads as needed, so several requests can run at the same time.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so posted deliveries run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DataManager() {
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public synchronized Object getData(String key) {
        return data.get(key);
    }

    public synchronized void putData(String key, Object value) {
        data.put(key, value);
    }

    public synchronized void remove(String key) {
        data.remove(key);
    }

    public void requestHttp(HttpRequest<?> request) {
        requestHttp(request, null);
    }

    /**
     * 在主线程调用时，请求在工作线程执行，回调回到主线程；在其他线程调用时，请求在该线程执行完再返回。
     * 成功的结果以 key 保存（key 为 null 时不保存），再回调 onSuccess。
     */
    public void requestHttp(final HttpRequest<?> request, final String key) {
        // The caller's thread is checked once here and chooses both where the request runs and
        // where its callbacks run.
        final boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                request.execute();
                Runnable deliver = new Runnable() {
                    @Override
                    public void run() {
                        // A failed request leaves any earlier value under the key in place.
                        if (request.isSuccess() && key != null) {
                            putData(key, request.getResult());
                        }
                        request.deliver();
                    }
                };
                if (onMain) {
                    mainHandler.post(deliver);
                } else {
                    deliver.run();
                }
            }
        };
        // Off the main thread the request runs synchronously, so its callbacks have already run
        // when this returns.
        if (onMain) {
            executor.execute(task);
        } else {
            task.run();
        }
    }
}
