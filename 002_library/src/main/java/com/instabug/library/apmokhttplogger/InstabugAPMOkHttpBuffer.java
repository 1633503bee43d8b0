package com.instabug.library.apmokhttplogger;

import androidx.annotation.NonNull;

import com.instabug.library.networkv2.BodyBufferHelper;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

// helper class to read the response body from the buffer and return it as a string.
// caution: The body is read from a clone of the buffer so that the network buffer is not consumed.
class InstabugAPMOkHttpBuffer {

    private final Buffer buffer;

    /**
     * request only loads data into memory without consuming it, so the caller can still read the
     * full body afterwards.
     */
    public InstabugAPMOkHttpBuffer(@NonNull ResponseBody body) throws IOException {
        // get the response body source (like stream)
        BufferedSource source = body.source();
        // Request up to Integer.MAX_VALUE bytes from the source
       // getBuffer() returns the buffer of the source that
       //  is used to read the data from the source to the memory.
        source.request(Integer.MAX_VALUE);
        // The buffer is shared with the response body itself, not copied; reading from it directly
        // would consume bytes the app still needs, so reads go through a clone.
        buffer = source.getBuffer();
    }

    /**
     * Returns the size of the buffer.
     */
    public long getSize(){
        // Counts only bytes buffered so far, capped by the request limit.
        return buffer.size();
    }

    /**
     * Returns the body of the buffer.
     */
    public String getBody() {

        // check if the body size is allowed or not
        if (BodyBufferHelper.INSTANCE.isBodySizeAllowed(buffer.size()))
            // convert the buffer to string
            return buffer.clone().readString(Charset.forName("UTF-8"));
        else
            return "Body omitted due to its large size > 1MB";
    }
}
