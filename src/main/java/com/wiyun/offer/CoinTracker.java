/*
 * Sends each offer request through send. send gathers the common parameters on the caller's
 * thread: app id and key, user id and secret key, sandbox flag, extra infos and, when known, the
 * location. It then starts a thread that posts them, converts the JSON reply by event type and
 * posts an OfferEvent to the offer EventDispatcher. Type 6, the connect, is the only call that
 * changes state: it stores the returned uid and sk in AppCredentials, and every later request
 * carries them. Any failure, whether from the network, the status or a missing JSON field, becomes
 * a failed event.
 */
package com.wiyun.offer;

import android.location.Location;

import com.wiyun.offer.cache.CoinInfo;
import com.wiyun.offer.cache.Offer;
import com.wiyun.offer.cache.OfferResult;
import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.OfferEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The offer network's client. Each call is one POST to baseUrl + "/offer/" + its path on its own
 * thread, whose JSON answer is posted to the EventDispatcher as an OfferEvent of the call's type; a
 * failed request (no answer, or a status other than 200 with the error text in "error") is posted
 * with failed set and the error text as data.
 */
public class CoinTracker {
    /**
     * The offer network's address.
     */
    public static String baseUrl = "http://localhost:8080";

    /**
     * Sent with every request as sandbox=1 or sandbox=0.
     */
    private static boolean sandbox;

    static void setSandboxMode(boolean enabled) {
        sandbox = enabled;
    }

    static boolean isSandbox() {
        return sandbox;
    }

    /**
     * Event 6, data the CoinInfo. The answer also gives the user id and secret key.
     */
    static void init(String appId) {
        // This app_id replaces the one taken from AppCredentials, because call pairs are put into
        // the map after the common fields.
        send(6, "connect", "app_id", appId);
    }

    /**
     * Event 3, value the balance.
     */
    static void getCoins() {
        send(3, "coins");
    }

    /**
     * Event 4, param count.
     */
    static void useCoins(int count) {
        send(4, "use", "count", String.valueOf(count));
    }

    /**
     * Event 5, param count.
     */
    static void addCoins(int count) {
        send(5, "add", "count", String.valueOf(count));
    }

    /**
     * Event 2, params offer_id and event, data the OfferResult.
     */
    static void trackEvent(String offerId, String event) {
        send(2, "status", "offer_id", offerId, "event", event);
    }

    /**
     * Event 1, data the List of Offer that the answer carries for the "offers" page.
     */
    static void trackPage(String page) {
        send(1, "page_view", "page", page);
    }

    /**
     * pairs alternate name and value, so ("count", "5") adds one field. A name that matches a
     * common field replaces that field.
     */
    private static void send(final int type, final String path, String... pairs) {
        // Built on the caller's thread, so the request uses the credentials and location as they
        // are at call time, not when the thread runs.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", AppCredentials.getAppId());
        params.put("app_key", AppCredentials.getAppKey());
        params.put("uid", AppCredentials.getUserId());
        params.put("sk", AppCredentials.getSecretKey());
        params.put("wigame_id", WiOffer.getWiGameId());
        params.put("sandbox", sandbox ? "1" : "0");
        // The extra infos go as one field that holds their JSON text.
        params.put("extra", new JSONObject(WiOffer.getExtraInfos()).toString());
        Location location = AppCredentials.getLocation();
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("lng", String.valueOf(location.getLongitude()));
        }
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        // Each call gets its own thread, so replies can be posted in a different order from the
        // calls.
        new Thread() {
            @Override
            public void run() {
                // The event carries the request's parameters, so a listener can tell which call it
                // answers.
                OfferEvent event = new OfferEvent(type, params);
                try {
                    JSONObject answer = post(path, params);
                    switch (type) {
                    case 1:
                        JSONArray array = answer.getJSONArray("offers");
                        List<Offer> offers = new ArrayList<Offer>();
                        for (int i = 0; i < array.length(); i++) {
                            offers.add(Offer.fromJson(array.getJSONObject(i)));
                        }
                        event.data = offers;
                        break;
                    case 2:
                        // The reply's error field only marks the result. completed and bonus
                        // default to false and 0 when absent.
                        event.data = new OfferResult(answer.has("error"), answer.optBoolean("completed"), answer.optInt("bonus"));
                        break;
                    case 6:
                        // Stored before the event is posted, so listeners of event 6 and every
                        // later request see the new user.
                        AppCredentials.setUser(answer.getString("uid"), answer.getString("sk"));
                        event.data = new CoinInfo(answer.getString("type"), answer.getString("name"), answer.getInt("balance"),
                                answer.getInt("daily_limit"));
                        break;
                    default:
                        // Types 3, 4 and 5 (coins, use, add) put the integer balance in value and
                        // leave data null.
                        event.value = answer.getInt("balance");
                    }
                } catch (Exception e) {
                    // data may be null when the exception has no message.
                    event.failed = true;
                    event.data = e.getMessage();
                }
                EventDispatcher.getInstance().postEvent(event);
            }
        }.start();
    }

    /**
     * Setting doOutput makes HttpURLConnection send the request as a POST.
     */
    private static JSONObject post(String path, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Null values are skipped, because URLEncoder cannot encode null. HashMap keeps no
            // fixed order, so the field order can change between requests.
            if (param.getValue() == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/offer/" + path).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // A status other than 200 reads the error stream. The body must be JSON either way, or
            // the JSONObject constructor throws.
            JSONObject answer = new JSONObject(read(status == 200 ? conn.getInputStream() : conn.getErrorStream()));
            // optString gives an empty message when the error body has no error field.
            if (status != 200) throw new IOException(answer.optString("error"));
            return answer;
        } finally {
            // Releases the connection on success and on every exception.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
