/*
 * Sends HTTP requests described by a JSON command or by a bare URL, each on its own background
 * thread so the caller returns at once. handleNetworkRequest reads target, method, body, headers
 * and parameters from the JSON, turning key/value arrays into ordered maps through parseMap, and
 * both entry points then call handleRequest. handleRequest reduces the method to GET, POST, PUT or
 * DELETE, appends parameters to the query string, sets headers, writes any body for non-GET
 * methods and returns the response code. Outcomes are only logged; nothing is reported back to the
 * caller.
 */
package fi.telberix.tavi.io;

import com.braterel.travelsense.logging.LoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Utility class for processing various HTTP/HTTPS requests
 */

public class NetworkRequestHandler {

    /**
     * Used from the background runnables to log each outcome.
     */
    private Logger logger;
    // Mnemonics/JSON fields
    public final static String M_TARGET = "target";
    /**
     * Keys read from the command JSON in handleNetworkRequest; only "target" is required.
     */
    private final static String M_METHOD = "method";
    private final static String M_BODY = "body";
    private final static String M_PARAMETERS = "parameters";
    private final static String M_HEADERS = "headers";

    // Constants
    private final static String DEFAULT_METHOD = "GET";
    /**
     * The only values validateMethod can return.
     */
    private final static String METHOD_GET = "GET";
    private final static String METHOD_POST = "POST";
    private final static String METHOD_PUT = "PUT";
    private final static String METHOD_DELETE = "DELETE";

    public NetworkRequestHandler() {
        this.logger = LoggerManager.getLogger(NetworkRequestHandler.class);
    }

    /**
     * Handles a network request command on a background thread
     */
    public void handleNetworkRequest(final JSONObject networkJson) {

        // A fresh single-thread executor per call; shutdown right after execute lets the queued
        // task finish before the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @SuppressWarnings("unused")
            public void run() {
                int status = 0;
                try {
                    // A missing "target" throws JSONException, caught below, and no request is
                    // sent.
                    String target = networkJson.getString(M_TARGET);
                    String method = DEFAULT_METHOD;
                    if (networkJson.has(M_METHOD)) {
                        method = networkJson.getString(M_METHOD);
                    }
                    String body = networkJson.has(M_BODY) ? networkJson
                            .getString(M_BODY) : null;
                    // A blank body is treated as none, so "  " sends no content.
                    if (body != null && body.trim().length() == 0) {
                        body = null;
                    }

                    // A missing "headers" key gives null, which handleRequest reads as no headers
                    // to set.
                    Map<String, String> headers = networkJson.has(M_HEADERS) ? parseMap(networkJson
                            .getJSONArray(M_HEADERS)) : null;

                    Map<String, String> params = networkJson.has(M_PARAMETERS) ? parseMap(networkJson
                            .getJSONArray(M_PARAMETERS)) : null;

                    status = handleRequest(target, method, body, params, headers);
                    // Any code other than 200 is logged, including other 2xx codes such as 201.
                    if (status != HttpURLConnection.HTTP_OK) {
                        logger.info("Failed handling network request: {}", status);
                    }
                } catch (JSONException e) {
                    logger.error("Error in network request JSON extraction: {}", e.getLocalizedMessage());
                } catch (IOException e) {
                    logger.info("Failed handling network request: {}", e.getLocalizedMessage());
                } catch (Exception e) {
                    logger.info("Failed handling network request: {}", e.getLocalizedMessage());
                }
            }
        });
        executor.shutdown();
    }


    /**
     * Makes a GET request based on the default destination
     */
    public void handleDefaultNetworkRequest(final String destination) {

        // Same one-task executor pattern as handleNetworkRequest.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @SuppressWarnings("unused")
            public void run() {
                int status = 0;
                try {
                    // Plain GET with no body, parameters or headers.
                    status = NetworkRequestHandler.handleRequest(destination, DEFAULT_METHOD, null, null, null);
                    if (status != HttpURLConnection.HTTP_OK) {
                        logger.info("Failed handling default network request: {}", status);
                    }
                } catch (IOException e) {
                    logger.info("IOException handling default network request: {}", e.getLocalizedMessage());
                } catch (Exception e) {
                    logger.info("Failed handling network request: {}", e.getLocalizedMessage());
                }
            }
        });
        executor.shutdown();
    }

    private static Map<String, String> parseMap(JSONArray pars)
            throws JSONException {
        // LinkedHashMap keeps array order, so headers and query parameters are applied in the
        // order given.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < pars.length(); i++) {
            JSONObject par = pars.getJSONObject(i);
            // Entries lacking "key" or "value" are skipped; a repeated key keeps its last value.
            if (par.has("key") && par.has("value")) {
                String key = par.getString("key");
                String value = par.getString("value");
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Makes sure the HTTP method is acceptable method for REST. If not,
     * falls back to reading via GET.
     *
     * @param method HTTP method (requested)
     * @return A valid HTTP method or defaults to GET
     */
    private static String validateMethod(String method) {
        // Case-insensitive, so "post" becomes "POST"; null or anything else, such as "PATCH",
        // becomes GET.
        if (METHOD_POST.equalsIgnoreCase(method)) {
            return METHOD_POST;
        } else if (METHOD_PUT.equalsIgnoreCase(method)) {
            return METHOD_PUT;
        } else if (METHOD_DELETE.equalsIgnoreCase(method)) {
            return METHOD_DELETE;
        }
        return METHOD_GET;
    }

    /**
     * Requests given URL with specified method, with optional request content
     * in a non-GET call.
     *
     * @param connect Connection string
     * @param method  HTTP method to be used
     * @param body    Request content or null
     * @return HTTP response code
     */
    private static int handleRequest(String connect, String method, String body, Map<String, String> parameters, Map<String, String> headers)
            throws IOException {
        int response = 0;
        String content = "N/A";
        OutputStream out = null;
        HttpURLConnection connection = null;
        try {
            method = validateMethod(method);
            // Parameters go into the query string, URL-encoded.
            if (parameters != null) {
                StringBuilder query = new StringBuilder(connect);
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    query.append(query.indexOf("?") < 0 ? '?' : '&')
                            .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                connect = query.toString();
            }
            // A malformed URL throws MalformedURLException, an IOException, which the callers
            // catch and log.
            URL url = new URL(connect);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);

            // Headers first
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(),
                            entry.getValue());
                }
            }
            // The body is dropped for GET, which includes unknown methods that validateMethod
            // turned into GET.
            if (body != null && !METHOD_GET.equals(method)) {
                connection.setDoOutput(true);
                // The length is the UTF-8 byte count, not the character count: "ä" is 1 char but
                // 2 bytes.
                final byte[] bytes = body
                        .getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the body unbuffered and requires exactly this many
                // bytes to be written.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-length", String.valueOf(bytes.length));
                // Only a body starting with "{" is labelled JSON; an array body starting with "["
                // gets no content type.
                if (body.startsWith("{")) {
                    connection.setRequestProperty(
                            "Content-Type",
                            "application/json");
                }
                connection.connect();
                try {
                    out = connection.getOutputStream();
                    out.write(bytes);
                    out.flush();
                    out.close();
                } finally {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                }
            }

            // When no body was written, this call is what sends the request and waits for the
            // reply.
            response = connection.getResponseCode();

            // For a 4xx or 5xx status HttpURLConnection throws IOException here, so callers log
            // the exception rather than the status.
            InputStream in = connection.getInputStream();
            byte[] buffer = TaViNetwork.getBytes(in);
            content = new String(buffer, StandardCharsets.UTF_8);
            connection.disconnect();
        } finally {
            // Disconnecting in finally releases the connection when any step above throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }


}
