/*
 * Wraps an OkHttp request body so that upload progress gets reported. Content type and length come
 * straight from the wrapped body. writeTo sends the wrapped body's bytes through a counting sink,
 * which calls the listener after each write with the running total, the full length and a done
 * flag.
 */
package com.xiaomi.smartservice.im.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports each chunk written to the network to the listener.
 */
public class UploadProgressRequestBody extends RequestBody {
    private final RequestBody mRequestBody;
    private final ProgressListener mProgressListener;

    public UploadProgressRequestBody(RequestBody requestBody, ProgressListener progressListener) {
        this.mRequestBody = requestBody;
        this.mProgressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return mRequestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mRequestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once per write, so every progress call gets the same total. An
        // unknown length of -1 can never equal the running count, so the done flag stays false.
        long contentLength = contentLength();
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                // Example: a 1000-byte body written as 600 bytes and then 400 bytes reports (600,
                // 1000, false) and then (1000, 1000, true).
                mProgressListener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        });
        mRequestBody.writeTo(bufferedSink);
        // Flushing the wrapping buffer pushes the last bytes into the counting sink, so the final
        // progress call fires before writeTo returns.
        bufferedSink.flush();
    }
}
