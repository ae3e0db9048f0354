package com.bridetix.apps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status from its SHOUTcast server's 7.html page. A bad source is reported
 * through {@link AudioLoadCallback#onSourceUpdate} with {@link #NO_STATUS_PAGE} or
 * {@link #BAD_STATUS_PAGE}, then the callback gets {@link AudioResult#empty()}.
 */
public class MetadataFetchTask extends TrackInfoTask<String, AudioResult> {
    /** The status page could not be fetched (no connection, or an HTTP status other than 200). */
    static final int NO_STATUS_PAGE = -1;
    /** The page was fetched but is not a SHOUTcast status line. */
    static final int BAD_STATUS_PAGE = -3;
    private static final int MAX_PAGE_CHARS = 8192;

    /** Receives a live stream's status. */
    public interface AudioLoadCallback extends TrackInfoTask.Callback {
        void onLoaded(AudioResult r);

        /** Reports the stream uri with a negative code when its status page is bad. */
        default void onSourceUpdate(String source, int statusCode) {}
    }

    private final AudioLoadCallback callback;
    private String source;
    private int statusCode;

    public MetadataFetchTask(AudioLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        source = uris[0];
        String page;
        try {
            page = fetchStatusPage(source);
        } catch (IOException e) {
            page = null;
        }
        if (page == null) {
            statusCode = NO_STATUS_PAGE;
            return AudioResult.empty();
        }
        AudioResult result = parseStatusPage(page);
        if (result == null) {
            statusCode = BAD_STATUS_PAGE;
            return AudioResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (statusCode != 0) {
            callback.onSourceUpdate(source, statusCode);
        }
        callback.onLoaded(result);
    }

    /** The 7.html page of the stream's server, or null when the server does not answer 200. */
    private static String fetchStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // A SHOUTcast v1 server sends the stream itself, not the page, to a non-browser agent.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The page is short; the cap guards against a server that streams audio instead.
            StringBuilder page = new StringBuilder();
            char[] buf = new char[1024];
            try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                for (int n; page.length() < MAX_PAGE_CHARS && (n = in.read(buf)) != -1; ) {
                    page.append(buf, 0, n);
                }
            }
            return page.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads "current listeners, stream status, peak listeners, max listeners, unique listeners,
     * bitrate, song title" from inside the page's body; the title may hold commas. Null when the
     * text does not have that form.
     */
    static AudioResult parseStatusPage(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        String text = start >= 0 && end > start ? page.substring(start + 6, end) : page;
        String[] f = text.trim().split(",", 7);
        if (f.length < 7) {
            return null;
        }
        int[] n = new int[6];
        try {
            for (int i = 0; i < 6; i++) n[i] = Integer.parseInt(f[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new AudioResult(n[0], n[1], n[2], n[3], n[4], n[5], f[6]);
    }
}
