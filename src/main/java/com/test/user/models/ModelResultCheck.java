/*
 * Gson target for a response's result and message string fields.
 */
package com.test.user.models;

import com.google.gson.annotations.SerializedName;

public class ModelResultCheck {

    @SerializedName("result")
    public String result;
    @SerializedName("message")
    public String message;
}
