// Stand-in (see StubServer) for the driver's side, which is another app: lets the host act as the driver of a booking.
// Each step moves the booking from one status to the next and queues the push the rider gets.
//   driver/accept   booking_id [, driver_id] -> data: the booking, now 1002 (accepted) with its driver_id; without a
//                   driver_id the nearest free driver of the ride's area, service and vehicle takes it
// Later steps (arrive, start, end) are further rows of STEPS. A step from any other status -> result 0.
// A push (StubServer.pushes) is the JSON text {player_id, title, body, additionalData {type (the step's), data
// {booking_id, booking_status}}}; the host hands title, body and additionalData to OneSignal.deliverNotification.
package backend;

import com.google.gson.JsonObject;

class DriverRoutes {

    static final String ACCEPTED = "1002";

    /** Each step: its name, the status it starts from, the status it leaves, the push's type, title and text. */
    static final String[][] STEPS = {
            {"accept", BookingRoutes.SEARCHING, ACCEPTED, "1", "Ride accepted", "%s is on the way"},
    };

    static void register(StubServer server) {
        Store store = server.store;
        for (String[] step : STEPS) {
            server.on("/driver/" + step[0], call -> {
                JsonObject booking = null;
                for (JsonObject item : store.bookings) {
                    if (item.get("id").getAsString().equals(call.get("booking_id"))) {
                        booking = item;
                    }
                }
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

                JsonObject data = new JsonObject();
                data.add("booking_id", booking.get("id"));
                data.add("booking_status", booking.get("booking_status"));
                JsonObject additionalData = new JsonObject();
                additionalData.addProperty("type", Integer.parseInt(step[3]));
                additionalData.add("data", data);
                JsonObject push = new JsonObject();
                push.add("player_id", store.byId("users", booking.get("user_id").getAsInt()).get("player_id"));
                push.addProperty("title", step[4]);
                push.addProperty("body", String.format(step[5], store.byId("drivers", booking.get("driver_id").getAsInt()).get("name").getAsString()));
                push.add("additionalData", additionalData);
                server.pushes.add(push.toString());
                return StubServer.ok(push.get("body").getAsString(), booking);
            });
        }
    }
}
