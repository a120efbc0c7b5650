// Stand-in backend routes (see StubServer) for a ride a driver has taken, as the rider follows it.
//   booking/details (RIDE_INFO, token) booking_id -> data: the ride as tracking shows it: status, what the rider may
//                   do now (STATES), the still marker, the driver's car, the route, driver, vehicle, the area's SOS
//                   contacts; a ride no driver has taken -> result 0
//   booking/tracking (TRACK_RIDE, token) booking_id -> data: the location card, markers and route again, with the
//                   distance and time the car still has to go
//   cancelReasons   (CANCEL_REASION, token) booking_id -> cancel_charges (0 until the driver arrives, then the price
//                   card's base fare), data [{id, reason}]
//   booking/cancel  (CANCEL_RIDE, token) booking_id, cancel_reason_id -> data {booking_id, booking_status}: a ride
//                   still cancelable becomes 1006 with cancel_reason_id and cancel_charges
//   booking/change_address (CHANGE_ADDRESS, token) booking_id, location, latitude, longitude -> while riding, the
//                   ride's last drop becomes this place and distance_km (pickup through the drops) follows it
//   sos/request     (SOS_REQUEST, token) booking_id, sos_id -> kept in the ride's sos_requests with the car's position
//   chat            (VIEW_CHAT, token) booking_id -> data [{sender, message}]: the ride's messages
//   chat/send_message (SEND_CHAT_MESSAGE, token) booking_id, message -> data: the messages, this one added; only
//                   while the ride is on
// The car heads for the pickup until the ride starts (still marker PICK), then through each drop in turn (DROP).
// The route is the straight line from the car through what is left, encoded as Google encodes polylines; its time
// is at BookingRoutes.SPEED_KMH.
package backend;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class TrackingRoutes {

    static final String USER_CANCELLED = "1006";

    /** Per status: the status text, then whether the rider may cancel, call SOS, share, change the destination. */
    static final Object[][] STATES = {
            {DriverRoutes.ACCEPTED, "Your driver is on the way", true, true, true, false},
            {DriverRoutes.ARRIVED, "Your driver has arrived", true, true, true, false},
            {DriverRoutes.RIDING, "Riding Now", false, true, true, true},
            {DriverRoutes.ENDED, "Your ride has ended", false, false, false, false},
            {USER_CANCELLED, "You cancelled this ride", false, false, false, false},
            {DriverRoutes.CANCELLED, "Your driver cancelled this ride", false, false, false, false},
    };

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "booking/details", call -> {
            JsonObject booking = taken(store, call);
            if (booking == null) {
                return StubServer.fail("No such ride");
            }
            Object[] state = state(booking);
            JsonObject driver = store.byId("drivers", booking.get("driver_id").getAsInt());
            JsonObject details = details(store, driver);
            JsonObject data = new JsonObject();
            data.add("id", booking.get("id"));
            data.add("booking_status", booking.get("booking_status"));
            data.addProperty("cancelable", (Boolean) state[2]);
            data.addProperty("sos_visibility", (Boolean) state[3]);
            data.addProperty("shareable", (Boolean) state[4]);
            data.addProperty("address_changeable", (Boolean) state[5]);
            data.addProperty("share_able_link", "https://www.ridehub.example/ride/" + booking.get("id").getAsString());
            List<LatLng> route = route(booking, driver);
            data.add("still_marker", still(booking, route));
            data.add("movable_marker", car(driver));
            data.add("polydata", polydata(route));
            JsonObject location = location(booking);
            location.addProperty("trip_status_text", (String) state[1]);
            data.add("location", location);
            JsonObject driverInfo = new JsonObject();
            driverInfo.add("fullName", driver.get("name"));
            for (String key : new String[]{"profile_image", "rating", "phoneNumber"}) {
                driverInfo.add(key, details.get(key));
            }
            data.add("driver", driverInfo);
            data.add("service_type", store.byId("services", booking.get("service_type_id").getAsInt()));
            JsonObject vehicle = new JsonObject();
            vehicle.add("vehicle", booking.get("vehicleTypeName"));
            vehicle.add("vehicle_number", details.get("vehicle_number"));
            vehicle.add("vehicle_model", details.get("vehicle_model"));
            data.add("vehicle_details", vehicle);
            JsonArray sos = new JsonArray();
            for (JsonObject contact : store.list("sos")) {
                if (contact.get("area").getAsString().equals(booking.get("area").getAsString())) {
                    sos.add(contact);
                }
            }
            data.add("sos", sos);
            return StubServer.ok((String) state[1], data);
        });

        server.on(path + "booking/tracking", call -> {
            JsonObject booking = taken(store, call);
            if (booking == null) {
                return StubServer.fail("No such ride");
            }
            JsonObject driver = store.byId("drivers", booking.get("driver_id").getAsInt());
            List<LatLng> route = route(booking, driver);
            double km = 0;
            for (int i = 1; i < route.size(); i++) {
                km += Store.km(route.get(i - 1).latitude, route.get(i - 1).longitude, route.get(i).latitude, route.get(i).longitude);
            }
            JsonObject location = location(booking);
            location.addProperty("estimate_driver_distnace", String.format(Locale.ROOT, "%.1f km", km));
            location.addProperty("estimate_driver_time", Math.round(km / BookingRoutes.SPEED_KMH * 60) + " min");
            location.addProperty("location_editable", (Boolean) state(booking)[5]);
            JsonObject data = new JsonObject();
            data.add("location", location);
            data.add("stil_marker", still(booking, route));
            data.add("movable_marker_type", car(driver));
            data.add("polydata", polydata(route));
            data.addProperty("cancelable", (Boolean) state(booking)[2]);
            return StubServer.ok("Tracking", data);
        });

        server.on(path + "cancelReasons", call -> {
            JsonObject booking = taken(store, call);
            if (booking == null) {
                return StubServer.fail("No such ride");
            }
            JsonArray data = new JsonArray();
            store.list("cancel_reasons").forEach(data::add);
            JsonObject reply = StubServer.ok("Why do you cancel?", data);
            reply.addProperty("cancel_charges", charges(store, booking));
            return reply;
        });

        server.on(path + "booking/cancel", call -> {
            JsonObject booking = taken(store, call);
            if (booking == null || !(Boolean) state(booking)[2]) {
                return StubServer.fail("This ride can no longer be cancelled");
            }
            JsonObject reason = null;
            for (JsonObject item : store.list("cancel_reasons")) {
                if (item.get("id").getAsString().equals(call.get("cancel_reason_id"))) {
                    reason = item;
                }
            }
            if (reason == null) {
                return StubServer.fail("Choose why you cancel");
            }
            booking.addProperty("cancel_charges", charges(store, booking));
            booking.add("cancel_reason_id", reason.get("id"));
            BookingRoutes.setStatus(booking, USER_CANCELLED);
            JsonObject data = new JsonObject();
            data.add("booking_id", booking.get("id"));
            data.add("booking_status", booking.get("booking_status"));
            return StubServer.ok("Your ride is cancelled", data);
        });

        server.on(path + "booking/change_address", call -> {
            JsonObject booking = taken(store, call);
            if (booking == null || !(Boolean) state(booking)[5]) {
                return StubServer.fail("The destination cannot be changed now");
            }
            JsonArray drops = booking.getAsJsonArray("drops");
            JsonObject drop = drops.size() == 0 ? new JsonObject() : drops.remove(drops.size() - 1).getAsJsonObject();
            drop.addProperty("drop_latitude", call.get("latitude"));
            drop.addProperty("drop_longitude", call.get("longitude"));
            drop.addProperty("drop_location", call.get("location"));
            drops.add(drop);
            for (String key : new String[]{"drop_location", "drop_latitude", "drop_longitude"}) {
                booking.add(key, drops.get(0).getAsJsonObject().get(key));
            }
            double km = 0, latitude = booking.get("pickup_latitude").getAsDouble(), longitude = booking.get("pickup_longitude").getAsDouble();
            for (JsonElement item : drops) {
                double lat = item.getAsJsonObject().get("drop_latitude").getAsDouble(), lng = item.getAsJsonObject().get("drop_longitude").getAsDouble();
                km += Store.km(latitude, longitude, lat, lng);
                latitude = lat;
                longitude = lng;
            }
            booking.addProperty("distance_km", km);
            return StubServer.ok("Your destination is changed", location(booking));
        });

        server.on(path + "sos/request", call -> {
            JsonObject booking = taken(store, call);
            if (booking == null || !(Boolean) state(booking)[3]) {
                return StubServer.fail("No ride in progress");
            }
            JsonObject contact = store.byId("sos", call.get("sos_id").isEmpty() ? 0 : Integer.parseInt(call.get("sos_id")));
            if (contact == null || !contact.get("area").getAsString().equals(booking.get("area").getAsString())) {
                return StubServer.fail("Choose one of the area's SOS contacts");
            }
            JsonObject driver = store.byId("drivers", booking.get("driver_id").getAsInt());
            JsonObject request = contact.deepCopy();
            request.add("latitude", driver.get("latitude"));
            request.add("longitude", driver.get("longitude"));
            request.addProperty("time", System.currentTimeMillis());
            if (!booking.has("sos_requests")) {
                booking.add("sos_requests", new JsonArray());
            }
            booking.getAsJsonArray("sos_requests").add(request);
            return StubServer.ok(contact.get("name").getAsString() + " has your ride's details and position");
        });

        server.on(path + "chat", call -> {
            JsonObject booking = taken(store, call);
            return booking == null ? StubServer.fail("No such ride") : StubServer.ok("Messages", chat(booking));
        });

        server.on(path + "chat/send_message", call -> {
            JsonObject booking = taken(store, call);
            if (booking == null || !Store.ACTIVE_STATES.contains(booking.get("booking_status").getAsString())) {
                return StubServer.fail("This ride is over");
            }
            if (call.get("message").isEmpty()) {
                return StubServer.fail("Write a message");
            }
            JsonObject message = new JsonObject();
            message.add("sender", call.user.get("name"));
            message.addProperty("message", call.get("message"));
            chat(booking).add(message);
            return StubServer.ok("Message sent", chat(booking));
        });
    }

    /** The user's booking of the call's booking_id once a driver has taken it, else null. */
    private static JsonObject taken(Store store, StubServer.Call call) {
        JsonObject booking = call.user == null ? null : BookingRoutes.find(store.bookings, call.get("booking_id"), call.user);
        return booking == null || !booking.has("driver_id") ? null : booking;
    }

    private static Object[] state(JsonObject booking) {
        for (Object[] state : STATES) {
            if (state[0].equals(booking.get("booking_status").getAsString())) {
                return state;
            }
        }
        throw new IllegalStateException("Ride in status " + booking.get("booking_status"));
    }

    private static boolean onTheWay(JsonObject booking) {
        String status = booking.get("booking_status").getAsString();
        return status.equals(DriverRoutes.ACCEPTED) || status.equals(DriverRoutes.ARRIVED);
    }

    /** The car, then the pickup while the driver comes, else each drop. */
    private static List<LatLng> route(JsonObject booking, JsonObject driver) {
        List<LatLng> route = new ArrayList<>();
        route.add(new LatLng(driver.get("latitude").getAsDouble(), driver.get("longitude").getAsDouble()));
        if (onTheWay(booking)) {
            route.add(new LatLng(booking.get("pickup_latitude").getAsDouble(), booking.get("pickup_longitude").getAsDouble()));
        } else {
            for (JsonElement drop : booking.getAsJsonArray("drops")) {
                route.add(new LatLng(drop.getAsJsonObject().get("drop_latitude").getAsDouble(), drop.getAsJsonObject().get("drop_longitude").getAsDouble()));
            }
        }
        return route;
    }

    /** Where the car heads: the pickup (PICK) or the last drop (DROP); the card shows its address. */
    private static JsonObject still(JsonObject booking, List<LatLng> route) {
        LatLng end = route.get(route.size() - 1);
        JsonObject marker = new JsonObject();
        marker.addProperty("marker_type", onTheWay(booking) ? "PICK" : "DROP");
        marker.addProperty("marker_lat", "" + end.latitude);
        marker.addProperty("marker_long", "" + end.longitude);
        return marker;
    }

    private static JsonObject location(JsonObject booking) {
        JsonObject location = new JsonObject();
        location.addProperty("location_text", booking.get(onTheWay(booking) ? "pickup_location" : "drop_location").getAsString());
        location.addProperty("location_color", onTheWay(booking) ? "2E7D32" : "C62828");
        return location;
    }

    private static JsonObject car(JsonObject driver) {
        JsonObject car = new JsonObject();
        car.addProperty("driver_marker_lat", driver.get("latitude").getAsString());
        car.addProperty("driver_marker_long", driver.get("longitude").getAsString());
        car.addProperty("driver_marker_bearing", driver.has("bearing") ? driver.get("bearing").getAsString() : "0");
        return car;
    }

    private static JsonObject polydata(List<LatLng> route) {
        JsonObject polydata = new JsonObject();
        polydata.addProperty("polyline", route.size() < 2 ? "" : PolyUtil.encode(route));
        polydata.addProperty("polyline_color", "1E88E5");
        polydata.addProperty("polyline_width", "8");
        return polydata;
    }

    static JsonObject details(Store store, JsonObject driver) {
        for (JsonObject details : store.list("driver_details")) {
            if (details.get("driver").equals(driver.get("id"))) {
                return details;
            }
        }
        return null;
    }

    /** Free until the driver has arrived, then the base fare of the ride's price card. */
    private static String charges(Store store, JsonObject booking) {
        if (!booking.get("booking_status").getAsString().equals(DriverRoutes.ARRIVED)) {
            return "0";
        }
        return BookingRoutes.money(BookingRoutes.fare(store, store.byId("price_cards", booking.get("price_card").getAsInt())).get("base_fare").getAsDouble());
    }

    private static JsonArray chat(JsonObject booking) {
        if (!booking.has("chat")) {
            booking.add("chat", new JsonArray());
        }
        return booking.getAsJsonArray("chat");
    }
}
