package com.draronex.dcloud.model;

import com.draronex.dcloud.result.RemotePackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import java.util.List;

/**
 * 云端服务 - 应用更新包获取
 */
public class ServiceRemotePackageInfo {
    //软件更新列表
    public List<RemotePackageInfo> PSUpdateSoftWithSecurityList;

    //策略
    public Strategy StrategyInfo;
}
