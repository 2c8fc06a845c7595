package com.draronex.diagnostic.fwcom.servicedriver.download;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Server download strategy: the CDN mirrors a download may use.
 */
public class Strategy {
    public List<CdnStrategy> CdnStrategyList;

    public List<CdnStrategy> getCdnStrategyList() {
        return CdnStrategyList;
    }

    /**
     * Returns a copy of the mirrors ordered by priority, lowest value first.
     */
    public List<CdnStrategy> sortCdnStrategies() {
        List<CdnStrategy> list = new ArrayList<>();
        if (CdnStrategyList != null) {
            list.addAll(CdnStrategyList);
        }
        list.sort(Comparator.comparingInt(CdnStrategy::getPriority));
        return list;
    }
}
