/*
 * Response holder pairing the update info of a remote package with the strategy info that goes
 * with it.
 */
package com.draronex.dcloud.parameter;

import com.draronex.dcloud.result.RemotePackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

public class GetSelectedPackageVersionUpdateInfoResult {
    public RemotePackageInfo PSUpdateSoftWithSecurity;
    public Strategy StrategyInfo;
}
