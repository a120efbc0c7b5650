package com.jalvibex.library.json.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3copy.RequestBody;
import okhttp3copy.ResponseBody;

import retrofit2copy.Converter;
import retrofit2copy.Retrofit;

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
        return new ResponseBodyConverter<>(type);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return new RequestBodyConverter<>();
    }
}
