/*
 * Carries one JSON value as either an object or an array.
 */
package telleRa;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JsonPayload {
    public JSONObject jsonObject = null;
    public JSONArray jsonArray = null;
}
