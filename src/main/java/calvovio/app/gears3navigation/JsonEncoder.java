/*
 * Wraps a string map in a JSONObject, one string per key.
 */
package calvovio.app.gears3navigation;

import org.json.JSONObject;

import java.util.Map;

public class JsonEncoder {
    public static JSONObject toJson(Map<String, String> map) {
        return new JSONObject(map);
    }
}
