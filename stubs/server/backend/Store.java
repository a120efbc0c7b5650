// Stand-in backend's state (see StubServer): the seed from data.json (areas, services, vehicles,
// packages, price cards, drivers, users, settings), kept in memory as Gson trees, plus what the
// requests create (access tokens, bookings, OTP codes, uploads).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

    /** Booking states of a ride not yet over: searching, accepted, arrived, started. */
    public static final List<String> ACTIVE_STATES = Arrays.asList(BookingRoutes.SEARCHING, DriverRoutes.ACCEPTED, DriverRoutes.ARRIVED, DriverRoutes.RIDING);

    /** The seed: one JSON object whose lists are edited in place as requests change them. */
    public final JsonObject data;
    /** Access token -> user id. */
    public final Map<String, Integer> tokens = new HashMap<>();
    /** Bookings, each a JSON object with at least id, user_id and booking_status. */
    public final List<JsonObject> bookings = new ArrayList<>();
    /** Checkouts, the estimates a booking is confirmed from (see BookingRoutes). */
    public final List<JsonObject> checkouts = new ArrayList<>();
    /** Phone number -> the code last sent to it (OTP), which the host reads as the phone would. */
    public final Map<String, String> otps = new HashMap<>();
    /** Uploaded files (profile pictures) by the path the user's "image" names. */
    public final Map<String, byte[]> uploads = new HashMap<>();

    public Store(JsonObject data) {
        this.data = data;
    }

    public static Store load() throws Exception {
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            return new Store(new JsonParser().parse(in).getAsJsonObject());
        }
    }

    /** The seed list under the given key (areas, vehicles, users...), as JSON objects. */
    public List<JsonObject> list(String key) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray(key)) {
            items.add(item.getAsJsonObject());
        }
        return items;
    }

    /** The item of a seed list with the given id, or null. */
    public JsonObject byId(String key, int id) {
        for (JsonObject item : list(key)) {
            if (item.get("id").getAsInt() == id) {
                return item;
            }
        }
        return null;
    }

    public JsonObject userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : byId("users", id);
    }

    /** The first area whose circle (centre latitude/longitude, radius_km) holds the point, or null. */
    public JsonObject areaAt(double latitude, double longitude) {
        for (JsonObject area : list("areas")) {
            if (km(latitude, longitude, area.get("latitude").getAsDouble(), area.get("longitude").getAsDouble())
                    <= area.get("radius_km").getAsDouble()) {
                return area;
            }
        }
        return null;
    }

    /** Great-circle distance in km. */
    public static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
