/*
 * Downloads an APK on a background thread into a per-product folder and reports progress to the
 * caller's Handler. startDownload sets the downloading flag, streams the response into a file with
 * a timestamp name, and renames it to the requested name when the stream ends. cancel,
 * getDownloadedMb and getTotalMb share the cancelled flag and the size counters with the worker
 * thread. The worker sends Handler messages 2 after connecting, 3 after every read, 5 on
 * completion, 6 after a cancel, and 4 with the exception message on failure.
 */
package com.quicksdk.download;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.quicksdk.ex.ExUtils;
import com.quicksdk.utility.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApkDownloader
{
    private Activity activity;
    private Handler handler;

    private static final String TAG = "BaseLib U";
    private boolean downloading = false;
    private boolean cancelled = false;

    /**
     * Set by the worker to the temporary timestamp name; deleteApk uses it, so it names the
     * partial file rather than the final apkName.
     */
    public String apkFileName = "";
    private String downloadDir = "";

    private int totalMb = 0;
    private int downloadedMb = 0;

    public ApkDownloader(Activity activity, Handler handler)
    {
        this.activity = activity;
        this.handler = handler;
        // Runs in the constructor and needs a non-null activity whenever external storage is not
        // mounted.
        this.downloadDir = getDownloadDir();
    }

    public final void startDownload(final String downloadUrl, final String apkName)
    {
        if (!this.downloading)
        {
            // Set before the thread starts, so a second call right after this one is refused; a
            // cancel made while no download ran does not stop this one.
            this.downloading = true;
            this.cancelled = false;
            new Thread()
            {
                public final void run()
                {
                    HttpURLConnection hc = null;
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try
                    {
                        URL url = new URL(downloadUrl);
                        hc = (HttpURLConnection) url.openConnection();
                        // Asking for an uncompressed body keeps getContentLength in raw bytes,
                        // matching what the read loop counts.
                        hc.setRequestProperty("Accept-Encoding", "identity");
                        hc.connect();

                        int len = hc.getContentLength();
                        // Whole megabytes by integer division: a length of 5,000,000 gives 4882 KB
                        // and then 4 MB, and an unknown length of -1 gives 0.
                        totalMb = len / 1024 / 1024;
                        handler.sendMessage(handler.obtainMessage(2));
                        is = hc.getInputStream();
                        apkFileName = System.currentTimeMillis() + ".apk";
                        File file = new File(downloadDir, apkFileName);
                        fos = new FileOutputStream(file);

                        int count = 0;
                        byte[] buf = new byte[512];
                        for (; ; )
                        {
                            int numread = is.read(buf);
                            // read returns -1 at end of stream; clamping keeps count from dropping
                            // on that last pass, which still sends one progress message.
                            count += Math.max(numread, 0);
                            downloadedMb = (count / 1024 / 1024);
                            handler.sendMessage(handler.obtainMessage(3));

                            if (numread <= 0)
                            {
                                // The file is renamed only when the stream ends, so a cancelled or
                                // failed download never reaches this step.
                                file.renameTo(new File(downloadDir, apkName));
                                handler.sendEmptyMessage(5);
                                break;
                            }

                            fos.write(buf, 0, numread);
                            // Checked after each 512-byte write, so a cancel takes effect within
                            // one read; the partial file is then deleted and the flag reset for
                            // the next download.
                            if (cancelled)
                                break;
                        }

                        if (cancelled)
                        {
                            deleteApk();
                            cancelled = false;
                            handler.sendEmptyMessage(6);
                        }
                    } catch (Exception ex)
                    {
                        Log.e(TAG, "beginDownload ex");
                        ExUtils.printThrowableInfo(ex);
                        handler.sendMessage(handler.obtainMessage(4, ex.getMessage()));
                        deleteApk();
                    } finally
                    {
                        try
                        {
                            if (fos != null)
                                fos.close();
                            if (is != null)
                                is.close();
                        } catch (Exception ex)
                        {
                            ExUtils.printThrowableInfo(ex);
                        }
                        if (hc != null)
                            hc.disconnect();
                        Log.d(TAG, "download finish");
                        // Cleared only here, after the streams are closed, so a new startDownload
                        // is refused until this download has fully finished.
                        downloading = false;
                    }
                }
            }.start();
        }
    }

    public final void cancel()
    {
        this.cancelled = true;
    }

    public final int getDownloadedMb()
    {
        return this.downloadedMb;
    }

    public final int getTotalMb()
    {
        return this.totalMb;
    }

    private void deleteApk()
    {
        File apkfile = new File(this.downloadDir, this.apkFileName);
        if (apkfile.isFile())
        {
            apkfile.delete();
        }
    }

    public final String getDownloadDir()
    {
        // The path is /gameApk/<product code> under external storage when it is mounted, otherwise
        // under the activity's cache directory, and missing folders are created.
        String dir = AppConfig.getInstance().getProductCode();
        String path = "/gameApk/" + dir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            path = Environment.getExternalStorageDirectory() + path;
        } else
        {
            path = activity.getCacheDir() + path;
        }
        File apkcache = new File(path);
        if (!apkcache.exists())
        {
            apkcache.mkdirs();
        }
        Log.e("quicksdk", "path:" + path);
        return path;
    }
}
