/*
 * Gives Retrofit a JSON converter for each body it asks about. Answers get a converter built for
 * the type the call declares. Request bodies get one converter that does not depend on the type.
 */
package com.jalvibex.library.json.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Hands Retrofit the SDK's JSON converters: request bodies from JsonSerializable values, answers
 * parsed into the server's response types.
 */
public class JsonConverterFactory extends Converter.Factory {

    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Never returns null, so Retrofit uses this factory for every response type. The declared
        // type goes to the converter so it can parse against it.
        return new ResponseBodyConverter<>(type);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Type and annotations are ignored, so every request body parameter gets this converter
        // whatever its class.
        return new RequestBodyConverter<>();
    }
}
