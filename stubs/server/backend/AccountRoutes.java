// Stand-in backend routes (see StubServer) for the app's configuration and the user's account.
//   configuration   (APP_CONFIGURATIONS) no fields -> data {languages [{name, locale}], ride_late {ride_later_hours},
//                   customer_support {mail}}
//   login           (LOGIN) phone, password -> data {access_token}; unknown phone or wrong password -> result 0
//   forgotpassword  (FORGOT_PASSWORD) phone (or email) -> message naming the masked mail the reset link goes to
//   details         (USER_DETAILS, token) player_id, unique_no, package_name -> data {id, userName, email, userPhone,
//                   userProfileImage, userSignupType}; stores player_id and unique_no
//   logout          (LOGOUT, token) -> the token stops working
// The token goes in the header "Authorization: Bearer <access_token>".
package backend;

import com.google.gson.JsonObject;

import java.util.UUID;

class AccountRoutes {

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "configuration", call -> StubServer.ok("Configuration", store.data.get("configuration")));

        server.on(path + "login", call -> {
            JsonObject user = find(store, call.get("phone"), "");
            if (user == null) {
                return StubServer.fail("No account with this phone number");
            }
            if (!user.get("password").getAsString().equals(call.get("password"))) {
                return StubServer.fail("Wrong password");
            }
            String token = UUID.randomUUID().toString();
            store.tokens.put(token, user.get("id").getAsInt());
            JsonObject data = new JsonObject();
            data.addProperty("access_token", token);
            return StubServer.ok("Logged in", data);
        });

        server.on(path + "forgotpassword", call -> {
            JsonObject user = find(store, call.get("phone"), call.get("email"));
            if (user == null) {
                return StubServer.fail("No account with this phone number or e-mail");
            }
            String mail = user.get("email").getAsString();
            return StubServer.ok("A link to reset your password has been sent to "
                    + mail.charAt(0) + "***" + mail.substring(mail.indexOf('@')));
        });

        server.on(path + "details", call -> {
            JsonObject user = call.user;
            if (user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            user.addProperty("player_id", call.get("player_id"));
            user.addProperty("unique_no", call.get("unique_no"));
            JsonObject data = new JsonObject();
            data.add("id", user.get("id"));
            data.add("userName", user.get("name"));
            data.add("email", user.get("email"));
            data.add("userPhone", user.get("phone"));
            data.add("userProfileImage", user.get("image"));
            data.add("userSignupType", user.get("signup_type"));
            return StubServer.ok("User details", data);
        });

        server.on(path + "logout", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            store.tokens.remove(call.token);
            call.user.addProperty("player_id", "");
            return StubServer.ok("Logged out");
        });
    }

    /** The user with this phone number (or, when the phone is empty, this e-mail), or null. */
    static JsonObject find(Store store, String phone, String email) {
        for (JsonObject user : store.list("users")) {
            if (phone.isEmpty() ? !email.isEmpty() && user.get("email").getAsString().equalsIgnoreCase(email)
                    : user.get("phone").getAsString().equals(phone)) {
                return user;
            }
        }
        return null;
    }
}
