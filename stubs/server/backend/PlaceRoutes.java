// Stand-in routes (see StubServer) for the place search, which the app asks of Google's place web APIs, and the
// user's favourite locations. The Google replies have Google's shape as far as the app reads it.
//   /maps/api/place/autocomplete/json  (GOOGLE_PLACE_PICKER) input, location "lat,lng" (optional) -> status "OK",
//                   predictions [{description ("name, address"), place_id}]: the data file's places where each typed
//                   word starts a word of the description, nearest to location first, at most 5; none -> status
//                   "ZERO_RESULTS"; no input -> status "INVALID_REQUEST"
//   /maps/api/place/details/json  (GOOGLE_PLACE_ID_RESPONSE) placeid -> status "OK", result {place_id, name,
//                   formatted_address, geometry {location {lat, lng}}}; unknown id -> status "NOT_FOUND"
//   favourite/location  (ADD_FAVOURITE_LOCATION, token) latitude, longitude, location, category (1 home, 2 work,
//                   3 other), other_name -> kept in the user's "favourite_locations"
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PlaceRoutes {

    private static final String WORDS = "[^\\p{L}\\p{N}]+";

    static void register(StubServer server) {
        Store store = server.store;

        server.on("/maps/api/place/autocomplete/json", call -> {
            String input = call.get("input").toLowerCase();
            if (input.isEmpty()) {
                return status("INVALID_REQUEST");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject place : store.list("places")) {
                List<String> words = Arrays.asList(description(place).toLowerCase().split(WORDS));
                if (Arrays.stream(input.split(WORDS)).allMatch(typed -> words.stream().anyMatch(word -> word.startsWith(typed)))) {
                    found.add(place);
                }
            }
            if (found.isEmpty()) {
                return status("ZERO_RESULTS");
            }
            String[] near = call.get("location").split(",");
            if (near.length == 2) {
                double latitude = Double.parseDouble(near[0]), longitude = Double.parseDouble(near[1]);
                found.sort((a, b) -> Double.compare(HomeRoutes.distance(a, latitude, longitude), HomeRoutes.distance(b, latitude, longitude)));
            }
            JsonArray predictions = new JsonArray();
            for (JsonObject place : found.subList(0, Math.min(5, found.size()))) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", description(place));
                prediction.add("place_id", place.get("place_id"));
                predictions.add(prediction);
            }
            JsonObject reply = status("OK");
            reply.add("predictions", predictions);
            return reply;
        });

        server.on("/maps/api/place/details/json", call -> {
            for (JsonObject place : store.list("places")) {
                if (place.get("place_id").getAsString().equals(call.get("placeid"))) {
                    JsonObject location = new JsonObject();
                    location.add("lat", place.get("latitude"));
                    location.add("lng", place.get("longitude"));
                    JsonObject geometry = new JsonObject();
                    geometry.add("location", location);
                    JsonObject result = new JsonObject();
                    result.add("place_id", place.get("place_id"));
                    result.add("name", place.get("name"));
                    result.add("formatted_address", place.get("address"));
                    result.add("geometry", geometry);
                    JsonObject reply = status("OK");
                    reply.add("result", result);
                    return reply;
                }
            }
            return status("NOT_FOUND");
        });

        server.on("/public/api/user/favourite/location", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            if (!Arrays.asList("1", "2", "3").contains(call.get("category"))) {
                return StubServer.fail("Choose home, work or other");
            }
            if (!call.user.has("favourite_locations")) {
                call.user.add("favourite_locations", new JsonArray());
            }
            JsonArray favourites = call.user.getAsJsonArray("favourite_locations");
            JsonObject favourite = new JsonObject();
            favourite.addProperty("id", favourites.size() + 1);
            favourite.addProperty("latitude", call.number("latitude"));
            favourite.addProperty("longitude", call.number("longitude"));
            for (String key : new String[]{"location", "category", "other_name"}) {
                favourite.addProperty(key, call.get(key));
            }
            favourites.add(favourite);
            return StubServer.ok("Address saved", favourite);
        });
    }

    private static String description(JsonObject place) {
        return place.get("name").getAsString() + ", " + place.get("address").getAsString();
    }

    private static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }
}
