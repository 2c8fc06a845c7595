/*
 * Session request naming a Region, Bucket and Key plus an extra Params string.
 */
package com.draronex.dcloud.parameter;

public class GetAuthFileParameter extends SessionParameter {
    public String Region;
    public String Bucket;
    public String Key;
    public String Params;
}
