/*
 * Holds English texts in a static map filled once when the class loads. get() returns null for an
 * unknown key, and keys whose text has %s are format strings needing one argument.
 */
package com.wiyun.offer;

import java.util.HashMap;
import java.util.Map;

/**
 * The offer part's own texts, by key.
 */
class StringResources {
    private static final Map<String, String> texts = new HashMap<String, String>();

    static {
        texts.put("back", "Back");
        texts.put("cancel", "Cancel");
        texts.put("weibao", "game coins");
        // Takes one argument; e.g. String.format with "game coins" gives "Earn free game coins".
        texts.put("default_title", "Earn free %s");
        texts.put("initializing", "Initializing, please try again later");
        texts.put("eject_sd_card", "The SD card is unmounted, please mount it");
        texts.put("no_sd_card", "No SD card found");
        texts.put("failed_init_wioffer", "Failed to open the offer database");
        texts.put("failed_get_offers", "Failed to get the offers");
        texts.put("exceed_limit", "You have reached today's offer limit");
        texts.put("already_downloading_one", "Another download is in progress");
        texts.put("downloading_x", "Downloading %s");
    }

    static String get(String key) {
        return texts.get(key);
    }
}
