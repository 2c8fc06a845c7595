package com.draronex.appcore.diagnosis.biz;

import java.io.Serializable;

/**
 * A CALL_APP_SERVICE request as the package sends it in JSON:
 * {"version":1,"type":1,"body":{"type":0,"children":{...}}}. type picks set, get or simple UI,
 * body.type the handler, and children carries that handler's arguments.
 */
public class CallAppServiceInput<T> implements Serializable {
    public int version;
    public int type;
    public Body<T> body;

    public static class Body<T> implements Serializable {
        public int type;
        public T children;
    }
}
