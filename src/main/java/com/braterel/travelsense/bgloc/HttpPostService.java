/*
 * Sends a JSON body as an HTTP POST and returns the open connection for the caller to read.
 */
package com.braterel.travelsense.bgloc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpPostService {
    /**
     * Posts the body as JSON with the given extra headers and returns the connection, whose
     * response code and body the caller reads.
     */
    public static HttpURLConnection postJsonString(String url, String body, HashMap headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        // The length is the UTF-8 byte count rather than the char count, so it matches what is
        // written even for non-ASCII text.
        conn.setFixedLengthStreamingMode(body.getBytes(StandardCharsets.UTF_8).length);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        if (headers != null) {
            // The map is raw, so keys and values become strings through String.valueOf; a null map
            // adds no headers.
            for (Object header : headers.entrySet()) {
                Map.Entry<?, ?> pair = (Map.Entry<?, ?>) header;
                conn.setRequestProperty(String.valueOf(pair.getKey()), String.valueOf(pair.getValue()));
            }
        }
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }
}
