// Stand-in backend routes (see StubServer) for the end of a ride: its receipt and the user's favourite drivers. All need the token.
//   receipt                 (RECEIPT) booking_id -> data (ModelFare): for a ride the driver has ended (1005),
//                           holder_ride_info with the fare computed from the booking: the price card's base_fare +
//                           per_km * distance_km (as ridden, after any destination change), times the riders for Pool, less
//                           the promo code's percent, and the ride's distance and time (start to end);
//                           holder_driver_favourite while the driver is not one of the user's favourites;
//                           holder_driver_rating while the ride is not rated (rating: HistoryRoutes' booking/rate/driver);
//                           holder_bottom_button: a cash ride opens the payment methods (OPEN_PAYMENT_DIALOG), a ride
//                           paid by card or wallet is settled (FINISH). While riding (1004): no fare yet, the button
//                           waits (NO). Any other ride -> result 0
//   addfavourite/driver     (ADD_FAVOURITE_DRIVER) driver_id, booking_id -> the driver of the user's ride joins the
//                           user's favourite_drivers (ids kept on the user); one already there -> result 0
//   favourite/drivers       (VIEW_FAVOURITE_DRIVER) -> data [{driver {id, fullName, phoneNumber, profile_image,
//                           rating}}] in the order added; none -> result 0
//   favourite/delete        (DELETE_FAVOURITE_DRIVER) driver_id -> leaves the user's favourites; not there -> result 0
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

