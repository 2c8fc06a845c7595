/*
 * Keeps up to 20 AirCylinder snapshots. It appends until full, then overwrites slots in a ring
 * starting from slot 0, so getItem indexes storage slots, not age.
 */
package com.draronex.appcore.diagnosis.message;

import java.util.ArrayList;
import java.util.List;

public class HistoryDataCache {
    private static final int CAPACITY = 20;
    private List<PowerGraphMessage.AirCylinder[]> cache = new ArrayList<>();
    private int roundIndex = 0;

    public void addData(PowerGraphMessage.AirCylinder[] data){
        if(null==data){
            return;
        }
        if(cache.size()<CAPACITY){
            cache.add(data);
            return;
        }
        // once full, overwrite the oldest entry in round-robin order
        cache.set(roundIndex,data);
        // Example: the 21st add lands in slot 0, the 40th in slot 19, and the 41st in slot 0
        // again.
        ++roundIndex;
        if(roundIndex>=CAPACITY){
            roundIndex = 0;
        }
    }

    public void clear(){
        roundIndex = 0;
        if(null!=cache){
            cache.clear();
        }
    }

    public PowerGraphMessage.AirCylinder[] getItem(int index){
        return cache.get(index);
    }

    public int size(){
        return cache.size();
    }
}
