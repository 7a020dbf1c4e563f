package com.alratec.inc.masteran.burung.gemak;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page, /7.html, and hands what it holds to the listener.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    public interface TrackLoadListener
    {
        /** Always called at the end, on the main thread; null when no status was read. */
        void onInfoLoaded(ShoutcastInfo info);

        /**
         * Called from the worker with the stream's URL: -1 for a page that is not a status, -3
         * for an answer that is no page, -2 for a network fault that may pass.
         */
        void onLoadError(String url, int code);
    }

    private final TrackLoadListener listener;

    public ShoutcastInfoTask(TrackLoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        String streamUrl = urls[0];
        try
        {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Stream servers send the page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    listener.onLoadError(streamUrl, -3);
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; page.size() < 16384 && (n = in.read(buffer)) > 0; )
                {
                    page.write(buffer, 0, n);
                }
                in.close();
                ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
                if (info == null)
                {
                    listener.onLoadError(streamUrl, -1);
                }
                return info;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            listener.onLoadError(streamUrl, -2);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        listener.onInfoLoaded(info);
    }
}
