/*
 * Carries a refreshed user token and the response timestamp.
 */
package com.draronex.dcloud.result;

public class ResRefreshUserTokenResult extends BaseResult {

    public String UserToken;

    public long Timestamp;
}
