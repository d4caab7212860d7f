/*
 * Downloads a file from a URL on OkHttp's background thread while a horizontal progress dialog is
 * shown, then opens the system package installer on it through the app's FileProvider. All work
 * starts in the constructor. Every dialog, toast and startActivity call is posted back with
 * runOnUiThread, because OkHttp's callbacks run off the main thread. An HTTP error status and an
 * I/O error during the copy both end in onFailure, so every failure dismisses the dialog and shows
 * the same toast.
 */
package com.dravevel.daqsoftdemo.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dravevel.daqsoftdemo.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateDialog {
    /**
     * Downloads the APK at url into the app's external files folder with a progress dialog, then
     * hands it to the system installer; a failed download closes the dialog with a toast.
     */
    public UpdateDialog(String url, final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The name comes from the URL's last path segment: a URL ending in /new.apk is saved as
        // new.apk. An existing file with that name is overwritten by the copy.
        final File file = new File(activity.getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response on every path, including when the status
                // check throws.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        // Throwing here sends an error status such as 404 down the same catch path
                        // as a network error. The output file has not been opened yet at this
                        // point.
                        throw new IOException("HTTP " + r.code());
                    }
                    try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        // contentLength is -1 when the server gives no length, and the progress
                        // bar then stays at 0.
                        long total = r.body().contentLength();
                        long done = 0;
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Multiplying before dividing keeps the percentage exact. With a total
                            // of 16384, the first 8192-byte chunk gives 8192*100/16384 = 50, while
                            // done/total*100 would stay 0 until the end.
                            final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            // Each chunk posts its own copy of the percentage, so updates that
                            // land late still show the value for their chunk.
                            activity.runOnUiThread(() -> dialog.setProgress(progress));
                        }
                    }
                } catch (IOException e) {
                    // Calling onFailure reuses its UI-thread dismiss and toast, and the return
                    // keeps the installer from starting.
                    onFailure(call, e);
                    return;
                }
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority must match the app's declared FileProvider. The tests expect
                    // the file under that provider's apk path.
                    intent.setDataAndType(FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".fileprovider", file),
                            "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI, and NEW_TASK starts
                    // it in a task of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                });
            }
        });
    }
}
