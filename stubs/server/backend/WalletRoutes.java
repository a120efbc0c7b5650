// Stand-in backend routes (see StubServer) for the user's cards and wallet (BookingRoutes lists a card option per saved card). All need the token.
//   save-card           (SEND_STRIPE_TOKEN) token -> saves the card the card service's token stands for
//                       ("tok_<last4>_<MMYY>_<random>"); another form, or a token already used -> result 0
//   cards               (VIEW_CARDS) -> data [{id, card_number, exp_month, exp_year}] of the user's cards
//   card/delete         (DELETE_CARD) card_id -> removes the user's card; another's or none -> result 0
//   wallet/transaction  (WALLET_BALANCE, LOAD_MORE_TRANSACTION) page (1 when absent) -> wallet_balance, data
//                       [{amount, narration, date}] newest first, PAGE_SIZE a page, next_page_url ("" on the last)
//   wallet/addMoney     (ADD_MONEY_IN_WALLET) amount above 0 -> a transaction raising the balance
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WalletRoutes {

    static final int PAGE_SIZE = 10;
    private static final Pattern TOKEN = Pattern.compile("tok_(\\d{4})_(\\d{2})(\\d{2})_\\w+");

    static void register(StubServer server) {
        Store store = server.store;
        String path = "/public/api/user/";

        server.on(path + "save-card", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            Matcher token = TOKEN.matcher(call.get("token"));
            if (!token.matches()) {
                return StubServer.fail("The card could not be verified");
            }
            for (JsonObject card : store.list("cards")) {
                if (card.get("token").getAsString().equals(call.get("token"))) {
                    return StubServer.fail("This card token has already been used");
                }
            }
            JsonObject card = new JsonObject();
            card.addProperty("id", nextId(store.list("cards")));
            card.add("user_id", call.user.get("id"));
            card.addProperty("token", call.get("token"));
            card.addProperty("card_number", "**** " + token.group(1));
            card.addProperty("exp_month", token.group(2));
            card.addProperty("exp_year", token.group(3));
            store.data.getAsJsonArray("cards").add(card);
            return StubServer.ok("Card saved");
        });

        server.on(path + "cards", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            JsonArray cards = new JsonArray();
            for (JsonObject card : cardsOf(store, call.user)) {
                JsonObject item = card.deepCopy();
                item.remove("token");
                item.remove("user_id");
                cards.add(item);
            }
            return StubServer.ok("Cards", cards);
        });

        server.on(path + "card/delete", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            for (JsonObject card : cardsOf(store, call.user)) {
                if (card.get("id").getAsString().equals(call.get("card_id"))) {
                    store.data.getAsJsonArray("cards").remove(card);
                    return StubServer.ok("Card deleted");
                }
            }
            return StubServer.fail("No such card");
        });

        server.on(path + "wallet/transaction", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            List<JsonObject> mine = new ArrayList<>();
            double balance = 0;
            for (JsonObject transaction : store.list("wallet_transactions")) {
                if (transaction.get("user_id").equals(call.user.get("id"))) {
                    mine.add(transaction);
                    balance += transaction.get("amount").getAsDouble();
                }
            }
            Collections.reverse(mine);
            int page = call.get("page").isEmpty() ? 1 : Integer.parseInt(call.get("page"));
            JsonArray data = new JsonArray();
            for (JsonObject transaction : mine.subList(Math.min(mine.size(), (page - 1) * PAGE_SIZE), Math.min(mine.size(), page * PAGE_SIZE))) {
                JsonObject item = new JsonObject();
                item.addProperty("amount", String.format(Locale.US, "%.2f", transaction.get("amount").getAsDouble()));
                item.add("narration", transaction.get("narration"));
                item.add("date", transaction.get("date"));
                data.add(item);
            }
            JsonObject reply = StubServer.ok("Wallet", data);
            reply.addProperty("wallet_balance", String.format(Locale.US, "%.2f", balance));
            reply.addProperty("next_page_url", page * PAGE_SIZE < mine.size()
                    ? "https://www.ridehub.example" + path + "wallet/transaction?page=" + (page + 1) : "");
            return reply;
        });

        server.on(path + "wallet/addMoney", call -> {
            if (call.user == null) {
                return StubServer.fail(StubServer.NOT_LOGGED_IN);
            }
            double amount;
            try {
                amount = call.number("amount");
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (!(amount > 0)) {
                return StubServer.fail("Enter an amount above 0");
            }
            JsonObject transaction = new JsonObject();
            transaction.addProperty("id", nextId(store.list("wallet_transactions")));
            transaction.add("user_id", call.user.get("id"));
            transaction.addProperty("amount", amount);
            transaction.addProperty("narration", "Money added");
            transaction.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            store.data.getAsJsonArray("wallet_transactions").add(transaction);
            return StubServer.ok(String.format(Locale.US, "%.2f added to your wallet", amount));
        });
    }

    static List<JsonObject> cardsOf(Store store, JsonObject user) {
        List<JsonObject> cards = new ArrayList<>();
        for (JsonObject card : store.list("cards")) {
            if (card.get("user_id").equals(user.get("id"))) {
                cards.add(card);
            }
        }
        return cards;
    }

    static int nextId(List<JsonObject> items) {
        int id = 0;
        for (JsonObject item : items) {
            id = Math.max(id, item.get("id").getAsInt());
        }
        return id + 1;
    }
}
