/*
 * Wraps the engagement and event-tracking HTTP calls in ApiResponse objects, each pairing a
 * connection with its stream and releasing both on close. Download calls (render script, settings,
 * engagement fetch) open a plain connection, check the status up front, and return a response for
 * reading the body. Upload calls (sync, track) open an authorized connection and return a response
 * whose output stream the caller writes. On close, that response sends the request, reads and
 * stores the reply, and throws for status 300 or higher. dispatchResponse then hands the stored
 * reply of an event upload to the listener.
 */
package app.analytics;

import android.text.TextUtils;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class EngagementApi {

    public final ConnectionFactory connector;
    public final String baseUrl;
    /**
     * Null until setListener is called; while it is null, dispatchResponse does nothing.
     */
    public ResponseListener listener;

    public interface ResponseListener {
    }

    public static class HttpException extends IOException {
        public final int statusCode;

        public HttpException(int statusCode, String message, String response) {
            // For example, status 500 with message "Internal Server Error" and body {} gives "HTTP
            // 500: Internal Server Error. Response: {}".
            super("HTTP " + statusCode + ": " + message + ". Response: " + response);
            this.statusCode = statusCode;
        }
    }

    public EngagementApi(String baseUrl, ConnectionFactory connectionFactory) {
        this.baseUrl = baseUrl;
        this.connector = connectionFactory;
    }

    /**
     * Reads the body that close stored, so it gives a non-null body only after an upload response
     * has been closed. For UPLOAD_EVENTS the body is parsed into a map and passed to the session
     * manager as the server id. An IOException from parsing is dropped.
     */
    public void dispatchResponse(ApiResponse response) {
        if (this.listener != null) {
            ApiResponse.Endpoint endpoint = response.endpoint;
            String body = response.responseBody;
            // The listener is the SDK's own callback; only upload responses are passed on to it.
            GainsightPX.ApiListener callback = (GainsightPX.ApiListener) this.listener;
            if (endpoint == ApiResponse.Endpoint.UPLOAD_EVENTS) {
                try {
                    Map<String, Object> map = callback.configDelegate.parse(body);
                    callback.sdk.sessionManager.setServerId(new ValueMap(map));
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public static ApiResponse createUploadResponse(ApiResponse.Endpoint endpoint, HttpURLConnection connection) throws IOException {
        // The body is gzip-compressed only when the caller set Content-Encoding to gzip on the
        // connection before this call.
        final OutputStream outputStream = TextUtils.equals("gzip",
                connection.getRequestProperty("Content-Encoding"))
                ? new GZIPOutputStream(connection.getOutputStream())
                : connection.getOutputStream();

        // The input stream stays null; the reply is read only inside close.
        return new ApiResponse(endpoint, connection, null, outputStream) {
            @Override
            public void close() throws IOException {
                String response = null;
                int status;
                try {
                    // getResponseCode completes the request, so the caller must finish writing
                    // outputStream before calling close.
                    status = connection.getResponseCode();
                    try {
                        InputStream responseStream;
                        try {
                            // For error statuses (400 and above), getInputStream throws, and the
                            // error stream carries the body instead.
                            responseStream = connection.getInputStream();
                        } catch (IOException e) {
                            responseStream = connection.getErrorStream();
                        }
                        response = SdkUtils.readAll(responseStream);
                    } catch (IOException e) {
                        response = "Could not read response body for rejected message: " + e.toString();
                    } catch (Throwable ignored) {
                    }
                    // Stored before the status check, so the caller's response object still holds
                    // the reply when HttpException is thrown.
                    responseBody = response;
                    if (status >= 300)
                        throw new HttpException(status, connection.getResponseMessage(), response);
                } finally {
                    // Runs even when HttpException is thrown, so the connection is disconnected
                    // and the stream closed on the error path too.
                    connection.disconnect();
                    outputStream.close();
                }
            }
        };
    }

    /**
     * The stream is obtained immediately. Callers read inputStream, then call close to disconnect.
     */
    public static ApiResponse createResponse(ApiResponse.Endpoint endpoint, final HttpURLConnection connection) throws IOException {
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            inputStream = connection.getErrorStream();
        }
        return new ApiResponse(endpoint, connection, inputStream, null) {
            @Override
            public void close() throws IOException {
                connection.disconnect();
                inputStream.close();
            }
        };
    }

    public static abstract class ApiResponse implements Closeable {
        public final ApiResponse.Endpoint endpoint;
        public final HttpURLConnection connection;
        public final InputStream inputStream;
        public final OutputStream outputStream;
        public String responseBody;

        public ApiResponse(Endpoint endpoint, HttpURLConnection connection, InputStream inputStream, OutputStream outputStream) {
            // Only the connection is required: download responses pass a null output stream, and
            // upload responses pass a null input stream.
            if (connection == null) throw new IllegalArgumentException("connection == null");
            this.endpoint = endpoint;
            this.connection = connection;
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.responseBody = null;
        }

        @Override
        public abstract void close() throws IOException;

        public enum Endpoint {
            ENGAGEMENT_RENDER_JS, SETTINGS, FETCH_ENGAGEMENTS, SYNC_ENGAGEMENTS, UPLOAD_EVENTS
        }
    }


    public ApiResponse fetchRenderJs(String url) throws IOException {
        HttpURLConnection connection = connector.openConnection(url);
        // Any status other than 200 disconnects and throws before a response object exists, so
        // callers only receive successful downloads.
        int responseCode = connection.getResponseCode();
        if (responseCode != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
        }
        return createResponse(ApiResponse.Endpoint.ENGAGEMENT_RENDER_JS, connection);
    }

    public ApiResponse fetchSettings() throws IOException {
        // The formatted template starts with /rte, so it is appended to the factory's base URL.
        // Its apiKey parameter is filled with this object's baseUrl field.
        HttpURLConnection connection = connector.openConnection(String.format(ConnectionFactory.CONFIG_PATH, baseUrl));
        int responseCode = connection.getResponseCode();
        if (responseCode != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
        }
        return createResponse(ApiResponse.Endpoint.SETTINGS, connection);
    }

    public ApiResponse syncEngagements() throws IOException {
        // This object's baseUrl field is passed as the Basic-auth key.
        HttpURLConnection connection = connector.openAuthorizedConnection("/rte/v1/mobile/engagements/sync", baseUrl);
        return createUploadResponse(ApiResponse.Endpoint.SYNC_ENGAGEMENTS, connection);
    }

    public ApiResponse fetchEngagements(String queryString) throws IOException {
        HttpURLConnection connection = connector.openConnection("/rte/v1/mobile/engagements/fetch" + queryString);
        int responseCode = connection.getResponseCode();
        // 204 is accepted as well as 200, so the returned stream may carry no body.
        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
        }
        return createResponse(ApiResponse.Endpoint.FETCH_ENGAGEMENTS, connection);
    }

    public ApiResponse uploadEvents() throws IOException {
        HttpURLConnection connection = connector.openAuthorizedConnection("/rte/v1/mobile/track", baseUrl);
        return createUploadResponse(ApiResponse.Endpoint.UPLOAD_EVENTS, connection);
    }

}
