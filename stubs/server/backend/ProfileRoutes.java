// Stand-in backend routes (see StubServer) for the profile, the password and the price cards.
//   edit-profile     (EDIT_PROFILE, token) name, email, phone, optional file profile_image -> stores name and e-mail
//                    (the phone stays), the picture under uploads/ (Store.uploads); data {id, userName, email,
//                    userPhone, userProfileImage}
//   change-password  (CHANGE_PASSWORD, token) old_password, new_password -> result 0 when the old one is wrong
//   areas            (AREA, token) -> data [{id, areaName}]
//   pricecard        (RATE_CARD, token) area -> data per service with price cards there [{serviceName,
//                    vehicle_type [{vehicleTypeImage, vehicleTypeName, vehicleTypeDescription,
//                    price_card_values [{pricing_parameter, description, parameter_price}]}]}]
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class ProfileRoutes {

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "edit-profile", call -> {
            JsonObject user = call.user;
            if (user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            if (call.get("name").isEmpty() || call.get("email").isEmpty()) {
                return StubServer.fail("Required field missing");
            }
            user.addProperty("name", call.get("name"));
            user.addProperty("email", call.get("email"));
            byte[] image = call.files.get("profile_image");
            if (image != null) {
                String file = "uploads/user_" + user.get("id").getAsInt() + "_" + (store.uploads.size() + 1) + ".jpg";
                store.uploads.put(file, image);
                user.addProperty("image", file);
            }
            JsonObject data = new JsonObject();
            data.add("id", user.get("id"));
            data.add("userName", user.get("name"));
            data.add("email", user.get("email"));
            data.add("userPhone", user.get("phone"));
            data.add("userProfileImage", user.get("image"));
            return StubServer.ok("Profile updated", data);
        });

        server.on(path + "change-password", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            if (!call.user.get("password").getAsString().equals(call.get("old_password"))) {
                return StubServer.fail("Your old password is wrong");
            }
            if (call.get("new_password").isEmpty()) {
                return StubServer.fail("Required field missing");
            }
            call.user.addProperty("password", call.get("new_password"));
            return StubServer.ok("Your password has been changed");
        });

        server.on(path + "areas", call -> {
            JsonArray areas = new JsonArray();
            for (JsonObject area : store.list("areas")) {
                JsonObject item = new JsonObject();
                item.add("id", area.get("id"));
                item.add("areaName", area.get("areaName"));
                areas.add(item);
            }
            return StubServer.ok("Areas", areas);
        });

        server.on(path + "pricecard", call -> {
            JsonArray services = new JsonArray();
            for (JsonObject service : store.list("services")) {
                // One entry per vehicle type, with the values of each of its price cards (one per package).
                Map<Integer, JsonObject> vehicles = new LinkedHashMap<>();
                for (JsonObject card : store.list("price_cards")) {
                    if (!call.get("area").equals(card.get("area").getAsString())
                            || card.get("service_type").getAsInt() != service.get("id").getAsInt()) {
                        continue;
                    }
                    int vehicleId = card.get("vehicle_type").getAsInt();
                    JsonObject vehicle = vehicles.get(vehicleId);
                    if (vehicle == null) {
                        JsonObject seed = store.byId("vehicles", vehicleId);
                        vehicle = new JsonObject();
                        vehicle.add("vehicleTypeImage", seed.get("vehicleTypeImage"));
                        vehicle.add("vehicleTypeName", seed.get("vehicleTypeName"));
                        vehicle.add("vehicleTypeDescription", store.data.getAsJsonObject("vehicle_descriptions").get("" + vehicleId));
                        vehicle.add("price_card_values", new JsonArray());
                        vehicles.put(vehicleId, vehicle);
                    }
                    // The rows come from the fare the checkout computes with (BookingRoutes).
                    JsonObject fare = BookingRoutes.fare(store, card);
                    String currency = store.byId("areas", card.get("area").getAsInt()).get("currency").getAsString();
                    JsonArray values = vehicle.getAsJsonArray("price_card_values");
                    if (fare.get("per_km").getAsDouble() == 0) {
                        values.add(value("Package", store.byId("packages", card.get("package").getAsInt()).get("name").getAsString(),
                                currency, fare.get("base_fare")));
                    } else {
                        values.add(value("Base fare", service.get("id").getAsInt() == 5 ? "Per seat" : "Per ride", currency, fare.get("base_fare")));
                        values.add(value("Distance", "Per km", currency, fare.get("per_km")));
                    }
                }
                if (!vehicles.isEmpty()) {
                    JsonObject item = new JsonObject();
                    item.add("serviceName", service.get("serviceName"));
                    JsonArray vehicleTypes = new JsonArray();
                    vehicles.values().forEach(vehicleTypes::add);
                    item.add("vehicle_type", vehicleTypes);
                    services.add(item);
                }
            }
            if (services.size() == 0) {
                return StubServer.fail("No price card for this area");
            }
            return StubServer.ok("Price cards", services);
        });
    }

    private static JsonObject value(String parameter, String description, String currency, JsonElement price) {
        JsonObject value = new JsonObject();
        value.addProperty("pricing_parameter", parameter);
        value.addProperty("description", description);
        value.addProperty("parameter_price", currency + BookingRoutes.money(price.getAsDouble()));
        return value;
    }
}
