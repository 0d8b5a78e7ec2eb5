/*
 * Opens HttpURLConnection objects for the analytics endpoints. Relative paths are resolved against
 * a normalized base URL, and each connection gets the configured timeouts and a JSON content type.
 * openAuthorizedConnection builds on openConnection: it adds a Basic Authorization header and
 * switches the connection to chunked output, so callers can stream a request body. setBaseUrl adds
 * a missing scheme and removes a trailing slash from the URL given to the constructor.
 */
package app.analytics;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionFactory {
    public final String defaultUrl;
    /**
     * Zero until assigned, which HttpURLConnection treats as no timeout; the same holds for
     * readTimeout.
     */
    public int connectTimeout;
    public int readTimeout;
    public String baseUrl;
    /**
     * The %s is filled by String.format. The platform API level and OS release are appended once,
     * when the class loads.
     */
    public static final String CONFIG_PATH = "/rte/v2/mobile/config?apiKey=%s&p=ANDROID&pv=" + Build.VERSION.SDK_INT + "&sdk=1.1.0&r=" + Build.VERSION.RELEASE;

    public ConnectionFactory(String baseUrl) {
        this.defaultUrl = baseUrl;
        this.baseUrl = baseUrl;
    }

    public HttpURLConnection openAuthorizedConnection(String path, String writeKey)
            throws IOException {
        HttpURLConnection connection = openConnection(path);
        // The key is sent as the user name with an empty password; for example, a key k becomes
        // Base64 of "k:".
        String authorizationString = "Basic " + Base64.encodeToString((writeKey + ":")
                .getBytes(), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", authorizationString);
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);
        return connection;
    }

    public HttpURLConnection openConnection(String path) throws IOException {
        // A path starting with http (https included) is opened as it is. Any other path is
        // appended to baseUrl, so it needs a leading slash.
        if (!path.startsWith("http")) {
            path = baseUrl + path;
        }
        URL url = new URL(path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoInput(true);
        Log.d(ConnectionFactory.class.getSimpleName(), "openConnection: " + path);
        return connection;
    }

    public ConnectionFactory setBaseUrl(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = defaultUrl;
        }
        if (!baseUrl.startsWith("http")) {
            baseUrl = "https://" + baseUrl;
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        this.baseUrl = baseUrl;
        return this;
    }
}
