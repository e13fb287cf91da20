package fi.telberix.tavi.io;

import com.braterel.travelsense.logging.LoggerManager;

import fi.telberix.tavi.TaViControl;
import fi.telberix.tavi.utility.TaViCallback;
import fi.telberix.tavi.utility.TaViHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaViNetwork {
    /**
     * Name of the query parameter that carries the user id on ViKoPa requests.
     */
    private static final String TAVI_GET_USER_ID = "ta-id";

    // viKoPaRequest sends a GET (no output) or POST request to the ViKoPa server
    public static void viKoPaRequest(final String cmd, final String taViId, final String output, final TaViCallback<String> asyncResponse) {
        // Each call makes its own single-thread executor; shutdown below lets the queued task
        // finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // run in background
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String errorStr = null;
                String inputStr = "";
                if (TaViControl.viKoPaAddress == null) {
                    errorStr = "viKoPaRequest: viKoPaAddr (URL) has not been initialized";
                 } else {
                    URL url = null;
                    // access the URL bed
                    try {
                        StringBuilder urlBuilder = new StringBuilder();
                        // The URL has the form <address>/<cmd>/v0.1, with "?ta-id=<id>" added only
                        // when an id is given.
                        urlBuilder.append(TaViControl.viKoPaAddress)
                                .append("/").append(cmd).append("/v").append(TaViControl.VIKOPA_API_VERSION);
                        if (taViId != null) {
                            urlBuilder.append("?").append(TAVI_GET_USER_ID).append("=").append(taViId);
                        }
                        url = new URL(urlBuilder.toString());
                    } catch (MalformedURLException e) {
                        errorStr = String.format("Malformed URL in viKoPaRequest: %s",e.getLocalizedMessage());
                    }
                    if (url != null) {
                        HttpURLConnection urlConnection = null;
                        int responseCode = 0;
                        try {
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setDoInput(true);
                            // A null body means GET; any non-null body, even an empty one, is sent
                            // as POST.
                            if (output == null) {// HTTP GET
                                urlConnection.connect();
                            } else { // HTTP POST
                                byte[] outputBytes = output.getBytes(StandardCharsets.UTF_8);
                                urlConnection.setDoOutput(true);
                                // Fixed-length streaming needs the UTF-8 byte count, not the
                                // character count, so the body is encoded once up front to measure
                                // it.
                                urlConnection.setFixedLengthStreamingMode(outputBytes.length);
                                urlConnection.setRequestMethod("POST");
                                // The current time in milliseconds goes into a header as the batch
                                // id, so two posts in the same millisecond get the same id.
                                urlConnection.setRequestProperty("x-batch-id", String.valueOf(System.currentTimeMillis()));
                                urlConnection.setRequestProperty("Content-length", String.valueOf(outputBytes.length));
                                urlConnection.setRequestProperty("Content-Type", "application/json");

                                urlConnection.connect();
                                OutputStreamWriter out = null;
                                try {
                                    out = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
                                    out.write(output);
                                } finally {
                                    if (out != null) {
                                        out.flush();
                                        out.close();
                                    }
                                }
                            }
                            responseCode = urlConnection.getResponseCode();
                            // Only 200 and 201 count as success; any other status sets an error
                            // message and leaves the returned text empty.
                            if (responseCode == 200 || responseCode == 201) { // ok
                                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String nextLine;
                                while ((nextLine = reader.readLine()) != null) {
                                    sb.append(nextLine);
                                }
                                reader.close();
                                inputStr = sb.toString();
                            } else if (responseCode == 403) { // Forbidden
                                errorStr = "HTTP Forbidden";
                            } else {// All other responses
                                errorStr = "Error from Server";
                            }
                        } catch (IOException e) {
                            // responseCode is still 0 here if the failure came before a status
                            // line was read.
                            errorStr = String.format("Error in notificationUpdate: %s responseCode: %s", e.getLocalizedMessage(), responseCode);
                            e.printStackTrace();
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }

                // Error handling
                RuntimeException error = null;

                // A failure is handed to the callback as a RuntimeException, not thrown, because
                // it happens on the background thread.
                if (errorStr != null) {
                    // log locally
                    LoggerManager.getLogger(TaViNetwork.class).error(errorStr);
                    error = new RuntimeException(errorStr);
                }

                // Callback
                if (asyncResponse != null) {
                    // The callback runs on the executor thread, so a callback that touches UI has
                    // to switch threads itself. On error it gets an empty string.
                    asyncResponse.run(inputStr, error);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Non-Callback based asynchronous POST to the server
     * @param urlString URL String where the JSON is to be posted
     * @param jsonArray JSONArray to transmit
     */
    public static void postJSON(String urlString, final JSONArray jsonArray) {
        postJSON(urlString, jsonArray.toString());
    }

    /**
     * Non-Callback based asynchronous POST to the server
     * @param urlString URL String where the JSON is to be posted
     * @param jsonObject JSONObject to transmit
     */
    public static void postJSON(String urlString, JSONObject jsonObject) {
        postJSON(urlString, jsonObject.toString());
    }

    /**
     * Non-Callback based asynchronous POST to the server
     * @param urlString URL String where the JSON is to be posted
     * @param jsonString JSON string to be posted
     */
    public static void postJSON(final String urlString, final String jsonString) {
        // Fire-and-forget: the result of postJSONSync is dropped and nothing tells the caller
        // about a failure.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // run in background
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // Post the JSONString
                postJSONSync(urlString, jsonString);
            }
        });
        executor.shutdown();
    }

    /**
     * POST to the server in synchronous manner
     * @param urlString URL String where the JSON is to be posted
     * @param jsonString JSON string to be uploaded
     * @return true if the server responded with HTTP 200
     */
    public static boolean postJSONSync(String urlString, String jsonString) {

        // Access the URL bed
        HttpURLConnection conn = null;
        try {
            LoggerManager.getLogger(TaViNetwork.class).debug("TaViNetwork - open connection: {}", urlString);
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Connect and read each time out after 10 s, so a blocked upload ends as a caught
            // exception that returns false.
            conn.setConnectTimeout(10 * 1000 /* milliseconds */);
            conn.setReadTimeout(10 * 1000 /* milliseconds */);
            conn.setDoOutput(true);

            // Send the JSON
            byte[] outputBytes = jsonString.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-length", String.valueOf(outputBytes.length));
            // Fixed-length mode must match the body byte count exactly; sending a different number
            // of bytes makes the write fail.
            conn.setFixedLengthStreamingMode(outputBytes.length);

            conn.connect();

            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                os.write(outputBytes);
                os.flush();
                os.close();
            } finally {
                if (os != null) {
                    // Flush and close
                    os.flush();
                    os.close();
                }
            }


            // Reading the status code first waits for the server to finish the request.
            final int responseCode = conn.getResponseCode();

            // For a 4xx/5xx status, getInputStream throws, so the catch below returns false before
            // the responseCode check is reached.
            InputStream is = conn.getInputStream();
            byte[] data = getBytes(is);
            String responseString = new String(data, StandardCharsets.UTF_8);

            // Close connection
            conn.disconnect();

            // Handle result
            if (responseCode != 200) {
                LoggerManager.getLogger(TaViNetwork.class).warn("Server error while posting TaVi log responseCode: {}", responseCode);
                return false;
            }
            else {
                return true;
            }

        }
        catch (Exception e) {
            // Every failure, including a malformed URL or a timeout, ends here and is reported as
            // false instead of being thrown.
            LoggerManager.getLogger(TaViNetwork.class).warn("Error while posting TaVi log: {}", e.getLocalizedMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Get bytes from InputStream
     * @param inputStream Stream from where to get input bytes
     * @return returns byte array in a success case, exception otherwise
     * @throws IOException
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        sendStream(inputStream, byteBuffer);
        return byteBuffer.toByteArray();
    }

    /**
     * Copies in 1 KB chunks until end of stream and always closes the input stream, even on error.
     * The output stream is left open.
     */
    private static void sendStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int bufferSize = 1024;
        try {
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }


    /**
     * Registers an issue at the ViKoPa server
     * @param eventOrigin origin of the issue (optional)
     * @param campaignId  campaign ID (optional)
     * @param taViUserId  TaVi user ID (optional)
     * @param issueNumber issue code
     * @param fatalBug    whether the issue is fatal
     * @param errorString issue description (optional)
     */
    public static void registerIssue(String eventOrigin,
                                     String campaignId,
                                     String taViUserId,
                                     int issueNumber,
                                     boolean fatalBug,
                                     String errorString) {
        // Optional fields that are null are left out of the JSON rather than sent as null; code
        // and fatal are always present.
        JSONObject jsonObject = new JSONObject();
        try {
            if (eventOrigin != null) {
                jsonObject.put("origin", eventOrigin);
            }
            if (campaignId != null) {
                jsonObject.put("campaignId", campaignId);
            }
            if (taViUserId != null) {
                jsonObject.put("taViId", taViUserId);
            }
            jsonObject.put("code", issueNumber);
            jsonObject.put("fatal", fatalBug);
            if (errorString != null) {
                jsonObject.put("description", errorString);
            }

            // Sent as a POST with no user-id query parameter and no callback, so failures only
            // show up in the local error log.
            TaViNetwork.viKoPaRequest("client/issue", null, jsonObject.toString(), null);
        } catch (org.json.JSONException e) {
            LoggerManager.getLogger(TaViHelper.class).error("Error in registerIssue: {}", e.getLocalizedMessage());
        }
    }
}
