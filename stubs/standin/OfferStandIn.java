/*
 * A plain stand-in, part of StandInServer: the offer network's answers, under /offer/. It keeps the
 * app's coin, each player's balance and completed offers, and the offers that a test adds, in
 * memory. CoinTracker POSTs form parameters (app_id, app_key, uid, sk, wigame_id, sandbox, extra,
 * lat, lng and the call's own) and gets JSON; a refused call gets status 400 and {"error": text}.
 *   connect            -> type, name, balance, daily_limit, uid (a new one when none), sk
 *   coins              -> balance
 *   use / add (count)  -> balance; 400 for a count below 1 or above the balance
 *   status (offer_id, event) -> "install" completes the offer and credits its bonus:
 *                         completed, bonus; an unknown or already completed offer: error
 *   page_view (page)   -> offers, for page=offers
 * GET /offer/page?app_key=... is the offer page; GET /offer/pkg/<package>.apk a package's bytes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OfferStandIn {
    /** The size of every package file. */
    public static final int PACKAGE_SIZE = 6000;

    private static final String PAGE = "<html><body><div id='list'></div><script>\n"
            + "var list = [];\n"
            + "function take(i) { var o = list[i];"
            + " wioffer.click_offer(o.id, o.name, o.url, '' + o.icon, '' + o.poster, o.size, o.pkg); }\n"
            + "function wioffer_response(name, status, data) {\n"
            + "  if (name != 'offers') return;\n"
            + "  list = data; var html = '';\n"
            + "  for (var i = 0; i < data.length; i++) html += '<p><button onclick=\"take(' + i + ')\"'"
            + " + (data[i].finished ? ' disabled' : '') + '>' + data[i].name + ' +' + data[i].bonus + '</button></p>';\n"
            + "  document.getElementById('list').innerHTML = html;\n"
            + "}\n"
            + "wioffer.offers();\n"
            + "</script></body></html>";

    private final StandInServer owner;
    private String coinType = "coin";
    private String coinName = "Gold";
    private int dailyLimit;
    private final Map<String, String> offers = new LinkedHashMap<String, String>();
    private final Map<String, Integer> bonuses = new HashMap<String, Integer>();
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private final Set<String> completed = new HashSet<String>();
    private Map<String, String> lastParams;
    private int users;

    OfferStandIn(StandInServer owner) {
        this.owner = owner;
    }

    /**
     * Sets the coin that connect answers.
     */
    public synchronized void setCoin(String type, String name, int dailyLimit) {
        coinType = type;
        coinName = name;
        this.dailyLimit = dailyLimit;
    }

    /**
     * Adds an offer named as its id: a market link, or a direct link to its package file here.
     * Type 1 is an offer to install the package.
     */
    public synchronized void addOffer(String id, String pkg, int type, int bonus, boolean market) {
        String url = market ? "market://details?id=" + pkg : owner.baseUrl() + "/offer/pkg/" + pkg + ".apk";
        offers.put(id, "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"pkg\":\"" + pkg + "\",\"url\":\"" + url
                + "\",\"icon\":1,\"poster\":1,\"size\":" + PACKAGE_SIZE + ",\"type\":" + type + ",\"bonus\":" + bonus + "}");
        bonuses.put(id, bonus);
    }

    /**
     * The parameters of the last request from CoinTracker.
     */
    public synchronized Map<String, String> lastParams() {
        return lastParams;
    }

    void register(HttpServer server) {
        server.createContext("/offer/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring("/offer/".length());
                Map<String, String> params = StandInServer.params(exchange);
                if (path.equals("page")) {
                    StandInServer.replyText(exchange, 200, "text/html", PAGE);
                } else if (path.startsWith("pkg/")) {
                    StandInServer.reply(exchange, 200, "application/vnd.android.package-archive", new byte[PACKAGE_SIZE]);
                } else {
                    // a refused call's answer is the error alone; a status result's error is part of it
                    String answer = answer(path, params);
                    StandInServer.replyText(exchange, answer.startsWith("{\"error\"") ? 400 : 200, "application/json", answer);
                }
            }
        });
    }

    private synchronized String answer(String path, Map<String, String> params) {
        lastParams = params;
        String uid = params.get("uid");
        if (path.equals("connect") && uid == null) {
            uid = "u" + (++users);
        }
        String wigameId = params.get("wigame_id");
        String player = wigameId == null || wigameId.length() == 0 ? uid : wigameId;
        int balance = balances.containsKey(player) ? balances.get(player) : 0;
        if (path.equals("connect")) {
            return "{\"type\":\"" + coinType + "\",\"name\":\"" + coinName + "\",\"balance\":" + balance + ",\"daily_limit\":"
                    + dailyLimit + ",\"uid\":\"" + uid + "\",\"sk\":\"sk-" + uid + "\"}";
        }
        if (path.equals("use") || path.equals("add")) {
            int count = Integer.parseInt(params.get("count"));
            if (count < 1) return "{\"error\":\"bad count\"}";
            if (path.equals("use") && count > balance) return "{\"error\":\"not enough coins\"}";
            balance += path.equals("use") ? -count : count;
            balances.put(player, balance);
        }
        if (path.equals("status")) {
            String oid = params.get("offer_id");
            if (!offers.containsKey(oid)) return "{\"completed\":false,\"error\":\"no such offer\"}";
            if (!"install".equals(params.get("event"))) return "{\"completed\":false}";
            if (!completed.add(player + "/" + oid)) return "{\"completed\":false,\"error\":\"offer already completed\"}";
            balances.put(player, balance + bonuses.get(oid));
            return "{\"completed\":true,\"bonus\":" + bonuses.get(oid) + "}";
        }
        if (path.equals("page_view")) {
            StringBuilder list = new StringBuilder();
            for (String offer : offers.values()) {
                list.append(list.length() == 0 ? "" : ",").append(offer);
            }
            return "{\"offers\":[" + list + "]}";
        }
        return "{\"balance\":" + balance + "}";
    }
}
