/*
 * Reads an OkHttp response body into its source's in-memory buffer, up to Integer.MAX_VALUE bytes,
 * so the body's size and text can be read while the app can still consume the same body.
 */
package com.instabug.library.apmokhttplogger;

import com.instabug.library.networkv2.BodyBufferHelper;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

class InstabugAPMOkHttpBuffer {

    private final Buffer buffer;

    public InstabugAPMOkHttpBuffer(Response response) throws IOException {
        BufferedSource source = response.body().source();
        source.request(Integer.MAX_VALUE);
        buffer = source.buffer();
    }

    public long getSize() {
        return buffer.size();
    }

    public String getBody() {
        if (!BodyBufferHelper.INSTANCE.isBodySizeAllowed(buffer.size())) {
            return "body omitted due to its large size > 1MB";
        }
        Charset UTF8 = Charset.forName("UTF-8");
        // The clone is read so that the original buffered bytes stay in place for the app.
        return buffer.clone().readString(UTF8);
    }
}
