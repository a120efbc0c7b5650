// Stand-in backend routes (see StubServer) for the drawer's pages. All need the token.
//   refer                   (REFER_AND_EARN) -> data {referral_code, refer_text}; the user's code is made once
//                           (the first name's letters and the user id, e.g. ASHA1) and kept on the user
//   promotion/notification  (PROMOTIONAL_NOTIFICATION) -> data [{id, title, message, date}] of data.json's promotions
//   cms/pages               (CMS_PAGES) slug -> data {slug, title, description} of data.json's pages; unknown -> result 0
//   customer_support        (CUSTOMER_SUPPORT) query -> kept in support_queries with the user and date; empty -> result 0
package backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DrawerRoutes {

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "refer", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            if (!call.user.has("refer_code")) {
                String first = call.user.get("name").getAsString().split(" ")[0].replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
                call.user.addProperty("refer_code", first.substring(0, Math.min(4, first.length())) + call.user.get("id").getAsInt());
            }
            JsonObject data = new JsonObject();
            data.add("referral_code", call.user.get("refer_code"));
            data.add("refer_text", store.data.getAsJsonObject("refer_and_earn").get("text"));
            return StubServer.ok("Refer and earn", data);
        });

        server.on(path + "promotion/notification", call -> call.user == null ? StubServer.fail(StubServer.NOT_LOGGED_IN)
                : StubServer.ok("Promotions", store.data.get("promotions")));

        server.on(path + "cms/pages", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            for (JsonObject page : store.list("pages")) {
                if (page.get("slug").getAsString().equals(call.get("slug"))) {
                    return StubServer.ok(page.get("title").getAsString(), page);
                }
            }
            return StubServer.fail("No such page");
        });

        server.on(path + "customer_support", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            if (call.get("query").isEmpty()) {
                return StubServer.fail("Please write your query");
            }
            JsonObject query = new JsonObject();
            query.addProperty("id", WalletRoutes.nextId(store.list("support_queries")));
            query.add("user_id", call.user.get("id"));
            query.addProperty("query", call.get("query"));
            query.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            store.data.getAsJsonArray("support_queries").add(query);
            return StubServer.ok("Thank you, support will reply by e-mail");
        });
    }
}
