package com.velvalin.eapgooglemaps;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the UI strings that the host app hands over as a JSON object, keyed like "FRENCHSIDE".
 */
public class Settings {

    private static Settings instance;

    public HashMap<String, String> locals = new HashMap<String, String>();

    public static synchronized Settings sharedInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Replaces locals with the strings of the given JSON object. Throws when the JSON is missing or
     * malformed, and locals then keeps its earlier strings.
     */
    public void jsonToMap(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.getString(key));
        }
        locals = map;
    }
}
