package com.draronex.diagnostic.fwcom.servicedriver.download;

/**
 * One CDN mirror of the server download strategy: its domain, block size and retry policy
 * (interval in seconds). FinishCount counts the downloads finished through it.
 */
public class CdnStrategy {
    public String Domain;
    public int Priority;
    public int PacketSizeLimit;
    public int RetriesNumLimit;
    public int RetriesInterval;
    public int FinishCount;

    public String getDomain() {
        return Domain;
    }

    public int getPriority() {
        return Priority;
    }

    public int getPacketSizeLimit() {
        return PacketSizeLimit;
    }

    public int getRetriesNumLimit() {
        return RetriesNumLimit;
    }

    public int getRetriesInterval() {
        return RetriesInterval;
    }

    public synchronized void accumulateFinishCount() {
        FinishCount++;
    }
}