class ReceiptRoutes {

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "receipt", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject booking = BookingRoutes.find(store.bookings, call.get("booking_id"), call.user);
            String status = booking == null ? "" : booking.get("booking_status").getAsString();
            boolean ended = status.equals(DriverRoutes.ENDED);
            if (!ended && !status.equals(DriverRoutes.RIDING)) {
                return StubServer.fail("No receipt for this ride");
            }
            JsonObject driver = store.byId("drivers", booking.get("driver_id").getAsInt());
            JsonObject info = new JsonObject();
            info.add("pick_text", booking.get("pickup_location"));
            info.add("drop_text", booking.get("drop_location"));
            JsonObject button = new JsonObject();
            button.addProperty("text_color", "FFFFFF");
            if (ended) {
                String currency = store.byId("areas", booking.get("area").getAsInt()).get("currency").getAsString();
                double km = booking.get("distance_km").getAsDouble();
                double[] bill = bill(store, booking);
                double amount = bill[0], discount = bill[1];
                JsonObject times = booking.getAsJsonObject("status_times");
                long minutes = Math.round((times.get(DriverRoutes.ENDED).getAsLong() - times.get(DriverRoutes.RIDING).getAsLong()) / 60000.0);
                info.addProperty("highlighted_text", currency + BookingRoutes.money(amount - discount));
                info.addProperty("small_text", String.format(Locale.ROOT, "%.1f km in %d min", km, minutes)
                        + (discount > 0 ? ", " + booking.get("promo_code").getAsString() + " saved " + currency + BookingRoutes.money(discount) : ""));
                boolean cash = booking.get("payment_method_id").getAsString().equals("1");
                button.addProperty("action", cash ? "OPEN_PAYMENT_DIALOG" : "FINISH");
                button.addProperty("text", cash ? "Pay " + currency + BookingRoutes.money(amount - discount) : "Paid by "
                        + booking.getAsJsonObject("selectedPaymentMethod").get("name").getAsString() + ", done");
                button.addProperty("bottom_button_color", "2E7D32");
                JsonArray methods = new JsonArray();
                for (JsonObject option : BookingRoutes.paymentOptions(store, call.user)) {
                    JsonObject method = new JsonObject();
                    method.add("payment_name", option.get("name"));
                    method.addProperty("payment_icon", server.url() + "/public/" + option.get("icon").getAsString());
                    methods.add(method);
                }
                button.add("payment_data", methods);
            } else {
                info.addProperty("highlighted_text", "Fare pending");
                info.addProperty("small_text", "Your ride is on");
                button.addProperty("action", "NO");
                button.addProperty("text", "Waiting for the fare");
                button.addProperty("bottom_button_color", "9E9E9E");
            }
            JsonObject favourite = new JsonObject();
            favourite.addProperty("visibility", ended && !favourites(call.user).contains(driver.get("id")));
            JsonObject favouriteData = new JsonObject();
            favouriteData.addProperty("text", "Add " + driver.get("name").getAsString() + " to your favourite drivers");
            favouriteData.add("driver_id", driver.get("id"));
            favouriteData.add("booking_id", booking.get("id"));
            favourite.add("data", favouriteData);
            JsonObject rating = new JsonObject();
            rating.addProperty("visibility", ended && !booking.has("rating"));
            JsonObject driverData = new JsonObject();
            driverData.add("image", TrackingRoutes.details(store, driver).get("profile_image"));
            driverData.add("text", driver.get("name"));
            driverData.add("booking_id", booking.get("id"));
            rating.add("driver_data", driverData);
            JsonObject data = new JsonObject();
            data.add("holder_ride_info", info);
            data.add("holder_driver_favourite", favourite);
            data.add("holder_driver_rating", rating);
            data.add("holder_bottom_button", button);
            return StubServer.ok(ended ? "Your receipt" : "Your ride is on", data);
        });

        server.on(path + "addfavourite/driver", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject booking = BookingRoutes.find(store.bookings, call.get("booking_id"), call.user);
            if (booking == null || !booking.has("driver_id") || !booking.get("driver_id").getAsString().equals(call.get("driver_id"))) {
                return StubServer.fail("Only the driver of your ride can be a favourite");
            }
            JsonObject driver = store.byId("drivers", booking.get("driver_id").getAsInt());
            if (favourites(call.user).contains(driver.get("id"))) {
                return StubServer.fail(driver.get("name").getAsString() + " is already a favourite");
            }
            favourites(call.user).add(driver.get("id"));
            return StubServer.ok(driver.get("name").getAsString() + " is one of your favourite drivers");
        });

        server.on(path + "favourite/drivers", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonArray data = new JsonArray();
            for (JsonElement id : favourites(call.user)) {
                JsonObject driver = store.byId("drivers", id.getAsInt());
                JsonObject details = TrackingRoutes.details(store, driver);
                JsonObject item = new JsonObject();
                item.add("id", driver.get("id"));
                item.add("fullName", driver.get("name"));
                for (String key : new String[]{"phoneNumber", "profile_image", "rating"}) {
                    item.add(key, details.get(key));
                }
                JsonObject row = new JsonObject();
                row.add("driver", item);
                data.add(row);
            }
            return data.size() == 0 ? StubServer.fail("You have no favourite drivers yet") : StubServer.ok("Your favourite drivers", data);
        });

        server.on(path + "favourite/delete", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonPrimitive id = new JsonPrimitive(call.get("driver_id").isEmpty() ? 0 : Integer.parseInt(call.get("driver_id")));
            if (!favourites(call.user).remove(id)) {
                return StubServer.fail("This driver is not one of your favourites");
            }
            return StubServer.ok(store.byId("drivers", id.getAsInt()).get("name").getAsString() + " is no longer a favourite");
        });
    }

    /** An ended ride's fare as ridden and the promo code's discount on it. */
    static double[] bill(Store store, JsonObject booking) {
        JsonObject fare = BookingRoutes.fare(store, store.byId("price_cards", booking.get("price_card").getAsInt()));
        double amount = BookingRoutes.cents((fare.get("base_fare").getAsDouble() + fare.get("per_km").getAsDouble() * booking.get("distance_km").getAsDouble())
                * BookingRoutes.riders(booking.get("service_type_id").getAsString(), booking.get("number_of_rider").getAsString()));
        double discount = 0;
        for (JsonObject promo : store.list("promo_codes")) {
            if (promo.get("code").getAsString().equals(booking.get("promo_code").getAsString())) {
                discount = BookingRoutes.cents(amount * promo.get("percent").getAsDouble() / 100);
            }
        }
        return new double[]{amount, discount};
    }

    /** The ids of the user's favourite drivers, kept on the user. */
    static JsonArray favourites(JsonObject user) {
        if (!user.has("favourite_drivers")) {
            user.add("favourite_drivers", new JsonArray());
        }
        return user.getAsJsonArray("favourite_drivers");
    }
}
