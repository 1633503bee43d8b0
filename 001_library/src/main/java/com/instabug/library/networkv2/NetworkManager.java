/*
 * Runs one backend call per doRequest on an IO thread and reports the result to the callbacks.
 * Each call builds the URL from the request or from the settings' base URL, sets the timeouts and
 * the token header, writes a single multipart file part when one applies, then reads the status
 * code and body. A status of 400 or more, or any exception, ends in onFailed, and a lower status
 * ends in onSucceeded with the body text.
 */
package com.instabug.library.networkv2;

import androidx.annotation.Nullable;

import com.instabug.library.networkv2.request.AppTokenProvider;
import com.instabug.library.networkv2.request.FileToUpload;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.tokenmapping.TokenMappingServiceLocator;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests over HTTP to the base URL held in {@link SettingsManager}, on an IO thread,
 * authorised by the request's token provider or else by the available app token.
 */
public class NetworkManager implements INetworkManager {

    public static final String APP_TOKEN_HEADER = "IBG-APP-TOKEN";
    private static final String BOUNDARY = "IBGMultipartBoundary";
    /**
     * Used for both the connect timeout and the read timeout, so one call can wait about 15
     * seconds for each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    @Override
    public void doRequest(String feature, int type, Request request, Request.Callbacks<RequestResponse, Throwable> callbacks) {
        // Returns at once, and both callbacks run on the IO thread, not on the caller's thread.
        PoolProvider.postIOTask(() -> {
            RequestResponse response;
            try {
                response = execute(type, request);
            } catch (Exception e) {
                // The feature string is used only as part of this log tag.
                InstabugSDKLogger.e("IBG-" + feature, "Request " + request.getMethod() + " " + request.getEndpoint() + " failed: " + e.getMessage());
                callbacks.onFailed(e);
                return;
            }
            // Called outside the try, so an exception thrown by onSucceeded does not reach
            // onFailed.
            callbacks.onSucceeded(response);
        });
    }

    private RequestResponse execute(int type, Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(buildUrl(request)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod());
            String token = appToken(request.getTokenProvider());
            if (token != null) connection.setRequestProperty(APP_TOKEN_HEADER, token);
            FileToUpload file = request.getFileToUpload();
            // The file is sent when either the type argument or the request's own type is
            // multipart; any other request is sent with no body, whatever its method.
            if ((type == Request.TYPE_MULTIPART || request.getType() == Request.TYPE_MULTIPART) && file != null) {
                writeMultipart(connection, file);
            }
            // This sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // The error stream can be null, in which case the body is null.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = stream == null ? null : readText(stream);
            // For example, a 404 with a body of "not found" fails with "HTTP 404: not found", and
            // a 500 with no body fails with "HTTP 500".
            if (code >= 400) throw new IOException("HTTP " + code + (body == null ? "" : ": " + body));
            return new RequestResponse(code, body);
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect();
        }
    }

    private static String buildUrl(Request request) throws IOException {
        String path = request.getUrl() != null ? request.getUrl() : request.getEndpoint();
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) return path;
        String baseUrl = SettingsManager.getInstance().getBaseUrl();
        if (baseUrl == null) throw new IOException("No backend base URL in the settings");
        // A null path yields the base URL alone.
        return baseUrl + (path == null ? "" : path);
    }

    /**
     * A token provider on the request always wins: if it returns null, no token header is sent and
     * the shared app token is not tried.
     */
    @Nullable
    private static String appToken(@Nullable AppTokenProvider provider) {
        return provider != null ? provider.getAppToken()
                : TokenMappingServiceLocator.getTokenMappingConfigs().getAvailableAppToken();
    }

    /**
     * Writes one form-data part: the part headers, then the file in 8 KB chunks, then the closing
     * boundary; try-with-resources closes both the file and the connection's output stream.
     */
    private static void writeMultipart(HttpURLConnection connection, FileToUpload file) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getName()
                + "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + file.getFileType() + "\r\n\r\n";
        try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file.getFilePath())) {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the whole body into memory before decoding it as UTF-8, and closes the stream
     * afterwards.
     */
    private static String readText(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
