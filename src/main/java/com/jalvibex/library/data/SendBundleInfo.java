package com.jalvibex.library.data;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.json.JsonCreator;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * A report kept for sending: the session it was made in, its title, description and severity,
 * what it tells of, the crash behind it and the user's e-mail. When it is sent, the fragments of
 * its run's recording ({@link #VideoInfo}) and its screenshot's size come with it.
 */
public class SendBundleInfo implements JsonSerializable {
    private static final String TAG = SendBundleInfo.class.getSimpleName();

    public static final JsonCreator<SendBundleInfo> FROM_JSON_CREATOR = new JsonCreator<SendBundleInfo>() {
        @Override
        public SendBundleInfo create(JSONObject json) throws Exception {
            SendBundleInfo info = new SendBundleInfo(json.optString("SessionId", null), json.optString("Title", null),
                    json.optString("Description", null), Report.Severity.valueOf(json.getString("Severity")));
            info.type = json.has("Type") ? Report.Type.valueOf(json.getString("Type")) : null;
            info.crashInfo = json.has("CrashInfo") ? CrashInfo.FROM_JSON_CREATOR.create(json.getJSONObject("CrashInfo")) : null;
            info.Email = json.optString("Email", null);
            return info;
        }
    };

    public final String SessionId;
    public final String Title;
    public final String Description;
    public final Report.Severity Severity;
    public Report.Type type;
    public CrashInfo crashInfo;
    public String Email;
    public JSONObject screenshotAttrs;
    /**
     * The fragments recorded in the report's run, set when its bundle is formed.
     */
    public CompositeVideoInfo VideoInfo;
    public NoVideoReason noVideoReason;
    /**
     * Attributes of the app's user and its environment, which this host gives none of.
     */
    public Map<String, ?> UserAttributes;
    public String environment;

    public SendBundleInfo(String sessionId, String title, String description, Report.Severity severity) {
        SessionId = sessionId;
        Title = title;
        Description = description;
        Severity = severity;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("SessionId", SessionId);
            obj.put("Title", Title);
            obj.put("Description", Description);
            obj.put("Severity", Severity.name());
            obj.put("Type", type == null ? null : type.name());
            obj.put("CrashInfo", crashInfo == null ? null : crashInfo.toJsonObject());
            obj.put("Email", Email);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }

    /**
     * Why the report's recording may lack video: the SDK's reason in this run, as the device and
     * the settings stay the same from run to run.
     */
    public void updateNoVideoReason() {
        noVideoReason = JalvibexCore.getInstance().getNoVideoReason();
    }

    /**
     * The issue the server is asked to open for this report.
     */
    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest req = new CreateIssueRequest();
        req.session_id = SessionId;
        req.title = Title;
        req.description = Description;
        req.type = type == null ? null : type.name();
        req.severity = Severity.name();
        req.email = Email;
        req.signatures = crashInfo == null ? null : new ArrayList<>(crashInfo.signatures);
        return req;
    }
}
