/*
 * Holds upload request types as nested classes, and the outer class adds no fields.
 * PostUploadFileParameter and CheckUploadParameter turn their fields into maps by key, while the
 * request and custom upload types hold only plain fields.
 */
package com.draronex.dcloud.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadFileParameter extends BaseParameter {
    public static class ReqUploadFileParameter {
        public String openid;
        public String path;
        public boolean if_private;
    }
    public static class CustomUploadFileParameter {
        public String path;
        public String savePath;
    }
    public static class PostUploadFileParameter {
        public String md5;
        public String openid;
        public String sno;
        public String url;
        public String src_file_name;
        public String source;
        public boolean if_private;

        /**
         * Each field goes in under its own name, and null fields are stored as null values.
         * if_private becomes the text "true" or "false".
         */
        public Map<String, String> getParameters() {
            Map<String, String> params = new HashMap<>();
            params.put("md5", md5);
            params.put("openid", openid);
            params.put("sno", sno);
            params.put("url", url);
            params.put("src_file_name", src_file_name);
            params.put("source", source);
            // Adding an empty string turns the boolean into its text form.
            params.put("if_private", if_private+"");

            return params;
        }
    }

    public static class CheckUploadParameter {
        public String sno;
        public List<String> objectNames;

        /**
         * The list is put in as it is, not as text, so the map holds Object values.
         */
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("sno", sno);
            params.put("objectNames", objectNames);
            return params;
        }
    }
}
