/*
 * Request that reuses every GetRemotePackageParameter field and adds VersionModification, which
 * defaults to "NOSO".
 */
package com.draronex.dcloud.parameter;

public class GetUpdateSpecifyVerListParameter extends GetRemotePackageParameter {
    public String VersionModification = "NOSO";

    /**
     * Copies ten fields one by one from the given request into a new object; any field not listed
     * here keeps its default, and VersionModification stays "NOSO". These are plain assignments,
     * so object fields such as PackVersions point to the same objects as in apk.
     */
    public static GetUpdateSpecifyVerListParameter create(GetRemotePackageParameter apk) {
        GetUpdateSpecifyVerListParameter parameter = new GetUpdateSpecifyVerListParameter();
        parameter.AppPartialFlag = apk.AppPartialFlag;
        parameter.AppPartialCode = apk.AppPartialCode;
        parameter.AllowPreOutOfDate = apk.AllowPreOutOfDate;
        parameter.CultureInfo = apk.CultureInfo;
        parameter.LanguageCode = apk.LanguageCode;
        parameter.NumPerCode = apk.NumPerCode;
        parameter.PackVersions = apk.PackVersions;
        parameter.ProductSN = apk.ProductSN;
        parameter.Server = apk.Server;
        parameter.Ticket = apk.Ticket;
        return parameter;
    }
}
