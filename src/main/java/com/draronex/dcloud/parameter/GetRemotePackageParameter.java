/*
 * Describes a remote package query and decides whether two queries are the same. PackVersions is a
 * public array, while a separate private map from package code to version is filled only through
 * setVersion, and compare checks item1's array against item2's map. The two are not synced, so the
 * object passed as item2 needs setVersion called for each of its packages. Ticket, CultureInfo and
 * Server are inherited fields.
 */
package com.draronex.dcloud.parameter;

import android.text.TextUtils;

import com.draronex.dcloud.model.PackVersion;

import java.util.HashMap;

public class GetRemotePackageParameter extends TicketParameter {
    public String ProductSN;
    public String LanguageCode;
    public String VersionModification;
    public int Func;  //协议功能
    public Integer NumPerCode;
    public Integer AppPartialCode;
    public int AppPartialFlag;
    public PackVersion[] PackVersions;
    public boolean AllowPreOutOfDate;

    /**
     * VersionModification starts as NOSO unless the caller replaces it.
     */
    public GetRemotePackageParameter() {
        VersionModification = "NOSO";
    }

    /**
     * Package code to version; a later setVersion with the same code replaces the earlier version.
     */
    private HashMap<String, String> hashMap = new HashMap<>();

    public int getPackSize() {
        return hashMap.size();
    }

    public void setVersion(String code, String version) {
        hashMap.put(code,version);
    }

    /**
     * False when the code is absent or mapped to null; otherwise the stored version must equal the
     * given one exactly.
     */
    public boolean isContain(String code, String version) {
        if (hashMap.get(code) == null) {
            return false;
        }
        return TextUtils.equals(hashMap.get(code), version);
    }

    /**
     * True only when both objects are non-null, ProductSN, LanguageCode, Ticket, CultureInfo and
     * Server are equal, both NumPerCode and both AppPartialCode are non-null and equal,
     * AppPartialFlag matches, and both PackVersions arrays are non-null with equal length. Func,
     * VersionModification and AllowPreOutOfDate are not compared.
     */
    public static boolean compare(GetRemotePackageParameter item1, GetRemotePackageParameter item2) {
        if (item1 != null && item2 != null) {
            if (TextUtils.equals(item1.ProductSN, item2.ProductSN) && TextUtils.equals(item1.LanguageCode, item2.LanguageCode)
                    && TextUtils.equals(item1.Ticket, item2.Ticket) && TextUtils.equals(item1.CultureInfo, item2.CultureInfo)
                    && TextUtils.equals(item1.Server, item2.Server)) {
                if (item1.NumPerCode != null && item2.NumPerCode != null) {
                    if (item1.AppPartialCode != null && item2.AppPartialCode != null) {
                        if (item1.NumPerCode.intValue() == item2.NumPerCode.intValue() && item1.AppPartialCode.intValue() == item2.AppPartialCode.intValue()) {
                            if (item1.AppPartialFlag != item2.AppPartialFlag) {
                                return false;
                            }
                            if (item1.PackVersions != null && item2.PackVersions != null) {
                                if (item1.PackVersions.length != item2.PackVersions.length) {
                                    return false;
                                }
                                else {
                                    // Example: item1 holds [A 1.0, B 2.0] and item2 has two array
                                    // entries with map A→1.0 and B→2.0, so the result is true; if
                                    // item2's map held B→2.1, B fails and the result is false.
                                    for(int i = 0;i < item1.PackVersions.length;i++) {
                                        if (!item2.isContain(item1.PackVersions[i].PackageCode, item1.PackVersions[i].Version)) {
                                            return false;
                                        }
                                    }
                                    return true;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            } else {
                return false;
            }
        } else {
            return false;
        }

    }
}
