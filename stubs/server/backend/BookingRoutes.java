// Stand-in backend routes (see StubServer) for booking a ride, from the drop check to the search for a driver.
//   check-droplocation/area (CHECK_DROP_AREA, token) area_id, latitude, longitude (the drop), service_type
//                   -> result 1 when the drop lies in the area (outstation, service 4: outside it), else result 2
//                   with the reason, which the app shows in its no-area dialog
//   checkout        (CHECK_OUT_RIDE_NOW, token) service_type, vehicle_type, area, package_id, pick_up_locaion,
//                   pickup_latitude, pickup_longitude, drop_location (JSON array of {drop_latitude, drop_longitude,
//                   drop_location} or ""), number_of_rider (1 if none), booking_type, later_date, later_time (y/M/d, HH:mm),
//                   return_date, return_time (outstation round trips)
//                   -> data: a new checkout; no price card for the choice, no pickup or a return not after the
//                   leave -> result 0. An outstation ride's package_id names its route (OutstationRoutes): it is
//                   priced by the area's outstation card without a package, over the drops and back for a return
//   checkout/apply-promo (APPLY_COUPON, token) checkout_id, promo_code -> data: the checkout less the code's
//                   percent; a code unknown or of another area -> result 0
//   payment-option  (VIEW_PAYMENT_OPTIONS, token) -> data [{id, name, icon, card_id}]: the user's options, a card one per card
//   payment         (SET_PAYMENT_OPTION, token) checkout, payment_option, card_id -> data: the checkout paid so; the
//                   user's next checkouts start with this option
//   confirm         (CONFIRM_BOOKING, token) checkout -> data {id, booking_type}: a booking made from the checkout,
//                   searching (1001) for a ride now, scheduled (1000) for later; refused while the user has as many
//                   active rides as settings.max_active_rides
//   booking/autocancel (AUTO_CANCEL, token) booking_id -> data {booking_id, booking_status}: a booking still
//                   searching becomes 1016 (cancelled), one a driver has accepted stays 1002
// A checkout (Store.checkouts) is the reply's data itself: the keys ModelCheckOut reads, plus user_id, area,
// vehicle_type, package_id, price_card, booking_type, later_date, later_time, return_date, return_time, drops (the array posted), distance_km,
// amount (the fare before discount) and discount. The fare is the price card's base_fare + per_km * distance
// (pickup through each drop in turn), times the riders for Pool (service 5), priced per seat; a promo code takes its percent off. A booking
// (Store.bookings) is a copy of its checkout with its own id, checkout_id, booking_status, status_times
// {status: epoch ms} and, once a driver accepts (DriverRoutes), driver_id.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookingRoutes {

    static final String SCHEDULED = "1000", SEARCHING = "1001", AUTO_CANCELLED = "1016";
    /** Average speed of a car in town, for the time a driver needs to reach the pickup. */
    static final double SPEED_KMH = 30;

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "check-droplocation/area", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject area = store.areaAt(call.number("latitude"), call.number("longitude"));
            boolean inside = area != null && area.get("id").getAsString().equals(call.get("area_id"));
            boolean outstation = call.get("service_type").equals("4");
            if (inside != outstation) {
                return StubServer.ok("We serve this drop location");
            }
            JsonObject reply = StubServer.fail(outstation ? "Outstation rides go out of the city; choose a normal ride"
                    : "We do not serve this drop location yet");
            reply.addProperty("result", "2");
            return reply;
        });

        server.on(path + "checkout", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            String packageId = call.get("package_id").isEmpty() || call.get("service_type").equals("4") ? "0" : call.get("package_id");
            JsonObject card = null;
            for (JsonObject item : store.list("price_cards")) {
                if (item.get("area").getAsString().equals(call.get("area")) && item.get("service_type").getAsString().equals(call.get("service_type"))
                        && item.get("vehicle_type").getAsString().equals(call.get("vehicle_type")) && item.get("package").getAsString().equals(packageId)) {
                    card = item;
                }
            }
            if (card == null) {
                return StubServer.fail("Choose a vehicle offered for this ride");
            }
            if (call.get("pickup_latitude").isEmpty()) {
                return StubServer.fail("Choose a pickup location");
            }
            boolean back = !call.get("return_date").isEmpty();
            if (back && time(call, "return") <= time(call, "later")) {
                return StubServer.fail("Choose a return after you leave");
            }
            JsonArray drops = call.get("drop_location").isEmpty() ? new JsonArray() : new JsonParser().parse(call.get("drop_location")).getAsJsonArray();
            double km = 0, latitude = call.number("pickup_latitude"), longitude = call.number("pickup_longitude");
            for (JsonElement drop : drops) {
                double lat = drop.getAsJsonObject().get("drop_latitude").getAsDouble(), lng = drop.getAsJsonObject().get("drop_longitude").getAsDouble();
                km += Store.km(latitude, longitude, lat, lng);
                latitude = lat;
                longitude = lng;
            }
            km *= back ? 2 : 1;
            JsonObject fare = fare(store, card);
            double amount = cents((fare.get("base_fare").getAsDouble() + fare.get("per_km").getAsDouble() * km)
                    * riders(call.get("service_type"), call.get("number_of_rider")));

            JsonObject checkout = new JsonObject();
            checkout.addProperty("id", "" + (store.checkouts.size() + 1));
            checkout.add("user_id", call.user.get("id"));
            checkout.addProperty("area", call.get("area"));
            checkout.addProperty("service_type_id", call.get("service_type"));
            checkout.addProperty("vehicle_type", call.get("vehicle_type"));
            checkout.addProperty("package_id", call.get("package_id"));
            checkout.add("price_card", card.get("id"));
            for (String key : new String[]{"booking_type", "later_date", "later_time", "return_date", "return_time", "number_of_rider", "pickup_latitude", "pickup_longitude"}) {
                checkout.addProperty(key, call.get(key));
            }
            checkout.addProperty("pickup_location", call.get("pick_up_locaion"));
            JsonObject drop = drops.size() == 0 ? new JsonObject() : drops.get(0).getAsJsonObject();
            for (String key : new String[]{"drop_location", "drop_latitude", "drop_longitude"}) {
                checkout.addProperty(key, drop.has(key) ? drop.get(key).getAsString() : "");
            }
            checkout.add("drops", drops);
            JsonObject vehicle = store.byId("vehicles", card.get("vehicle_type").getAsInt());
            checkout.add("vehicleTypeName", vehicle.get("vehicleTypeName"));
            checkout.add("vehicleTypeImage", vehicle.get("vehicleTypeImage"));
            JsonObject driver = nearestDriver(store, checkout);
            double away = driver == null ? 0 : HomeRoutes.distance(driver, call.number("pickup_latitude"), call.number("pickup_longitude"));
            checkout.addProperty("estimate_driver_time", driver == null ? "No driver nearby" : Math.max(1, Math.round(away / SPEED_KMH * 60)) + " min");
            checkout.addProperty("estimate_driver_distnace", driver == null ? "-" : String.format(Locale.ROOT, "%.1f km", away));
            checkout.addProperty("estimates_header_text", drops.size() == 0 ? "Estimated fare" : String.format(Locale.ROOT, "Estimated fare for %.1f km", km));
            checkout.addProperty("distance_km", km);
            checkout.addProperty("amount", amount);
            checkout.addProperty("discount", 0);
            checkout.addProperty("estimate_bill", money(amount));
            checkout.addProperty("discounted_amout", "");
            checkout.addProperty("promo_code", "");
            checkout.addProperty("promo_heading", "Apply a coupon");
            JsonElement chosen = call.user.get("payment_option");
            JsonObject option = chosen == null ? null : option(store, call.user, chosen.getAsString(), call.user.get("payment_card").getAsString());
            pay(checkout, option != null ? option : paymentOptions(store, call.user).get(0));
            store.checkouts.add(checkout);
            return StubServer.ok("Your ride's estimate", checkout);
        });

        server.on(path + "checkout/apply-promo", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject checkout = find(store.checkouts, call.get("checkout_id"), call.user);
            if (checkout == null) {
                return StubServer.fail("No such checkout");
            }
            JsonObject promo = null;
            for (JsonObject item : store.list("promo_codes")) {
                if (item.get("code").getAsString().equalsIgnoreCase(call.get("promo_code"))) {
                    promo = item;
                }
            }
            if (promo == null) {
                return StubServer.fail("This promo code is not valid");
            }
            if (!promo.get("area").getAsString().equals(checkout.get("area").getAsString())) {
                return StubServer.fail("This promo code is not valid in this city");
            }
            double amount = checkout.get("amount").getAsDouble();
            double discount = cents(amount * promo.get("percent").getAsDouble() / 100);
            checkout.addProperty("discount", discount);
            checkout.addProperty("estimate_bill", money(amount - discount));
            checkout.addProperty("discounted_amout", money(amount));
            checkout.add("promo_code", promo.get("code"));
            checkout.addProperty("promo_heading", promo.get("percent").getAsInt() + "% off");
            return StubServer.ok("Promo code applied", checkout);
        });

        server.on(path + "payment-option", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonArray data = new JsonArray();
            paymentOptions(store, call.user).forEach(data::add);
            return StubServer.ok("Payment options", data);
        });

        server.on(path + "payment", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject checkout = find(store.checkouts, call.get("checkout"), call.user);
            JsonObject option = option(store, call.user, call.get("payment_option"), call.get("card_id"));
            if (checkout == null || option == null) {
                return StubServer.fail("Choose one of your payment options");
            }
            pay(checkout, option);
            call.user.add("payment_option", option.get("id"));
            call.user.add("payment_card", option.get("card_id"));
            return StubServer.ok("You pay by " + option.get("name").getAsString(), checkout);
        });

        server.on(path + "confirm", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject checkout = find(store.checkouts, call.get("checkout"), call.user);
            if (checkout == null) {
                return StubServer.fail("No such checkout");
            }
            int active = 0;
            for (JsonObject booking : store.bookings) {
                if (booking.get("user_id").equals(call.user.get("id")) && Store.ACTIVE_STATES.contains(booking.get("booking_status").getAsString())) {
                    active++;
                }
            }
            if (active >= store.data.getAsJsonObject("settings").get("max_active_rides").getAsInt()) {
                return StubServer.fail("You already have a ride in progress");
            }
            JsonObject booking = checkout.deepCopy();
            booking.addProperty("id", "" + (store.bookings.size() + 1));
            booking.add("checkout_id", checkout.get("id"));
            booking.add("status_times", new JsonObject());
            boolean now = checkout.get("booking_type").getAsString().equals("1");
            setStatus(booking, now ? SEARCHING : SCHEDULED);
            store.bookings.add(booking);
            JsonObject data = new JsonObject();
            data.add("id", booking.get("id"));
            data.add("booking_type", booking.get("booking_type"));
            return StubServer.ok(now ? "Looking for a driver" : "Your ride is booked for " + checkout.get("later_date").getAsString()
                    + " " + checkout.get("later_time").getAsString(), data);
        });

        server.on(path + "booking/autocancel", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonObject booking = find(store.bookings, call.get("booking_id"), call.user);
            if (booking == null) {
                return StubServer.fail("No such ride");
            }
            boolean searching = booking.get("booking_status").getAsString().equals(SEARCHING);
            if (searching) {
                setStatus(booking, AUTO_CANCELLED);
            } else if (!booking.get("booking_status").getAsString().equals(DriverRoutes.ACCEPTED)) {
                return StubServer.fail("This ride can no longer be cancelled");
            }
            JsonObject data = new JsonObject();
            data.add("booking_id", booking.get("id"));
            data.add("booking_status", booking.get("booking_status"));
            return StubServer.ok(searching ? "Your ride request is cancelled" : "A driver has already accepted your ride", data);
        });
    }

    /** The checkout or booking of the list with this id, if it is the user's; else null. */
    static JsonObject find(List<JsonObject> items, String id, JsonObject user) {
        for (JsonObject item : items) {
            if (item.get("id").getAsString().equals(id) && item.get("user_id").equals(user.get("id"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * The payment options the user can choose, each {id, name, icon, card_id}: the card option once
     * per saved card (named with the card's number), the others with card_id "".
     */
    static List<JsonObject> paymentOptions(Store store, JsonObject user) {
        List<JsonObject> options = new ArrayList<>();
        for (JsonObject option : store.list("payment_options")) {
            if (!option.has("per_card")) {
                options.add(option(option, "", option.get("name").getAsString()));
                continue;
            }
            for (JsonObject card : WalletRoutes.cardsOf(store, user)) {
                options.add(option(option, card.get("id").getAsString(),
                        option.get("name").getAsString() + " " + card.get("card_number").getAsString()));
            }
        }
        return options;
    }

    private static JsonObject option(JsonObject option, String cardId, String name) {
        JsonObject item = new JsonObject();
        item.add("id", option.get("id"));
        item.addProperty("card_id", cardId);
        item.add("icon", option.get("icon"));
        item.addProperty("name", name);
        return item;
    }

    static JsonObject option(Store store, JsonObject user, String id, String cardId) {
        for (JsonObject option : paymentOptions(store, user)) {
            if (option.get("id").getAsString().equals(id) && option.get("card_id").getAsString().equals(cardId)) {
                return option;
            }
        }
        return null;
    }

    static void pay(JsonObject checkout, JsonObject option) {
        checkout.addProperty("payment_method_id", option.get("id").getAsString());
        checkout.add("card_id", option.get("card_id"));
        JsonObject selected = new JsonObject();
        selected.add("id", option.get("id"));
        selected.add("name", option.get("name"));
        checkout.add("selectedPaymentMethod", selected);
    }

    /** The nearest driver of the ride's area, service and vehicle not busy with an active booking, or null. */
    static JsonObject nearestDriver(Store store, JsonObject ride) {
        double latitude = ride.get("pickup_latitude").getAsDouble(), longitude = ride.get("pickup_longitude").getAsDouble();
        JsonObject nearest = null;
        for (JsonObject driver : store.list("drivers")) {
            boolean busy = false;
            for (JsonObject booking : store.bookings) {
                busy |= driver.get("id").equals(booking.get("driver_id")) && Store.ACTIVE_STATES.contains(booking.get("booking_status").getAsString());
            }
            if (!busy && driver.get("area").getAsString().equals(ride.get("area").getAsString())
                    && driver.get("vehicle_type").getAsString().equals(ride.get("vehicle_type").getAsString())
                    && driver.getAsJsonArray("service_types").contains(new JsonPrimitive(ride.get("service_type_id").getAsInt()))
                    && (nearest == null || HomeRoutes.distance(driver, latitude, longitude) < HomeRoutes.distance(nearest, latitude, longitude))) {
                nearest = driver;
            }
        }
        return nearest;
    }

    /** Sets the booking's status and notes when it did so. */
    public static void setStatus(JsonObject booking, String status) {
        booking.addProperty("booking_status", status);
        booking.getAsJsonObject("status_times").addProperty(status, System.currentTimeMillis());
    }

    /** The riders a fare is for: the seats posted for Pool (service 5), which is priced per seat; one for the others. */
    static int riders(String serviceType, String riders) {
        return !serviceType.equals("5") || riders.isEmpty() ? 1 : Math.max(1, Integer.parseInt(riders));
    }

    static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** The fare of a price card: base_fare, plus per_km for each km (0 for packages). */
    static JsonObject fare(Store store, JsonObject card) {
        for (JsonObject item : store.list("fares")) {
            if (item.get("price_card").equals(card.get("id"))) {
                return item;
            }
        }
        return null;
    }

    /** The epoch ms of the call's <prefix>_date (y/M/d) and <prefix>_time (HH:mm). */
    static long time(StubServer.Call call, String prefix) throws Exception {
        return new SimpleDateFormat("y/M/d HH:mm", Locale.ROOT).parse(call.get(prefix + "_date") + " " + call.get(prefix + "_time")).getTime();
    }

    static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
