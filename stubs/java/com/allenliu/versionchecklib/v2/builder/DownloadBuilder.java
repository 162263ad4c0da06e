// Stand-in for the version-check library's DownloadBuilder (com.allenliu.versionchecklib.v2.builder).
// executeMission asks with a dialog, then downloads the file at the download URL with OkHttp into
// the app's storage on a background thread. Only the member the app calls.
package com.allenliu.versionchecklib.v2.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Only saves the file under the app's external files folder, or its internal one if there is none,
 * and logs the path, with no progress shown; unlike the library, it never goes on to offer
 * installing the downloaded APK.
 */
public class DownloadBuilder {
    private static final String TAG = "DownloadBuilder";
    private final UIData uiData;

    public DownloadBuilder(UIData uiData) {
        this.uiData = uiData;
    }

    public void executeMission(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(uiData.title)
                .setMessage(uiData.content)
                .setPositiveButton("下载", (dialog, which) -> download(context))
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void download(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        String name = Uri.parse(uiData.downloadUrl).getLastPathSegment();
        final File file = new File(dir, name == null || name.isEmpty() ? "update.apk" : name);
        new Thread(() -> {
            Request request = new Request.Builder().url(uiData.downloadUrl).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.e(TAG, "download failed: HTTP " + response.code());
                    return;
                }
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
                Log.i(TAG, "downloaded " + uiData.downloadUrl + " to " + file);
            } catch (Exception e) {
                Log.e(TAG, "download failed", e);
            }
        }).start();
    }
}
