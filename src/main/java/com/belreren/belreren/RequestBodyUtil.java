/*
 * Wraps an InputStream as an OkHttp RequestBody of the given media type, which copies the whole
 * stream into the sink when OkHttp writes the body.
 */
package com.belreren.belreren;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request bodies that stream their content from an InputStream, closing it once written.
 */
class RequestBodyUtil {

    static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Closing the Okio source also closes the wrapped stream, so the caller never
                // closes it. Since contentLength is not overridden, the length stays at the
                // default -1, meaning unknown.
                try (Source source = Okio.source(inputStream)) {
                    sink.writeAll(source);
                }
            }
        };
    }
}
