/*
 * Session reply wrapping one Data object that holds an OSS URL, bucket, file key, uid, a boxed
 * expire value, a date and a grant type.
 */
package com.draronex.dcloud.result;

import java.io.Serializable;

public class OSSBaseModel extends SessionResult {
    public OSSBaseModelData Data;

    public static class OSSBaseModelData implements Serializable {
        public String url;
        public String bucket;
        public String file_key;
        public String uid;
        public Long expire;
        public String date;
        public String grant_type;
    }
}
