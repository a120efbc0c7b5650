// Stand-in backend routes (see StubServer) for the user's trip history and a trip's details. All need the token.
//   booking/history/active  (TRIP_HISTORY_ACTIVE) -> data [rows of the user's scheduled (1000) and active (1001-1004)
//                           bookings, newest first]; none -> result 0
//   booking/history         (TRIP_HISTORY_PAST) [page, from 1] -> data [PAGE_SIZE rows of the user's other bookings
//                           (ended 1005, cancelled 1006-1008, auto-cancelled 1016), newest first], next_page_url (the
//                           next page's URL on this server, "" on the last page); none -> result 0
//   booking/history/detail  (TRIP_SPECIFIC_DETAIL) booking_id -> data {map_image, holder_pickdrop_location {data},
//                           holder_driver {data}, the latter only once a driver took the ride}; the driver can be
//                           rated on an ended ride not rated yet, and the rating given shows
//   booking/rate/driver     (RATE_DRIVER) booking_id, rating (1 to 5), comment -> kept on the user's ended booking,
//                           once; a driver's rating is the average of the ratings of their rides (the seeded one
//                           before the first)
// An ended ride's row shows the fare its receipt computes (ReceiptRoutes.bill). A row carries the keys of both lists'
// rows (ModelFragmentActiveRideds, ModelFragmentPastRides). The map image is a static map of the pickup and drops at
// Google's path on this server, which draws none.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class HistoryRoutes {

    static final int PAGE_SIZE = 10;
    static final String ENDED = "1005";

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "booking/history/active", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonArray data = new JsonArray();
            for (JsonObject booking : bookings(store, call.user, true)) {
                data.add(row(store, booking));
            }
            return data.size() == 0 ? StubServer.fail("No active rides") : StubServer.ok("Your active rides", data);
        });

        server.on(path + "booking/history", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            List<JsonObject> past = bookings(store, call.user, false);
            int page = call.get("page").isEmpty() ? 1 : Integer.parseInt(call.get("page"));
            JsonArray data = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < past.size() && i < page * PAGE_SIZE; i++) {
                data.add(row(store, past.get(i)));
            }
            if (data.size() == 0) {
                return StubServer.fail("No rides yet");
            }
            JsonObject reply = StubServer.ok("Your past rides", data);
            reply.addProperty("next_page_url", past.size() > page * PAGE_SIZE ? server.url() + path + "booking/history?page=" + (page + 1) : "");
            return reply;
        });

        server.on(path + "booking/history/detail", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject booking = BookingRoutes.find(store.bookings, call.get("booking_id"), call.user);
            if (booking == null) {
                return StubServer.fail("No such ride");
            }
            StringBuilder map = new StringBuilder(server.url() + "/maps/api/staticmap?markers=" + booking.get("pickup_latitude").getAsString()
                    + "," + booking.get("pickup_longitude").getAsString());
            for (JsonElement drop : booking.getAsJsonArray("drops")) {
                map.append("&markers=").append(drop.getAsJsonObject().get("drop_latitude").getAsString())
                        .append(",").append(drop.getAsJsonObject().get("drop_longitude").getAsString());
            }
            JsonObject places = new JsonObject();
            places.add("pick_text", booking.get("pickup_location"));
            places.add("drop_text", booking.get("drop_location"));
            places.addProperty("pick_text_visibility", true);
            places.addProperty("drop_text_visibility", !booking.get("drop_location").getAsString().isEmpty());
            JsonObject data = new JsonObject();
            data.addProperty("map_image", map.toString());
            data.add("holder_pickdrop_location", holder(places));
            if (booking.has("driver_id")) {
                JsonObject driver = store.byId("drivers", booking.get("driver_id").getAsInt());
                boolean rate = booking.get("booking_status").getAsString().equals(ENDED) && !booking.has("rating");
                JsonObject card = new JsonObject();
                card.add("highlighted_text", driver.get("name"));
                card.add("small_text", booking.get("vehicleTypeName"));
                card.add("circular_image", TrackingRoutes.details(store, driver).get("profile_image"));
                card.addProperty("rating", booking.has("rating") ? booking.get("rating").getAsString() : "0");
                card.addProperty("rating_visibility", booking.has("rating"));
                card.addProperty("rating_button_text", "Rate your driver");
                card.addProperty("rating_button_text_style", "BOLD");
                card.addProperty("rating_button_visibility", rate);
                card.addProperty("rating_button_enable", rate);
                data.add("holder_driver", holder(card));
            }
            return StubServer.ok("Your ride", data);
        });

        server.on(path + "booking/rate/driver", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject booking = BookingRoutes.find(store.bookings, call.get("booking_id"), call.user);
            if (booking == null || !booking.has("driver_id") || !booking.get("booking_status").getAsString().equals(ENDED)) {
                return StubServer.fail("Only a ride that has ended can be rated");
            }
            if (booking.has("rating")) {
                return StubServer.fail("You have rated this ride");
            }
            double rating = call.get("rating").isEmpty() ? 0 : call.number("rating");
            if (rating < 1 || rating > 5) {
                return StubServer.fail("Choose from 1 to 5 stars");
            }
            booking.addProperty("rating", String.format(Locale.ROOT, "%.1f", rating));
            booking.addProperty("comment", call.get("comment"));
            return StubServer.ok("Thank you for rating " + store.byId("drivers", booking.get("driver_id").getAsInt()).get("name").getAsString());
        });
    }

    /** The user's bookings, newest first: the scheduled and active ones, or the others. */
    static List<JsonObject> bookings(Store store, JsonObject user, boolean active) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject booking : store.bookings) {
            String status = booking.get("booking_status").getAsString();
            if (booking.get("user_id").equals(user.get("id"))
                    && active == (status.equals(BookingRoutes.SCHEDULED) || Store.ACTIVE_STATES.contains(status))) {
                found.add(0, booking);
            }
        }
        return found;
    }

    static JsonObject holder(JsonObject data) {
        JsonObject holder = new JsonObject();
        holder.add("data", data);
        return holder;
    }

    /** One row of either list. */
    static JsonObject row(Store store, JsonObject booking) {
        String status = booking.get("booking_status").getAsString();
        boolean cancelled = !status.equals(ENDED) && !status.equals(BookingRoutes.SCHEDULED) && !Store.ACTIVE_STATES.contains(status);
        String when = status.equals(BookingRoutes.SCHEDULED) ? booking.get("later_date").getAsString() + " " + booking.get("later_time").getAsString()
                : new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(new Date(
                booking.getAsJsonObject("status_times").entrySet().iterator().next().getValue().getAsLong()));
        String ride = "RIDE ID: #" + booking.get("id").getAsString() + " | " + booking.get("vehicleTypeName").getAsString();
        double[] bill = status.equals(ENDED) ? ReceiptRoutes.bill(store, booking) : null;
        String fare = store.byId("areas", booking.get("area").getAsInt()).get("currency").getAsString()
                + (cancelled ? "0.00" : bill != null ? BookingRoutes.money(bill[0] - bill[1]) : booking.get("estimate_bill").getAsString());
        boolean drop = !booking.get("drop_location").getAsString().isEmpty();
        JsonObject row = new JsonObject();
        row.add("booking_id", booking.get("id"));
        row.addProperty("highlighted_text", when);
        row.addProperty("highlighted_small_text", ride);
        row.addProperty("small_text", ride);
        row.add("pick_text", booking.get("pickup_location"));
        row.add("drop_location", booking.get("drop_location"));
        row.addProperty("value_text", fare);
        row.addProperty("value_text_color", cancelled ? "9E9E9E" : "2E7D32");
        row.addProperty("value_color", "2E7D32");
        row.addProperty("status_text", statusText(status));
        row.addProperty("status_color", "3498DB");
        row.add("circular_image", booking.get("vehicleTypeImage"));
        row.addProperty("map_image_visibility", false);
        row.addProperty("pick_visibility", true);
        row.addProperty("drop_visibility", drop);
        row.addProperty("driver_block_visibility", booking.has("driver_id"));
        if (booking.has("driver_id")) {
            JsonObject driver = store.byId("drivers", booking.get("driver_id").getAsInt());
            row.add("driver_name", driver.get("name"));
            row.add("driver_image", TrackingRoutes.details(store, driver).get("profile_image"));
            row.addProperty("driver_rating", driverRating(store, driver));
        }
        return row;
    }

    static String statusText(String status) {
        switch (status) {
            case BookingRoutes.SCHEDULED: return "Scheduled";
            case BookingRoutes.SEARCHING: return "Looking for a driver";
            case DriverRoutes.ACCEPTED: return "Driver on the way";
            case DriverRoutes.ARRIVED: return "Driver arrived";
            case DriverRoutes.RIDING: return "Riding now";
            case ENDED: return "Completed";
            case BookingRoutes.AUTO_CANCELLED: return "No driver found";
            default: return "Cancelled";
        }
    }

    /** The average of the ratings of the driver's rides; before the first, the driver's seeded rating. */
    static String driverRating(Store store, JsonObject driver) {
        double sum = 0;
        int count = 0;
        for (JsonObject booking : store.bookings) {
            if (driver.get("id").equals(booking.get("driver_id")) && booking.has("rating")) {
                sum += booking.get("rating").getAsDouble();
                count++;
            }
        }
        return count == 0 ? TrackingRoutes.details(store, driver).get("rating").getAsString() : String.format(Locale.ROOT, "%.1f", sum / count);
    }
}
