// Stand-in backend routes (see StubServer) for signing up and Google (social) log-in.
//   otp           (OTP) phone, type -> makes a 4-digit code and keeps it for the number (Store.otps);
//                 phone, type, otp -> result 1 when it is the code kept for the number (used up), else result 0
//   signup        (REGISTER) name, password, phone, email, referral_code -> a new user, data {access_token};
//                 a phone or e-mail already taken -> result 0
//   socialsingup  (SOCIAL_REGISTER) social_id, platfrom, name, phone, email -> the same, for a Google account
//   socialsignin  (SOCIAL_LOGIN) social_id, platfrom -> data {access_token}; an unknown account -> result 0
package backend;

import com.google.gson.JsonObject;

import java.util.Random;
import java.util.UUID;

class SignUpRoutes {

    private static final Random RANDOM = new Random();

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "otp", call -> {
            String phone = call.get("phone");
            if (phone.isEmpty()) {
                return StubServer.fail("Please enter your phone number");
            }
            if (call.get("otp").isEmpty()) {
                store.otps.put(phone, String.format("%04d", RANDOM.nextInt(10000)));
                return StubServer.ok("A code has been sent to " + phone);
            }
            if (!call.get("otp").equals(store.otps.get(phone))) {
                return StubServer.fail("Wrong OTP");
            }
            store.otps.remove(phone);
            return StubServer.ok("Phone number verified");
        });

        server.on(path + "signup", call -> {
            if (call.get("password").isEmpty()) {
                return StubServer.fail("Required field missing");
            }
            return signUp(store, call, "1", call.get("password"), "");
        });

        server.on(path + "socialsingup", call -> {
            if (call.get("social_id").isEmpty() || social(store, call.get("social_id")) != null) {
                return StubServer.fail("This Google account is already registered");
            }
            return signUp(store, call, "2", "", call.get("social_id"));
        });

        server.on(path + "socialsignin", call -> {
            JsonObject user = call.get("social_id").isEmpty() ? null : social(store, call.get("social_id"));
            if (user == null) {
                return StubServer.fail("No account with this Google account, please sign up");
            }
            return token(store, user);
        });
    }

    private static JsonObject signUp(Store store, StubServer.Call call, String type, String password, String socialId) {
        String name = call.get("name"), phone = call.get("phone"), email = call.get("email");
        if (name.isEmpty() || phone.isEmpty() || email.isEmpty()) {
            return StubServer.fail("Required field missing");
        }
        if (AccountRoutes.find(store, phone, "") != null) {
            return StubServer.fail("This phone number is already registered");
        }
        if (AccountRoutes.find(store, "", email) != null) {
            return StubServer.fail("This e-mail is already registered");
        }
        int id = 0;
        for (JsonObject user : store.list("users")) {
            id = Math.max(id, user.get("id").getAsInt());
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", id + 1);
        user.addProperty("name", name);
        user.addProperty("email", email);
        user.addProperty("phone", phone);
        user.addProperty("password", password);
        user.add("image", null);
        user.addProperty("signup_type", type);
        user.addProperty("player_id", "");
        user.addProperty("social_id", socialId);
        store.data.getAsJsonArray("users").add(user);
        return token(store, user);
    }

    private static JsonObject social(Store store, String socialId) {
        for (JsonObject user : store.list("users")) {
            if (user.has("social_id") && user.get("social_id").getAsString().equals(socialId)) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject token(Store store, JsonObject user) {
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, user.get("id").getAsInt());
        JsonObject data = new JsonObject();
        data.addProperty("access_token", token);
        return StubServer.ok("Welcome " + user.get("name").getAsString(), data);
    }
}
