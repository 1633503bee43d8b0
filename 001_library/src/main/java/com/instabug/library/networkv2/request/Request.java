/*
 * Describes one backend call and is built only through the nested Builder, whose fields the
 * private constructor copies. NetworkManager uses url over endpoint, checks the type together with
 * the file for a multipart body, and reads the token provider for the token header. The results of
 * the call reach the caller through Callbacks.
 */
package com.instabug.library.networkv2.request;

import androidx.annotation.Nullable;

/**
 * A request to the backend: an endpoint under the base URL (or a URL of its own), a method, and
 * for {@link #TYPE_MULTIPART} a file to upload.
 */
public class Request {

    public static final int TYPE_NORMAL = 1;
    /**
     * Only this value changes how NetworkManager sends the request; any other type is sent without
     * a body.
     */
    public static final int TYPE_MULTIPART = 2;

    /**
     * Joined to the base URL unless it is already absolute; ignored whenever url is set.
     */
    @Nullable
    private final String endpoint;
    @Nullable
    private final String url;
    private final String method;
    private final int type;
    @Nullable
    private final AppTokenProvider tokenProvider;
    @Nullable
    private final FileToUpload fileToUpload;

    /**
     * Copies the builder's current values, so later builder calls do not change a Request that was
     * already built.
     */
    private Request(Builder builder) {
        endpoint = builder.endpoint;
        url = builder.url;
        method = builder.method;
        type = builder.type;
        tokenProvider = builder.tokenProvider;
        fileToUpload = builder.fileToUpload;
    }

    @Nullable
    public String getEndpoint() {
        return endpoint;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public int getType() {
        return type;
    }

    @Nullable
    public AppTokenProvider getTokenProvider() {
        return tokenProvider;
    }

    @Nullable
    public FileToUpload getFileToUpload() {
        return fileToUpload;
    }

    /**
     * Both methods may get null: onSucceeded when there is no response body to hand back, onFailed
     * with no error object.
     */
    public interface Callbacks<T, K> {
        void onSucceeded(@Nullable T response);

        void onFailed(@Nullable K error);
    }

    /**
     * Defaults to a GET of type TYPE_NORMAL with no endpoint, URL, token provider or file.
     */
    public static class Builder {
        @Nullable
        private String endpoint;
        @Nullable
        private String url;
        private String method = "GET";
        private int type = TYPE_NORMAL;
        @Nullable
        private AppTokenProvider tokenProvider;
        @Nullable
        private FileToUpload fileToUpload;

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder tokenProvider(AppTokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
            return this;
        }

        public Builder fileToUpload(FileToUpload fileToUpload) {
            this.fileToUpload = fileToUpload;
            return this;
        }

        /**
         * Each call makes a new Request from the builder's current values, so one builder can make
         * several requests.
         */
        public Request build() {
            return new Request(this);
        }
    }
}
