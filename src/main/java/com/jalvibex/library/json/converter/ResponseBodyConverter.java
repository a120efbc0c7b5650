/*
 * Retrofit response converter that picks a parser by comparing the declared response Type with
 * five known response classes. The body text is read once with string() and parsed into the
 * matching class. Any other Type, including parameterized ones, yields null without reading the
 * body.
 */
package com.jalvibex.library.json.converter;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import com.jalvibex.library.json.JsonUtils;

class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    /**
     * Set once by the constructor and compared by identity with each known class.
     */
    private Type responseType;

    public ResponseBodyConverter(Type responseType) {
        this.responseType = responseType;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        return parseResponse(value);
    }

    /**
     * The three parseObject branches return null on bad JSON instead of throwing. The two
     * fromJsonString branches behave as those factory methods do, and IOException from reading the
     * body reaches the caller.
     */
    public T parseResponse(ResponseBody responseBody) throws IOException {
        T responseBodyObject = null;

        if (responseType == CreateSessionResponse.class) {
            responseBodyObject = (T) CreateSessionResponse.fromJsonString(responseBody.string());
        } else if (responseType == CreateIssueResponse.class) {
            responseBodyObject = (T) CreateIssueResponse.fromJsonString(responseBody.string());
        } else if (responseType == EmptyResponse.class) {
            responseBodyObject = (T) JsonUtils.parseObject(responseBody.string(), EmptyResponse.FROM_JSON_CREATOR);
        } else if (responseType == AddMessageResponse.class) {
            responseBodyObject = (T) JsonUtils.parseObject(responseBody.string(), AddMessageResponse.FROM_JSON_CREATOR);
        } else if (responseType == GetMessagesResponse.class) {
            responseBodyObject = (T) JsonUtils.parseObject(responseBody.string(), GetMessagesResponse.FROM_JSON_CREATOR);
        }

        return responseBodyObject;
    }
}
