/*
 * Starts each server request as a Call thread that builds one HTTP request from baseUrl plus a
 * path, reads the reply and posts an EventMessage to the EventDispatcher. The public methods only
 * start the thread and return at once, and results reach listeners later on the dispatcher's
 * thread. Call subclasses differ only in how parse turns the JSON reply into data and in the sent
 * and done hooks. saveGame uses sent to report upload progress to WiGame, and login uses done to
 * end the sign-in.
 */
package com.wiyun.game;

import android.util.Base64;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventMessage;
import com.wiyun.game.model.entity.RechargeOption;
import com.wiyun.game.model.entity.RechargeResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The game, sign-in and billing servers' client. Each call is one HTTP request on a background
 * thread; its answer (JSON) is posted to the EventDispatcher as an EventMessage of the call's type.
 * A failure is failed = true with the error text as data.
 */
public class WiGameApi {
    /** Where the servers are. */
    public static String baseUrl = "http://localhost:8080";

    /** Type of refreshUser's answer (data: the player's balance). */
    public static final int EVENT_REFRESH_USER = 84;

    /**
     * Size in bytes of each upload slice and of the read buffer.
     */
    private static final int CHUNK = 4096;

    /**
     * One request: GET when the body is null, else a form POST. parse turns the answer into the
     * message's data.
     */
    private abstract static class Call extends Thread {
        private final int type;
        private final String path;
        private final String body;

        /**
         * type becomes the posted message's type. path is appended to baseUrl as it is, so a GET
         * query must already be encoded into it.
         */
        Call(int type, String path, String body) {
            this.type = type;
            this.path = path;
            this.body = body;
        }

        /**
         * Runs on the Call thread and only for a 200 reply. Anything it throws turns the message
         * into a failure that carries the exception's text.
         */
        abstract Object parse(JSONObject json) throws Exception;

        /** Called as the body goes out. */
        void sent(int done, int total) {
        }

        /** Called before the message is posted. */
        void done(boolean failed, Object data) {
        }

