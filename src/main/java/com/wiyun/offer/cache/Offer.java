/*
 * Moves one offer between three forms: fromCursor reads a row by column position, fromJson reads
 * the server's keys, and toJson writes a list back for the page with finished added.
 * putInsertValues and putUpdateValues write the table columns; the insert adds the id, the status
 * and a cleared pending flag to what an update writes. Status is only filled from the table and
 * finished only through its setter, so fromJson leaves both at their defaults.
 */
package com.wiyun.offer.cache;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An offer of the list: from the server's JSON, the page's click, or a row of the offer table.
 * Type 1 or less is an offer to install a package.
 */
public class Offer {
    private String id;
    private String name;
    private String packageName;
    private String packageUrl;
    private int icon;
    private int poster;
    private int size;
    private int type;
    private int bonus;
    private int status;
    /**
     * Not stored in the table; set by the caller and written out only by toJson.
     */
    private boolean finished;

    /**
     * Reads a row whose columns are OfferValues.COLUMNS.
     */
    public static Offer fromCursor(Cursor cursor) {
        // Positions follow OfferValues.COLUMNS exactly, so reordering that array breaks this
        // mapping; index 9 is status.
        Offer offer = new Offer();
        offer.id = cursor.getString(0);
        offer.name = cursor.getString(1);
        offer.packageName = cursor.getString(2);
        offer.packageUrl = cursor.getString(3);
        offer.icon = cursor.getInt(4);
        offer.poster = cursor.getInt(5);
        offer.size = cursor.getInt(6);
        offer.type = cursor.getInt(7);
        offer.bonus = cursor.getInt(8);
        offer.status = cursor.getInt(9);
        return offer;
    }

    public static Offer fromJson(JSONObject json) throws JSONException {
        // A missing key throws JSONException, so no partial offer is returned; status stays 0 and
        // finished false.
        Offer offer = new Offer();
        offer.id = json.getString("id");
        offer.name = json.getString("name");
        offer.packageName = json.getString("pkg");
        offer.packageUrl = json.getString("url");
        offer.icon = json.getInt("icon");
        offer.poster = json.getInt("poster");
        offer.size = json.getInt("size");
        offer.type = json.getInt("type");
        offer.bonus = json.getInt("bonus");
        return offer;
    }

    /**
     * The list as the page reads it: fromJson's keys and "finished".
     */
    public static String toJson(List<Offer> offers) {
        JSONArray array = new JSONArray();
        for (Offer offer : offers) {
            // Values keep their Java types, so the page sees numbers and a boolean, e.g.
            // {"bonus":5,"finished":false,...}.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", offer.id);
            map.put("name", offer.name);
            map.put("pkg", offer.packageName);
            map.put("url", offer.packageUrl);
            map.put("icon", offer.icon);
            map.put("poster", offer.poster);
            map.put("size", offer.size);
            map.put("type", offer.type);
            map.put("bonus", offer.bonus);
            map.put("finished", offer.finished);
            array.put(new JSONObject(map));
        }
        return array.toString();
    }

    /**
     * For a new row: oid, the update columns, status and pending false; the table's ak, sk and uid
     * are not set here.
     */
    public void putInsertValues(ContentValues values) {
        values.put("oid", id);
        // Shares the column writes with updates, so a field added in putUpdateValues reaches both.
        putUpdateValues(values);
        values.put("status", status);
        values.put("pending", false);
    }

    /**
     * Leaves oid, status and pending alone, so updating from fresh server JSON keeps the stored
     * status and pending flag.
     */
    public void putUpdateValues(ContentValues values) {
        values.put("name", name);
        values.put("pkg", packageName);
        values.put("url", packageUrl);
        values.put("icon", icon);
        values.put("poster", poster);
        values.put("size", size);
        values.put("type", type);
        values.put("bonus", bonus);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setPoster(int poster) {
        this.poster = poster;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public int getBonus() {
        return bonus;
    }

    public int getStatus() {
        return status;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
