/*
 * Request fields for update info on one package version, with Func defaulting to 0.
 */
package com.draronex.dcloud.parameter;

public class GetSelectedPackageVersionUpdateInfoParameter extends BaseParameter {
    public String LanguageCode;
    public String PackageCode;
    public String PackageVersion;
    public String ProductSN;
    public int Func = 0;
    public String Ticket;
}
