/*
 * One agreement or policy entry holding its URL, version code and name, language, update time and
 * a force-prompt flag; it extends BaseParameter.
 */
package com.draronex.dcloud.result;

import com.draronex.dcloud.parameter.BaseParameter;

import java.util.Date;

public class AgreementPolicyInfo extends BaseParameter {
    public Date UpdateTime;
    public String Url;
    public int VersionCode;
    public String VersionName;
    public boolean ForcePrompt;
    public String CapId;
    public String Language;
}
