package unnamed;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Builds the JSON of a report: nested maps become objects and lists become arrays.
 */
public class JsonBuilder {

    public static JSONObject build(HashMap<String, Object> map) {
        // JSONObject converts nested maps and collections itself; a null key throws.
        return new JSONObject(map);
    }
}
