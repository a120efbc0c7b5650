// Stand-in (see StubServer) for the bug-reporting SDK's backend and the storage its report bundles are uploaded to.
// The SDK reaches it through its server setting (-Djalvibex.server=http://127.0.0.1:PORT). JSON in and out; a
// refusal is {ok: false, error {code, message}}.
//   sdk/session  {app_token, uuid, platform} -> {ok, result {access_token, isInvalid}}: a new session of a known
//                app (data.json's sdk_apps); isInvalid for an unknown app token
//   sdk/issue    {app_token, access_token, title, description, type, severity, email, signatures, created_on,
//                bundle_md5, bundle_size, ...} -> {ok, result {endpoint}}: the issue is kept (sdk_issues) and its
//                bundle goes to the endpoint; error 14002 when no session of the app has the access token, 12004
//                when all of the report's signatures are on the app's blacklist
//   sdk/upload   ?issue=ID, multipart Content-MD5 and file -> {ok}: the file is kept (Store.uploads, under the
//                issue's "bundle") when its Base64 MD5 is the one given and the one the issue was opened with;
//                otherwise the upload fails (HTTP 500)
// Sessions and issues live in the seed data's object, as sdk_sessions and sdk_issues.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

class SdkRoutes {

    static final int SESSION_NOT_FOUND = 14002;
    static final int BLACKLISTED = 12004;

    static void register(StubServer server) {
        Store store = server.store;

        server.on("/sdk/session", call -> {
            JsonObject request = new JsonParser().parse(call.body).getAsJsonObject();
            JsonObject result = new JsonObject();
            if (app(store, request) == null) {
                result.addProperty("isInvalid", true);
            } else {
                JsonObject session = new JsonObject();
                session.addProperty("access_token", UUID.randomUUID().toString());
                session.add("app_token", request.get("app_token"));
                session.add("uuid", request.get("uuid"));
                list(store, "sdk_sessions").add(session);
                result.add("access_token", session.get("access_token"));
                result.addProperty("isInvalid", false);
            }
            return reply(result);
        });

        server.on("/sdk/issue", call -> {
            JsonObject issue = new JsonParser().parse(call.body).getAsJsonObject();
            JsonObject app = app(store, issue);
            if (app == null || !hasSession(store, issue)) {
                return error(SESSION_NOT_FOUND, "Session not found");
            }
            JsonArray signatures = issue.has("signatures") ? issue.getAsJsonArray("signatures") : new JsonArray();
            boolean blacklisted = signatures.size() > 0;
            for (JsonElement signature : signatures) {
                blacklisted &= app.getAsJsonArray("blacklist").contains(signature);
            }
            if (blacklisted) {
                return error(BLACKLISTED, "The crash is ignored");
            }
            JsonArray issues = list(store, "sdk_issues");
            issue.addProperty("id", issues.size() + 1);
            issue.remove("access_token");
            issues.add(issue);
            JsonObject result = new JsonObject();
            result.addProperty("endpoint", server.url() + "/sdk/upload?issue=" + issue.get("id").getAsInt());
            return reply(result);
        });

        server.on("/sdk/upload", call -> {
            JsonObject issue = null;
            for (JsonElement item : list(store, "sdk_issues")) {
                if (item.getAsJsonObject().get("id").getAsString().equals(call.get("issue"))) {
                    issue = item.getAsJsonObject();
                }
            }
            byte[] bundle = call.files.get("file");
            if (issue == null || bundle == null) {
                throw new IllegalArgumentException("No such issue, or no file");
            }
            String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bundle));
            if (!md5.equals(call.get("Content-MD5")) || !md5.equals(issue.get("bundle_md5").getAsString())) {
                throw new IllegalArgumentException("The bundle's MD5 is " + md5);
            }
            String key = "sdk/bundles/" + issue.get("id").getAsString();
            store.uploads.put(key, bundle);
            issue.addProperty("bundle", key);
            return reply(null);
        });
    }

    /** The app (of data.json's sdk_apps) whose token the request gives, or null. */
    static JsonObject app(Store store, JsonObject request) {
        for (JsonObject app : store.list("sdk_apps")) {
            if (request.has("app_token") && app.get("app_token").equals(request.get("app_token"))) {
                return app;
            }
        }
        return null;
    }

    private static boolean hasSession(Store store, JsonObject request) {
        for (JsonElement session : list(store, "sdk_sessions")) {
            JsonObject item = session.getAsJsonObject();
            if (item.get("app_token").equals(request.get("app_token")) && item.get("access_token").equals(request.get("access_token"))) {
                return true;
            }
        }
        return false;
    }

    /** The list of that name in the state, made when missing. */
    static JsonArray list(Store store, String name) {
        if (!store.data.has(name)) {
            store.data.add(name, new JsonArray());
        }
        return store.data.getAsJsonArray(name);
    }

    private static JsonObject reply(JsonObject result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        if (result != null) {
            reply.add("result", result);
        }
        return reply;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", false);
        reply.add("error", error);
        return reply;
    }
}
