// Stand-in backend routes (see StubServer) for the home screen.
//   cars            (VIEW_CARS_AND_SERVICES, token) latitude, longitude -> data {id (area), service_types [{id,
//                   serviceName, vehicles [{id, vehicleTypeName, vehicleTypeImage}], package [{id, name, vehicles}]}]}
//                   from the area's price cards; a point outside every area -> result 0
//   driver          (DRIVERS, token) area, service_type, vehicle_type, distance (km), latitude, longitude
//                   -> data [{id, latitude, longitude}] nearest first; none -> result 0
//   booking/active  (ACTIVE_RIDE, token) -> bookable, data [bookings in an active state]; none -> result 0
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class HomeRoutes {

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "cars", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject area = store.areaAt(call.number("latitude"), call.number("longitude"));
            if (area == null) {
                return StubServer.fail("We do not serve this place yet");
            }
            int areaId = area.get("id").getAsInt();
            JsonArray services = new JsonArray();
            for (JsonObject service : store.list("services")) {
                int serviceId = service.get("id").getAsInt();
                Set<Integer> vehicles = new LinkedHashSet<>();
                Set<Integer> packages = new LinkedHashSet<>();
                for (JsonObject card : cards(store, areaId, serviceId, -1)) {
                    vehicles.add(card.get("vehicle_type").getAsInt());
                    if (card.get("package").getAsInt() != 0) {
                        packages.add(card.get("package").getAsInt());
                    }
                }
                if (vehicles.isEmpty()) {
                    continue;
                }
                JsonArray packageList = new JsonArray();
                for (int packageId : packages) {
                    JsonObject item = store.byId("packages", packageId).deepCopy();
                    item.add("vehicles", vehicles(store, cards(store, areaId, serviceId, packageId)));
                    packageList.add(item);
                }
                JsonObject item = service.deepCopy();
                item.add("vehicles", vehicles(store, cards(store, areaId, serviceId, -1)));
                item.add("package", packageList);
                services.add(item);
            }
            JsonObject data = new JsonObject();
            data.addProperty("id", areaId);
            data.add("service_types", services);
            return StubServer.ok("Services of " + area.get("areaName").getAsString(), data);
        });

        server.on(path + "driver", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            double latitude = call.number("latitude"), longitude = call.number("longitude");
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject driver : store.list("drivers")) {
                if (driver.get("area").getAsString().equals(call.get("area"))
                        && driver.get("vehicle_type").getAsString().equals(call.get("vehicle_type"))
                        && driver.getAsJsonArray("service_types").contains(new JsonPrimitive(Integer.valueOf(call.get("service_type"))))
                        && distance(driver, latitude, longitude) <= call.number("distance")) {
                    near.add(driver);
                }
            }
            if (near.isEmpty()) {
                return StubServer.fail("No driver near you");
            }
            near.sort((a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
            JsonArray data = new JsonArray();
            for (JsonObject driver : near) {
                JsonObject item = new JsonObject();
                for (String key : new String[]{"id", "latitude", "longitude"}) {
                    item.add(key, driver.get(key));
                }
                data.add(item);
            }
            return StubServer.ok(near.size() + " drivers near you", data);
        });

        server.on(path + "booking/active", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonArray data = new JsonArray();
            for (JsonObject booking : store.bookings) {
                if (booking.get("user_id").equals(call.user.get("id"))
                        && Store.ACTIVE_STATES.contains(booking.get("booking_status").getAsString())) {
                    data.add(booking);
                }
            }
            if (data.size() == 0) {
                return StubServer.fail("No active ride");
            }
            JsonObject reply = StubServer.ok("You have a ride in progress", data);
            reply.addProperty("bookable", data.size() < store.data.getAsJsonObject("settings").get("max_active_rides").getAsInt());
            return reply;
        });
    }

    /** The price cards of an area's service; packageId -1 takes every package, 0 the cards without one. */
    static List<JsonObject> cards(Store store, int areaId, int serviceId, int packageId) {
        List<JsonObject> cards = new ArrayList<>();
        for (JsonObject card : store.list("price_cards")) {
            if (card.get("area").getAsInt() == areaId && card.get("service_type").getAsInt() == serviceId
                    && (packageId < 0 || card.get("package").getAsInt() == packageId)) {
                cards.add(card);
            }
        }
        return cards;
    }

    /** The distinct vehicle types of the cards, in card order. */
    static JsonArray vehicles(Store store, List<JsonObject> cards) {
        Set<JsonElement> vehicles = new LinkedHashSet<>();
        for (JsonObject card : cards) {
            vehicles.add(store.byId("vehicles", card.get("vehicle_type").getAsInt()));
        }
        JsonArray list = new JsonArray();
        vehicles.forEach(list::add);
        return list;
    }

    static double distance(JsonObject driver, double latitude, double longitude) {
        return Store.km(latitude, longitude, driver.get("latitude").getAsDouble(), driver.get("longitude").getAsDouble());
    }
}
