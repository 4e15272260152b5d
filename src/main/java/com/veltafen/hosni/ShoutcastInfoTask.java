/*
 * Derives the status URL from the stream URL, downloads the body and passes it to
 * ShoutcastInfo.parse. TrackInfoTask then hands the result, with the stream URI, to the listener
 * on the UI thread. Any failure, from a malformed URL to a timeout, yields ShoutcastInfo.empty().
 */
package com.veltafen.hosni;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status line of a SHOUTcast v1 server from /7.html on the stream's host and port.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)url.openConnection();
            // SHOUTcast v1 servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
            // Connecting and each read are limited to 10 s, so an unresponsive server ends in
            // empty() instead of blocking the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The whole body is decoded as UTF-8 before parsing.
            return ShoutcastInfo.parse(out.toString("UTF-8"));
        } catch (Exception e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
