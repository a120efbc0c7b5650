package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The SDK's server, at the address the SDK's settings give: a session for the app's token, then
 * an issue for each report, whose answer names where the report's bundle is uploaded.
 */
public interface JalvibexService {

    @POST("sdk/session")
    Call<CreateSessionResponse> createSession(@Body CreateSessionRequest request);

    @POST("sdk/issue")
    Call<CreateIssueResponse> createIssue(@Body CreateIssueRequest request);
}
