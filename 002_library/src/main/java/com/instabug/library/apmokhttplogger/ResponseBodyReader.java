/*
 * Buffers an OkHttp response body so its size and text can be read without consuming it, leaving
 * the body intact for the app. The constructor pulls up to Integer.MAX_VALUE bytes into the
 * source's own buffer. readBodyString reads a clone of that buffer and returns a placeholder when
 * the helper rejects the size.
 */
package com.instabug.library.apmokhttplogger;

import com.instabug.library.networkv2.BodyBufferHelper;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

class ResponseBodyReader {
    private final Buffer buffer;

    public ResponseBodyReader(ResponseBody responseBody) throws IOException {
        BufferedSource source = responseBody.source();
        // Requests up to Integer.MAX_VALUE bytes, or until the body ends, so the whole body sits
        // in the source's buffer.
        source.request(Integer.MAX_VALUE);// cache the body in the buffer
        this.buffer = source.getBuffer();
    }

    public long getSize() {
        return buffer.size();
    }

    public String readBodyString(){
        if(!BodyBufferHelper.isBodySizeAllowed(buffer.size())) {
            return "Body omitted due to its large size > 1MB";
        }
        Charset charset = Charset.forName("UTF-8");
        // Reading a clone leaves the shared buffer unconsumed, so the app still receives the full
        // body.
        return buffer.clone().readString(charset);
    }
}
