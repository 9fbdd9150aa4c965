/*
 * A plain stand-in, part of StandInServer: the game, sign-in and billing servers' answers to
 * WiGameApi, under /game/. Sign-in: any player id logs in, no id gets a new one. Saves are kept.
 * Card options come from this stand-in's own list. Billing answers unpaid: an order stays pending
 * unless a test's own call (markPaid, markFailed) settles it; the payment pages are its own.
 * Balances are kept per player. A test can make logins, saves or the card options fail.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameStandIn {
    /** A card or payment page order. method: "card", "alipay", "mobile_bank" or "paypal". */
    public static class Order {
        public String orderNo, method, player, cardType, cardNumber, cardPassword, bankCode;
        public int faceValue;
        public double amount;
        public String status = "pending";
        public int queries;
    }

    /** A kept save. */
    public static class Save {
        public String player, name, description;
        public byte[] blob, image;
    }

    private final StandInServer owner;
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private final Map<String, Save> saves = new HashMap<String, Save>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final List<Object[]> cardOptions = new ArrayList<Object[]>();
    private String loginError, saveError, optionsError;
    private String lastOrderNo;
    private int nextId = 1;

    GameStandIn(StandInServer owner) {
        this.owner = owner;
        addCardOption("Mobile card", "mobile", 10);
        addCardOption("Unicom card", "unicom", 9);
    }

    void register(HttpServer server) {
        server.createContext("/game/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = StandInServer.params(exchange);
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/game/pay/page")) {
                    StandInServer.replyText(exchange, 200, "text/html; charset=utf-8",
                            "<html><body><h1>Pay order " + p.get("order_no") + "</h1></body></html>");
                    return;
                }
                Object answer;
                try {
                    synchronized (GameStandIn.this) {
                        answer = answer(path.substring("/game/".length()), p);
                    }
                    if (answer instanceof String) {
                        answer = new JSONObject().put("error", answer);
                        StandInServer.replyText(exchange, 400, "application/json", answer.toString());
                    } else {
                        StandInServer.replyText(exchange, 200, "application/json", answer.toString());
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    /** The answer's JSON, or the error text. */
    private Object answer(String call, Map<String, String> p) throws JSONException {
        String player = p.get("user_id");
        if (call.equals("login")) {
            if (loginError != null) return loginError;
            String id = p.get("id");
            if (id == null || id.length() == 0) id = "player" + nextId++;
            if (!balances.containsKey(id)) balances.put(id, 0);
            return new JSONObject().put("id", id).put("balance", balances.get(id));
        } else if (call.equals("user")) {
            Integer balance = balances.get(p.get("id"));
            if (balance == null) return "unknown player";
            return new JSONObject().put("balance", balance);
        } else if (call.equals("save")) {
            if (saveError != null) return saveError;
            if (!balances.containsKey(player)) return "unknown player";
            if (p.get("name") == null || p.get("blob") == null) return "name and blob needed";
            Save save = new Save();
            save.player = player;
            save.name = p.get("name");
            save.description = p.get("description");
            save.blob = Base64.getDecoder().decode(p.get("blob"));
            save.image = p.get("image") == null ? null : Base64.getDecoder().decode(p.get("image"));
            saves.put(player + "/" + save.name, save);
            return new JSONObject().put("ok", true);
        } else if (call.equals("card_options")) {
            if (optionsError != null) return optionsError;
            JSONArray array = new JSONArray();
            for (Object[] o : cardOptions) {
                array.put(new JSONObject().put("name", o[0]).put("card_type", o[1]).put("exchange_rate", o[2]));
            }
            return new JSONObject().put("options", array);
        } else if (call.equals("order")) {
            Order order = orders.get(p.get("order_no"));
            if (order == null) return "unknown order";
            order.queries++;
            return new JSONObject().put("status", order.status);
        }
        Order order = new Order();
        order.method = call;
        order.player = player;
        if (call.equals("card_order")) {
            order.method = "card";
            order.cardType = p.get("card_type");
            order.cardNumber = p.get("card_number");
            order.cardPassword = p.get("card_password");
            order.faceValue = parseInt(p.get("face_value"));
            if (rate(order.cardType) == 0) return "unknown card type";
            if (empty(order.cardNumber) || empty(order.cardPassword) || order.faceValue <= 0) return "card details needed";
        } else if (call.equals("alipay") || call.equals("mobile_bank") || call.equals("paypal")) {
            order.bankCode = p.get("bank_code");
            try {
                order.amount = Double.parseDouble(p.get("amount"));
            } catch (RuntimeException e) {
                return "amount needed";
            }
            if (order.amount < 1) return "amount below 1";
            if (call.equals("mobile_bank") && empty(order.bankCode)) return "bank needed";
        } else {
            return "no such call: " + call;
        }
        order.orderNo = "order" + nextId++;
        orders.put(order.orderNo, order);
        lastOrderNo = order.orderNo;
        if (order.method.equals("card")) return new JSONObject().put("order_no", order.orderNo);
        return new JSONObject().put("url", payPageUrl(order.orderNo));
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private int rate(String cardType) {
        for (Object[] o : cardOptions) {
            if (o[1].equals(cardType)) return (Integer) o[2];
        }
        return 0;
    }

    /** The payment page of an order, served by this stand-in. */
    public String payPageUrl(String orderNo) {
        return owner.baseUrl() + "/game/pay/page?order_no=" + orderNo;
    }

    // What a test calls.

    public synchronized void addCardOption(String name, String cardType, int exchangeRate) {
        cardOptions.add(new Object[] {name, cardType, exchangeRate});
    }

    public synchronized void clearCardOptions() {
        cardOptions.clear();
    }

    /** Logins, saves or card options loads fail with this error text from now on; null ends it. */
    public synchronized void failLogins(String error) {
        loginError = error;
    }

    public synchronized void failSaves(String error) {
        saveError = error;
    }

    public synchronized void failCardOptions(String error) {
        optionsError = error;
    }

    public synchronized String lastOrderNo() {
        return lastOrderNo;
    }

    public synchronized Order order(String orderNo) {
        return orders.get(orderNo);
    }

    /** Marks the order paid and credits its coins to the player. */
    public synchronized void markPaid(String orderNo) {
        Order order = orders.get(orderNo);
        order.status = "paid";
        int coins = order.method.equals("card") ? order.faceValue * rate(order.cardType)
                : (int) (order.amount * (order.method.equals("alipay") ? 190 : 200));
        Integer balance = balances.get(order.player);
        if (balance != null) balances.put(order.player, balance + coins);
    }

    public synchronized void markFailed(String orderNo) {
        orders.get(orderNo).status = "failed";
    }

    public synchronized Integer balance(String player) {
        return balances.get(player);
    }

    public synchronized Save save(String player, String name) {
        return saves.get(player + "/" + name);
    }
}
