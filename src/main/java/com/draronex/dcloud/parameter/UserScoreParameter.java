/*
 * Score submission that getParameters turns into a string map for a form request.
 */
package com.draronex.dcloud.parameter;

import java.util.HashMap;
import java.util.Map;

public class UserScoreParameter extends BaseParameter {
    public String key;
    public Double score;
    public String user_name;
    public String descri;

    public Map<String, String> getParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("key", this.key);
        // A null score becomes an empty string, and 4.5 becomes "4.5". The other fields stay null
        // if unset.
        params.put("score", this.score != null ? this.score + "" : "");
        params.put("user_name", this.user_name);
        params.put("descri", this.descri);
        return params;
    }
}
