package com.almevio.everglow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its Shoutcast server's status page, http://host:port/7.html.
 * The page's body is one line inside HTML tags: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title, which may hold commas itself.
 */
public class HtmlMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /**
     * Receives the stream's status on the main thread. On failure onFetchFailed comes first, with
     * code -1 when the page can't be fetched or -3 when it is not a status page, then
     * onTrackInfoLoaded with ShoutcastMetadata.empty().
     */
    public interface MetadataCallback {
        void onTrackInfoLoaded(ShoutcastMetadata metadata);

        void onFetchFailed(String url, int code);
    }

    private final MetadataCallback callback;
    private String url;
    private int errorCode;

    public HtmlMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        url = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers send the status page to browsers only, the stream to the others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                    return ShoutcastMetadata.empty();
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        page.append(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -1;
            return ShoutcastMetadata.empty();
        }
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7) {
                ShoutcastMetadata metadata = new ShoutcastMetadata();
                metadata.currentListeners = Integer.parseInt(fields[0].trim());
                metadata.status = Integer.parseInt(fields[1].trim());
                metadata.peakListeners = Integer.parseInt(fields[2].trim());
                metadata.maxListeners = Integer.parseInt(fields[3].trim());
                metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
                metadata.bitrate = Integer.parseInt(fields[5].trim());
                metadata.streamTitle = fields[6];
                return metadata;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        errorCode = -3;
        return ShoutcastMetadata.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (errorCode != 0) {
            callback.onFetchFailed(url, errorCode);
        }
        callback.onTrackInfoLoaded(metadata);
    }
}
