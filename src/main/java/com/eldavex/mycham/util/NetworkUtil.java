package com.eldavex.mycham.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

    /**
     * HTTP GET of url, sending userAgent as the User-Agent header unless it is empty. Returns the
     * body as UTF-8 text; a failed connection or an error status throws.
     */
    public static String getContentGet(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (!Util.emptyStr(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // getInputStream throws for a status of 400 or more, so an error page never comes back
            // as text.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The whole body is held in memory and decoded as UTF-8 whatever charset the server
            // names.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
