// Stand-in (see StubServer) for the driver's side, which is another app: lets the host act as the driver of a booking.
// Each step moves the booking from one status to the next and queues the push the rider gets.
//   driver/accept   booking_id [, driver_id] -> data: the booking, now 1002 (accepted) with its driver_id; without a
//                   driver_id the nearest free driver of the ride's area, service and vehicle takes it
//   driver/arrive   booking_id -> 1003 (arrived); the car stands at the pickup
//   driver/start    booking_id -> 1004 (riding)
//   driver/end      booking_id -> 1005 (ended); the car stands at the last drop. The booking keeps what the receipt
//                   needs: distance_km, status_times, price_card, number_of_rider, promo_code
//   driver/cancel   booking_id -> 1007 (cancelled by the driver), before the driver arrives
// A step from any other status -> result 0.
//   driver/move     booking_id, latitude, longitude -> data: the ride's driver, now there, heading (bearing) from
//                   where he was; the status stays and no push goes
// A push (StubServer.pushes) is the JSON text {player_id, title, body, additionalData {type (the step's), data
// {booking_id, booking_status}}}; the host hands title, body and additionalData to OneSignal.deliverNotification.
package backend;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.maps.android.SphericalUtil;

class DriverRoutes {

    static final String ACCEPTED = "1002", ARRIVED = "1003", RIDING = "1004", ENDED = "1005", CANCELLED = "1007";

    /** Each step: its name, the status it starts from, the status it leaves, the push's type, title and text. */
    static final String[][] STEPS = {
            {"accept", BookingRoutes.SEARCHING, ACCEPTED, "1", "Ride accepted", "%s is on the way"},
            {"arrive", ACCEPTED, ARRIVED, "2", "Driver arrived", "%s has arrived at your pickup"},
            {"start", ARRIVED, RIDING, "3", "Ride started", "%s has started your ride"},
            {"end", RIDING, ENDED, "4", "Ride ended", "%s has ended your ride"},
            {"cancel", ACCEPTED, CANCELLED, "5", "Ride cancelled", "%s has cancelled your ride"},
    };

    static void register(StubServer server) {
        Store store = server.store;
        for (String[] step : STEPS) {
            server.on("/driver/" + step[0], call -> {
                JsonObject booking = booking(store, call.get("booking_id"));
                if (booking == null || !booking.get("booking_status").getAsString().equals(step[1])) {
                    return StubServer.fail("No ride " + call.get("booking_id") + " in status " + step[1]);
                }
                if (step[2].equals(ACCEPTED)) {
                    JsonObject driver = call.get("driver_id").isEmpty() ? BookingRoutes.nearestDriver(store, booking)
                            : store.byId("drivers", Integer.parseInt(call.get("driver_id")));
                    if (driver == null) {
                        return StubServer.fail("No driver is free for this ride");
                    }
                    booking.add("driver_id", driver.get("id"));
                }
                BookingRoutes.setStatus(booking, step[2]);
                JsonObject driver = store.byId("drivers", booking.get("driver_id").getAsInt());
                JsonArray drops = booking.getAsJsonArray("drops");
                if (step[2].equals(ARRIVED)) {
                    move(driver, booking.get("pickup_latitude").getAsDouble(), booking.get("pickup_longitude").getAsDouble());
                } else if (step[2].equals(ENDED) && drops.size() > 0) {
                    JsonObject drop = drops.get(drops.size() - 1).getAsJsonObject();
                    move(driver, drop.get("drop_latitude").getAsDouble(), drop.get("drop_longitude").getAsDouble());
                }

                JsonObject data = new JsonObject();
                data.add("booking_id", booking.get("id"));
                data.add("booking_status", booking.get("booking_status"));
                JsonObject additionalData = new JsonObject();
                additionalData.addProperty("type", Integer.parseInt(step[3]));
                additionalData.add("data", data);
                JsonObject push = new JsonObject();
                push.add("player_id", store.byId("users", booking.get("user_id").getAsInt()).get("player_id"));
                push.addProperty("title", step[4]);
                push.addProperty("body", String.format(step[5], driver.get("name").getAsString()));
                push.add("additionalData", additionalData);
                server.pushes.add(push.toString());
                return StubServer.ok(push.get("body").getAsString(), booking);
            });
        }
        server.on("/driver/move", call -> {
            JsonObject booking = booking(store, call.get("booking_id"));
            if (booking == null || !booking.has("driver_id")) {
                return StubServer.fail("No ride " + call.get("booking_id") + " with a driver");
            }
            JsonObject driver = store.byId("drivers", booking.get("driver_id").getAsInt());
            move(driver, call.number("latitude"), call.number("longitude"));
            return StubServer.ok(driver.get("name").getAsString() + " moved", driver);
        });
    }

    static JsonObject booking(Store store, String id) {
        for (JsonObject item : store.bookings) {
            if (item.get("id").getAsString().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** Puts the driver's car at the point, turned the way it went to get there. */
    static void move(JsonObject driver, double latitude, double longitude) {
        LatLng from = new LatLng(driver.get("latitude").getAsDouble(), driver.get("longitude").getAsDouble());
        LatLng to = new LatLng(latitude, longitude);
        if (!from.equals(to)) {
            driver.addProperty("bearing", (SphericalUtil.computeHeading(from, to) + 360) % 360);
        }
        driver.addProperty("latitude", latitude);
        driver.addProperty("longitude", longitude);
    }
}
