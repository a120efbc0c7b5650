package com.jalvibex.library.data;

import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.json.JsonCreator;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

/**
 * A report kept for sending: the session it was made in, its title, description and severity,
 * what it tells of, the crash behind it and the user's e-mail.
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
}
