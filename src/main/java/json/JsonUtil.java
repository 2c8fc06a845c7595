package json;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of an object through fastjson.
 */
public final class JsonUtil {

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }
}
