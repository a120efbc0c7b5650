/*
 * Retrofit request converter that turns JsonSerializable values into a UTF-8 JSON request body;
 * any other value gives null.
 */
package com.jalvibex.library.json.converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;

class RequestBodyConverter<T> implements Converter<T, RequestBody> {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @Override
    public RequestBody convert(T value) throws IOException {
        RequestBody requestBody = null;

        if (value instanceof JsonSerializable) {
            JsonSerializable object = (JsonSerializable) value;
            String jsonString = JsonUtils.toJsonString(object.toJsonObject());
            Buffer buffer = new Buffer();
            Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
            writer.write(jsonString);
            // Closing the writer flushes its encoded characters into the buffer; reading the
            // buffer before that could miss the end of the string.
            writer.close();

            requestBody = RequestBody.create(JSON_MEDIA_TYPE, buffer.readByteString());
        }

        return requestBody;
    }
}
