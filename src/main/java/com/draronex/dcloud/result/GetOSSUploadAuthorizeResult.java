/*
 * OSS upload authorization strings: policy, policy text, signature and access key ID.
 */
package com.draronex.dcloud.result;

public class GetOSSUploadAuthorizeResult extends BaseResult {
    public String policy;
    public String signature;
    public String policyText;
    public String OSSAccessKeyId;
}
