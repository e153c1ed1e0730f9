/*
 * Opens a connection to the given URL with an "Authorization: Bearer <token>" header and checks
 * the status first: any code outside 200–299 throws an IOException naming the code, the message
 * and the URL. Otherwise it copies the whole body into memory and returns it as UTF-8 text. The
 * finally block disconnects whether the read succeeds or throws.
 */
package com.velvalin.eapgooglemaps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the body of a URL from the airport's API, sending the access token as a bearer token.
 */
public class DataFetcher {

    public String getUrlString(String urlSpec, String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlSpec).openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            int code = connection.getResponseCode();
            // A 401 or 404, for example, throws here, before any body is read, so callers never
            // get an error page as text.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": with " + urlSpec);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            // The loop ends when read returns -1 at the end of the stream. Each pass appends only
            // the bytesRead bytes that were filled, not the whole 1024-byte buffer.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
