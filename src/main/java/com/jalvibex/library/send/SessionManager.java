package com.jalvibex.library.send;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.util.Logger;

import java.io.IOException;

import retrofit2.Response;

/**
 * The SDK's session on its server, opened for the app's token when the first report is sent and
 * kept while the SDK runs, until the server no longer knows it.
 */
public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();

    private volatile CreateSessionResponse session;

    /**
     * The open session, or a new one. The server's answer is given as it is when it does not know
     * the app's token (isInvalid); null when no session could be opened.
     */
    public synchronized CreateSessionResponse initSession() {
        if (session != null) {
            return session;
        }

        JalvibexCore core = JalvibexCore.getInstance();
        CreateSessionRequest request = new CreateSessionRequest();
        request.app_token = core.getAppToken();
        request.uuid = core.getUuid();
        request.platform = core.getPlatform();

        try {
            Response<CreateSessionResponse> response = SendManager.getInstance().getRetrofit()
                    .create(JalvibexService.class).createSession(request).execute();
            CreateSessionResponse body = response.body();
            if (!response.isSuccessful() || body == null || !body.ok || body.result == null) {
                Logger.warn(TAG, "The server opened no session: " + (body == null ? response.code() : body.error));
                return null;
            }
            if (!body.result.isInvalid) {
                session = body;
            }
            return body;
        } catch (IOException e) {
            Logger.error(TAG, "Failed to reach " + Jalvibex.TAG + "'s server for a session", e);
            return null;
        }
    }

    /**
     * Sets the session; null forgets it, so the next send opens a new one.
     */
    public void setSession(CreateSessionResponse session) {
        this.session = session;
    }
}
