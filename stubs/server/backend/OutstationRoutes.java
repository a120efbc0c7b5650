// Stand-in backend routes (see StubServer) for outstation rides (service 4), out of the pickup's area to another city.
//   outstation-details (OUTSTAION_RIDE_DETAILS, token) area, city (the drop's)
//                   -> data {single [...], round [...]}: one package per vehicle of the area's outstation price
//                   cards, each {service_type_id, vehicle_type_id, country_area_id, vechile_name, base_fare,
//                   vechile_description, vechile_image}, singles with package_id (the route's id); base_fare is the
//                   card's fare from the area's centre to the city's (data.json's outstation_routes), there and back
//                   for a round trip, as the checkout computes it; no route from the area to the city -> result 0
// The checkout (BookingRoutes) prices outstation rides by these cards, over the drop's distance, twice with a return.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class OutstationRoutes {

    static void register(StubServer server) {
        Store store = server.store;

        server.on("/public/api/user/outstation-details", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject route = null;
            for (JsonObject item : store.list("outstation_routes")) {
                if (item.get("area").getAsString().equals(call.get("area")) && item.get("city").getAsString().equalsIgnoreCase(call.get("city"))) {
                    route = item;
                }
            }
            if (route == null) {
                return StubServer.fail("We have no outstation rides to " + (call.get("city").isEmpty() ? "this place" : call.get("city")) + " yet");
            }
            JsonObject area = store.byId("areas", route.get("area").getAsInt());
            double km = Store.km(area.get("latitude").getAsDouble(), area.get("longitude").getAsDouble(),
                    route.get("latitude").getAsDouble(), route.get("longitude").getAsDouble());
            JsonArray single = new JsonArray(), round = new JsonArray();
            for (JsonObject card : HomeRoutes.cards(store, area.get("id").getAsInt(), 4, 0)) {
                JsonObject fare = BookingRoutes.fare(store, card);
                for (int trips = 1; trips <= 2; trips++) {
                    JsonObject vehicle = store.byId("vehicles", card.get("vehicle_type").getAsInt());
                    JsonObject item = new JsonObject();
                    item.addProperty("service_type_id", "4");
                    item.addProperty("vehicle_type_id", vehicle.get("id").getAsString());
                    item.addProperty("country_area_id", area.get("id").getAsString());
                    item.add("vechile_name", vehicle.get("vehicleTypeName"));
                    item.addProperty("base_fare", area.get("currency").getAsString() + BookingRoutes.money(BookingRoutes.cents(
                            fare.get("base_fare").getAsDouble() + fare.get("per_km").getAsDouble() * km * trips)));
                    item.add("vechile_description", store.data.getAsJsonObject("vehicle_descriptions").get(vehicle.get("id").getAsString()));
                    item.add("vechile_image", vehicle.get("vehicleTypeImage"));
                    if (trips == 1) {
                        item.addProperty("package_id", route.get("id").getAsString());
                    }
                    (trips == 1 ? single : round).add(item);
                }
            }
            JsonObject data = new JsonObject();
            data.add("single", single);
            data.add("round", round);
            return StubServer.ok("Outstation rides to " + route.get("city").getAsString(), data);
        });
    }
}