        /**
         * The whole request runs here and any failure is caught, so failed and data are always set
         * before the single post at the end.
         */
        public void run() {
            boolean failed;
            Object data;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                // Allows 15 seconds for connecting and for each read. A timeout lands in the catch
                // below as a failure.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (body != null) {
                    byte[] bytes = body.getBytes("UTF-8");
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Fixed-length mode streams the body instead of buffering all of it, so the
                    // flush after each slice can report progress as it is written. The length must
                    // match bytes exactly.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = conn.getOutputStream();
                    for (int off = 0; off < bytes.length; off += CHUNK) {
                        int n = Math.min(CHUNK, bytes.length - off);
                        out.write(bytes, off, n);
                        out.flush();
                        // Reports the running total after each slice. A 10000-byte body gives
                        // sent(4096, 10000), sent(8192, 10000) and sent(10000, 10000).
                        sent(off + n, bytes.length);
                    }
                    out.close();
                }
                int code = conn.getResponseCode();
                // For 4xx and 5xx codes getInputStream throws, so the error stream is read
                // instead. The error stream may be null when the server sent no body.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                String text = in == null ? "" : read(in);
                conn.disconnect();
                // Only exactly 200 counts as success. Any other code, even one below 400, is
                // reported as failed with the text from errorText.
                if (code != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    data = errorText(text, code);
                } else {
                    failed = false;
                    data = parse(new JSONObject(text));
                }
            } catch (Exception e) {
                failed = true;
                // Some exceptions have no message, so toString gives at least the exception's
                // class and data is never null.
                data = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // done runs before posting, so state it changes, such as WiGame's logging-in flag, is
            // already updated when listeners see the message.
            done(failed, data);
            EventDispatcher.getInstance().postEvent(new EventMessage(type, failed, data));
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[CHUNK];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Uses the reply's "error" field when the body is JSON that has one, so {"error":"bad card"}
     * gives bad card. Otherwise, including for an empty body, it falls back to the status, for
     * example HTTP 500.
     */
    private static String errorText(String text, int code) {
        try {
            return new JSONObject(text).getString("error");
        } catch (Exception e) {
            return "HTTP " + code;
        }
    }

    /** The form (or query) of name, value pairs; null values are left out. */
    private static String form(Object... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            // Arguments alternate name and value. Names go in unencoded, and values are encoded as
            // UTF-8 text through String.valueOf. So form("id", null, "amount", 2.5f) gives
            // amount=2.5, and form("id", null) gives an empty string.
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder turns a space into + and other reserved characters into %XX, so a b
                // becomes a+b.
                sb.append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Signs in as the player with this id; a null id asks for a new player. Sets WiGame's player.
     * Event 6, data: the player's id.
     */
    public static void login(String id) {
        // The flag is set before the thread starts, so isLoggingIn is true from the moment login
        // returns until done clears it.
        WiGame.setLoggingIn(true);
        // A null id is left out of the query, which leaves /game/login? with nothing after it.
        new Call(6, "/game/login?" + form("id", id), null) {
            Object parse(JSONObject json) throws Exception {
                String myId = json.getString("id");
                // The id is stored on the Call thread before the event is posted, so listeners of
                // event 6 can already read it from WiGame.
                WiGame.setMyId(myId);
                return myId;
            }

            // Clears the flag after both success and failure. A failed login leaves any earlier
            // player id unchanged.
            void done(boolean failed, Object data) {
                WiGame.setLoggingIn(false);
            }
        }.start();
    }

    /**
     * Stores a game save for the player (null: the current one), telling WiGame's clients how the
     * upload goes. Event 76, data: the save's name.
     */
    public static void saveGame(String userId, final String name, String description, byte[] blob, byte[] image) {
        // Null fields are dropped from the form, so a save without an image sends no image field
        // at all.
        String body = form("user_id", userId != null ? userId : WiGame.getMyId(), "name", name,
                "description", description, "blob", encode(blob), "image", encode(image));
        new Call(76, "/game/save", body) {
            private boolean started;

            Object parse(JSONObject json) {
                return name;
            }

            // total is the byte length of the whole encoded form, not of blob, because Base64
            // turns every 3 bytes into 4 characters and the other fields add more. The first slice
            // reports start and then progress, and later slices report progress only.
            void sent(int done, int total) {
                if (!started) {
                    started = true;
                    WiGame.notifySaveGameStart(name, total);
                }
                WiGame.notifySaveGameProgress(name, done);
            }
        }.start();
    }

    /**
     * NO_WRAP keeps line breaks out of the Base64 text. Null stays null, so form drops the field.
     */
    private static String encode(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Orders a game card recharge. Event 77, data: the order number. */
    public static void startCardRecharge(String cardType, String cardNumber, String cardPassword, int faceValue) {
        // faceValue goes through String.valueOf, so 50 is sent as 50. The card number and password
        // travel in the POST body.
        new Call(77, "/game/card_order", form("user_id", WiGame.getMyId(), "card_type", cardType,
                "card_number", cardNumber, "card_password", cardPassword, "face_value", faceValue)) {
            Object parse(JSONObject json) throws Exception {
                return json.getString("order_no");
            }
        }.start();
    }

    private static void startPageRecharge(int type, String path, String body) {
        new Call(type, path, body) {
            Object parse(JSONObject json) throws Exception {
                return json.getString("url");
            }
        }.start();
    }

    /** Event 78, data: the payment page's URL. */
    public static void startAlipayRecharge(float amount) {
        // amount is a float, so 10 is sent as 10.0.
        startPageRecharge(78, "/game/alipay", form("user_id", WiGame.getMyId(), "amount", amount));
    }

    /** Event 79, data: the payment page's URL. */
    public static void startMobileBankRecharge(float amount, String bankCode) {
        startPageRecharge(79, "/game/mobile_bank", form("user_id", WiGame.getMyId(), "amount", amount, "bank_code", bankCode));
    }

    /** Event 80, data: the payment page's URL. */
    public static void startPaypalRecharge(float amount) {
        startPageRecharge(80, "/game/paypal", form("user_id", WiGame.getMyId(), "amount", amount));
    }

    /** Event 82, data: the order's RechargeResult. */
    public static void queryRechargeResult(String orderNo) {
        // A GET with the order number in the query. RechargeResult then decides from the status
        // text whether the order is paid, failed or pending.
        new Call(82, "/game/order?" + form("order_no", orderNo), null) {
            Object parse(JSONObject json) throws Exception {
                return new RechargeResult(json.getString("status"));
            }
        }.start();
    }

    /** Event 83, data: the List of RechargeOption. */
    public static void getCardRechargeOptions() {
        new Call(83, "/game/card_options", null) {
            Object parse(JSONObject json) throws Exception {
                JSONArray array = json.getJSONArray("options");
                List<RechargeOption> options = new ArrayList<RechargeOption>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // An entry without name or card_type, or without an integer exchange_rate,
                    // makes getString or getInt throw. The whole event then fails instead of
                    // skipping that one option.
                    options.add(new RechargeOption(o.getString("name"), o.getString("card_type"), o.getInt("exchange_rate")));
                }
                return options;
            }
        }.start();
    }

    /** Event EVENT_REFRESH_USER, data: the player's balance (Integer). */
    public static void refreshUser(String id) {
        // The reply's balance must be an integer, and it is boxed to Integer as the message's
        // data.
        new Call(EVENT_REFRESH_USER, "/game/user?" + form("id", id), null) {
            Object parse(JSONObject json) throws Exception {
                return json.getInt("balance");
            }
        }.start();
    }
}
