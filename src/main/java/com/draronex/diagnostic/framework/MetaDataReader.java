/*
 * Reads values from this application's manifest meta-data through the package manager and keeps
 * each value it finds in a static map. Every getter checks its map first and only then loads the
 * meta-data bundle for its own package. Plain strings and ints are returned as stored. The Base64
 * getters decode the value, and the two-argument form also parses the result as JSON and returns
 * one field. Failures are printed and reported as null, or as -1 for ints.
 */
package com.draronex.diagnostic.framework;

import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

public final class MetaDataReader {
  /**
   * One map serves the other getters, keyed by the bare key, or by key plus field in the two-argument
   * form; the one-argument getBase64String keeps its decoded values in a map of their own. Only
   * found values are stored, so a miss queries the package manager again on every call.
   */
  public static final HashMap cache = new HashMap();

  /**
   * Holds the decoded values from the one-argument getBase64String, so they never share entries
   * with the raw strings that getString stores under the same key in cache.
   */
  private static final HashMap base64Cache = new HashMap();

  public static final String getBase64String(String key, String field) {
    if (cache.get(key + field) != null)
      return (String)cache.get(key + field); 
    try {
      // Flag 128 is PackageManager.GET_META_DATA; without it the metaData field is not filled in.
      BaseBundle bundle = AppContext.getContext().getPackageManager().getApplicationInfo(AppContext.getContext().getPackageName(), 128).metaData;
      if (bundle != null) {
        // the meta-data value is a Base64-encoded JSON object of string pairs
        Map<String, String> map = (Map<String, String>)JSON.parseObject(new String(Base64.decode(bundle.getString(key, ""), 0)), new TypeReference<Map<String, String>>() {
            
            });
        // An empty map or a missing or empty field is not cached and yields null; a decode or
        // parse failure lands in the catch and also yields null.
        if (!ArrayUtil.isNullOrEmpty(map)) {
          String value = map.get(field);
          if (!TextUtils.isEmpty(value)) {
            cache.put(key + field, value);
            return value;
          } 
        } 
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    return null;
  }

  public static final String getBase64String(String key) {
    if (base64Cache.get(key) != null)
      return (String)base64Cache.get(key); 
    try {
      BaseBundle bundle = AppContext.getContext().getPackageManager().getApplicationInfo(AppContext.getContext().getPackageName(), 128).metaData;
      if (bundle != null) {
        String value = new String(Base64.decode(bundle.getString(key, ""), 0));
        if (!TextUtils.isEmpty(value)) {
          base64Cache.put(key, value);
          return value;
        } 
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    return null;
  }

  public static final int getInt(String key) {
    if (cache.get(key) instanceof Integer)
      return ((Integer)cache.get(key)).intValue(); 
    try {
      BaseBundle bundle = AppContext.getContext().getPackageManager().getApplicationInfo(AppContext.getContext().getPackageName(), 128).metaData;
      if (bundle != null) {
        // -1 is both the default and the not-found value, so a meta-data int of -1 is never cached
        // and reads back as not found on every call.
        int i = bundle.getInt(key, -1);
        if (i != -1) {
          cache.put(key, Integer.valueOf(i));
          return i;
        } 
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    return -1;
  }

  public static final String getString(String key) {
    // Because of the instanceof check, an Integer that getInt cached under the same key is skipped
    // and the bundle is read again.
    if (cache.get(key) instanceof String)
      return (String)cache.get(key); 
    try {
      BaseBundle bundle = AppContext.getContext().getPackageManager().getApplicationInfo(AppContext.getContext().getPackageName(), 128).metaData;
      if (bundle != null) {
        String value = bundle.getString(key, "");
        if (!TextUtils.isEmpty(value)) {
          cache.put(key, value);
          return value;
        } 
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    return null;
  }
}
