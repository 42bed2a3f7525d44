/*
 * onStartCommand either starts a Download AsyncTask keyed by its URI or cancels the one running
 * for a URI. Each Download announces itself in onPreExecute and streams the body to the file on a
 * pool thread. It reports PROGRESS through publishProgress. It ends in onPostExecute or, once
 * cancelled, in onCancelled. Those callbacks run on the main thread, which is why the downloads
 * map needs no locking. Each end path calls finished, which drops the entry and stops the service
 * once none remain.
 */
package com.almevio.everglow;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each download on a worker thread of its own. Broadcasts
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR locally, each with the extras the
 * download was started with. A failed or cancelled download leaves no file at TO_PATH.
 * CANCEL stops the running download of FROM_URI.
 */
public class FileDownloader extends Service {
    /**
     * FROM_URI, TO_PATH, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, PROGRESS_BYTES, TOTAL_BYTES and
     * ERROR_MESSAGE are appended to this prefix.
     */
    private static final String EXTRA = "com.almevio.everglow.extra.";

    // The running downloads by URI, used on the main thread only.
    private final Map<String, Download> downloads = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if("com.almevio.everglow.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if(download != null) {
                // cancel(false) does not interrupt the thread; the copy loop sees isCancelled
                // before its next read, and onCancelled then runs instead of onPostExecute.
                download.cancel(false);
            } else {
                // A CANCEL with nothing running still lets an idle service stop.
                finished(fromUri);
            }
        } else {
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            // On the pool executor, several downloads run side by side instead of one after
            // another.
            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    /** The service stops once no download runs. */
    private void finished(String fromUri) {
        downloads.remove(fromUri);
        // stopSelf runs only once the last running download has finished.
        if(downloads.isEmpty()) stopSelf();
    }

    /** One download. Its result is null once the file is written, or else the error message. */
    private class Download extends AsyncTask<Void, Long, String> {
        private final Intent request;
        private final String fromUri;
        private final String toPath;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            toPath = request.getStringExtra(EXTRA + "TO_PATH");
        }

        private Intent broadcast(String name) {
            Intent intent = new Intent("com.almevio.everglow.FileDownloader.broadcast." + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every broadcast carries all of the request's extras, so receivers can tell downloads
            // apart by FROM_URI or TO_PATH.
            intent.putExtras(request);
            return intent;
        }

        private void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        @Override
        protected void onPreExecute() {
            send(broadcast("DOWNLOADING"));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                try {
                    connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                    // Any status other than 200 is an error, giving a message such as "<uri>: HTTP
                    // 404"; no file is opened in that case.
                    int code = connection.getResponseCode();
                    if(code != HttpURLConnection.HTTP_OK) {
                        return fromUri + ": HTTP " + code;
                    }
                    // The type without its parameters, as in "text/html; charset=utf-8".
                    String type = connection.getContentType();
                    // Only the media type before ';' is compared; for example, "text/html;
                    // charset=utf-8" is checked as "text/html".
                    if(type != null && request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES").contains(type.split(";")[0].trim())) {
                        return fromUri + ": not audio but " + type;
                    }
                    // The value is -1 when the server sends no length, and TOTAL_BYTES then
                    // carries -1.
                    long total = connection.getContentLength();
                    long done = 0;
                    // Because shown starts at 0, the first chunk is normally reported at once.
                    long shown = 0;
                    try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                        byte[] buffer = new byte[8192];
                        // The loop ends when the stream is exhausted, since read returns -1, or
                        // when the download is cancelled between chunks.
                        for(int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // At most twice a second: each PROGRESS redraws a notification.
                            if(SystemClock.uptimeMillis() - shown >= 500) {
                                shown = SystemClock.uptimeMillis();
                                publishProgress(done, total);
                            }
                        }
                    }
                    // A null result means the whole body was written.
                    return null;
                } finally {
                    connection.disconnect();
                }
            } catch(IOException e) {
                // The message names the URI and the exception.
                return fromUri + ": " + e;
            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            Intent intent = broadcast("PROGRESS");
            intent.putExtra(EXTRA + "PROGRESS_BYTES", progress[0]);
            intent.putExtra(EXTRA + "TOTAL_BYTES", progress[1]);
            send(intent);
        }

        @Override
        protected void onPostExecute(String error) {
            if(error == null) {
                send(broadcast("DOWNLOADED"));
            } else {
                // The partial or rejected file is removed so that nothing is left at TO_PATH.
                new File(toPath).delete();
                Intent intent = broadcast("ERROR");
                intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
                send(intent);
            }
            finished(fromUri);
        }

        @Override
        protected void onCancelled(String error) {
            // The file is deleted even if the copy had already completed before the cancel took
            // effect.
            new File(toPath).delete();
            send(broadcast("CANCELLED"));
            finished(fromUri);
        }
    }
}
