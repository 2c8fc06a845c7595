/*
 * Upload target: integer type, key, region, sno and bucket name.
 */
package com.draronex.dcloud.result;

public class GetUploadUrlResult extends BaseResult {
    public int type;
    public String key;
    public String region;
    public String sno;
    public String bucketName;
}
