package com.draronex.dcloud.result;

/**
 * 车系下的ECU/文件列表请求结果
 */

public class EcuListFileResult extends BaseResult {
    /**
     * The field names match the server keys exactly, snake_case included, so renaming any of them
     * stops binding.
     */
    public String parent_abs_path;  // 父对象绝对路径
    public String marker;           // 当前分页标记
    public String nextMarker;       // 下一分页标记
    public Integer maxKeys;         // 最大条数
    public CommonPrefixes[] commonPrefixes;   // 对象路径匹配ID集合 (下一级目录)
    public ObjectSummary[] objectSummaries;   // OSS对象列表(目录级对象)

    /**
     * Boxed fields stay null when the object leaves them out.
     */
    public static class ObjectSummary extends BaseResult {
        public Double score;        // 评分
        public Integer download_count;   // 下载量
        public String name;         // 展示用的文件名
        public String md5;          // MD5
        public Long size;           // 文件大小
        public String lastModified; // 最后一次更新时间
        public String url;          // 绝对路径
        /**
         * Not sent by the server. It stays null until the local code sets it.
         */
        public Boolean localExists; // (本地判断)是否已下载到本地
        public Integer use_count;   // 使用量
        public String parent_abs_path;// 父节点绝对路径
    }

    public static class CommonPrefixes extends BaseResult {       // 符合条件的对象集合
        public String id;           // 文件夹ID
        public String url;          // 绝对路径
        public String name;         // 文件夹名称
        public String parent_abs_path;// 父节点绝对路径
    }
}
