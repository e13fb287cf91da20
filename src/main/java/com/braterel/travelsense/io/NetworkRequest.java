/*
 * Sends one HTTP request on a background thread and reports the result through a callback. With no
 * body it just connects, which uses the default GET method; with a body it POSTs JSON with a fixed
 * UTF-8 length and a batch header set to the current time in milliseconds. Only 200 and 201
 * responses have their body read. Other status codes, bad URLs and I/O errors become a message
 * that is logged and wrapped in a RuntimeException, which is passed to the callback along with an
 * empty response string. The method returns at once, and the callback runs on the worker thread.
 */
package com.braterel.travelsense.io;

import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.TSCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkRequest {
    public static void tSRequest(final String urlString,
                                 final String dataOut,
                                 final TSCallback<String> callBack) {
        // Each call gets its own single-thread executor, and the shutdown at the end lets this one
        // task finish before the thread is released.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Starts empty rather than null so the callback always gets a non-null string,
                // even when the request fails.
                String responseString = "";
                String error = null;
                RuntimeException exception = null;
                HttpURLConnection urlConnection = null;
                // Stays 0 when the request fails before a response code is received
                int responseCode = 0;

                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    if (dataOut == null) {
                        urlConnection.connect();
                    } else {
                        OutputStreamWriter out = null;
                        urlConnection.setDoOutput(true);
                        // Fixed length is the UTF-8 byte count, the encoding the writer below uses.
                        int length = dataOut.getBytes(StandardCharsets.UTF_8).length;
                        urlConnection.setFixedLengthStreamingMode(length);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("x-batch-id", String.valueOf(System.currentTimeMillis()));
                        urlConnection.setRequestProperty("Content-length", String.valueOf(length));
                        urlConnection.setRequestProperty("Content-Type", "application/json");

                        // The connection is opened before the output stream is requested, and the
                        // writer is closed before getResponseCode reads the reply.
                        urlConnection.connect();
                        try {
                            out = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
                            out.write(dataOut);
                        } finally {
                            if (out != null) {
                                out.flush();
                                out.close();
                            }
                        }
                    }

                    responseCode = urlConnection.getResponseCode();
                    // Only 200 and 201 count as success; other 2xx codes such as 204 fall through
                    // to the "Error from Server" branch.
                    if (responseCode == 200 || responseCode == 201) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                        String inputLine;
                        StringBuilder response = new StringBuilder();

                        // readLine drops line terminators, so a body of several lines comes back
                        // joined into a single line.
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        responseString = response.toString();

                    } else if (responseCode == 403) {
                        error = "HTTP Forbidden";
                    } else {
                        error = "Error from Server";
                    }

                } catch (MalformedURLException e) {
                    error = String.format("Malformed URL in tSRequest: %s", e.getLocalizedMessage());

                } catch (IOException e) {
                    // responseCode is still 0 here when the failure happened before any response
                    // arrived.
                    error = String.format("Error in tSRequest: %s responseCode: %s", e.getLocalizedMessage(), responseCode);

                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                // The exception is created but never thrown; it only carries the message to the
                // callback.
                if (error != null) {
                    LoggerManager.getLogger(NetworkRequest.class).error(error);
                    exception = new RuntimeException(error);
                }
                // A null callback is allowed; the request is still sent and any error is still
                // logged.
                if (callBack != null) {
                    callBack.run(responseString, exception);
                }
            }
        });
        executor.shutdown();
    }
}
