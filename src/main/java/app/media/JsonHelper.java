/*
 * Reads values from org.json arrays and objects without throwing to the caller. Each accessor
 * catches lookup, parse or type errors, prints the stack trace and returns a neutral default:
 * false, 0, null, an empty string or an empty array. The shared instance sits in the nested Holder
 * class, which the JVM initializes on first access.
 */
package app.media;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {

    public static final class Holder {
        public static final JsonHelper INSTANCE = new JsonHelper();
    }

    /**
     * The index is fixed at 2. A null array, a missing or JSON-null element, or an array with
     * fewer than three elements gives false, and so does a value that getBoolean rejects.
     */
    public final boolean getBooleanAt2(JSONArray json) {
        try {
            if (json == null || json.isNull(2) || 2 >= json.length()) {
                return false;
            }
            return json.getBoolean(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * isNull is true for negative and out-of-range indices, so those return 0 before the length
     * check is reached. Example: index 5 in a three-element array gives 0.
     */
    public final int getIntAt(JSONArray json, int index) {
        try {
            if (json == null || json.isNull(index) || index >= json.length()) {
                return 0;
            }
            return json.getInt(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Any exception is caught, so a first element that is not an object gives null.
     */
    public final JSONObject getFirstObject(JSONArray json) {
        try {
            if (json == null || json.isNull(0) || json.length() <= 0) {
                return null;
            }

            return json.getJSONObject(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final JSONObject getFirstObjectSafe(JSONArray json) {
        try {
            return getFirstObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final String getStringAt(JSONArray json, int index) {
        try {
            if (json == null || json.isNull(index) || index >= json.length()) {
                return "";
            }
            return json.getString(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Any failure gives a fresh empty array rather than a partly filled one: a null json, a
     * missing key, or a non-numeric element.
     */
    public final int[] getIntArray(JSONObject json, String key) {
        try {
            JSONArray array = json.getJSONArray(key);
            int len = array.length();
            int[] res = new int[len];
            for (int i = 0; i < len; i++) {
                res[i] = array.getInt(i);
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[0];
    }

    /**
     * Like getIntArray, any failure gives an empty array, never a partial one.
     */
    public final String[] getStringArray(JSONObject json, String key) {
        try {
            JSONArray array = json.getJSONArray(key);
            int len = array.length();
            String[] res = new String[len];
            for (int i = 0; i < len; i++) {
                res[i] = array.getString(i);
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /**
     * A missing key gives 0 without an exception. A null json throws inside the try and also ends
     * at 0.
     */
    public final int getIntField(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                return json.getInt(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A null json, an empty key, a missing key or a JSON null all give "", because isNull is true
     * for absent keys.
     */
    public final String getStringField(JSONObject json, String key) {
        try {
            if (json == null) {
                return "";
            }

            if (TextUtils.isEmpty(key)) {
                return "";
            }

            return json.isNull(key) ? "" : json.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Parses obj into a new JSONObject on every call. Unparsable text ends in the catch and gives
     * "".
     */
    public final String getStringFromJson(String obj, String key) {
        try {
            if (TextUtils.isEmpty(key)) {
                return "";
            }

            JSONObject json = new JSONObject(obj);
            return json.isNull(key) ? "" : json.optString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
