/*
 * Sorts call logs into per-type lists as they are added and also keeps every log in one combined
 * list, which sortLogs orders newest first.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Represents a collection of call logs.
 */
public class CallLogCollection
{
    private ArrayList<CallLog> placedLogs = new ArrayList<CallLog>();
    private ArrayList<CallLog> receivedLogs = new ArrayList<CallLog>();
    private ArrayList<CallLog> missedLogs = new ArrayList<CallLog>();
    private ArrayList<CallLog> archivedLogs = new ArrayList<CallLog>();
    private ArrayList<CallLog> allLogs = new ArrayList<CallLog>();
    
    public ArrayList<CallLog> getAllLogs()
    {
        return allLogs;
    }    
     
    /**
     * Each log goes into at most one typed list, checked in the order placed, received, missed. A
     * received log whose redirecting reason is hunt-group is skipped there but, like every log,
     * still goes into allLogs. Logs of other types only reach allLogs.
     */
    public void addLog(CallLog log)
    {
        if (log.isPlaced())
            placedLogs.add(log);
        else if (log.isReceived() && !log.isHuntGroup())
            receivedLogs.add(log);
        else if (log.isMissed())
            missedLogs.add(log);
        allLogs.add(log);
    }
    
    /**
     * Sorts only allLogs in place using CallLog.compareByTime, so logs without a time end up last;
     * the typed lists keep insertion order.
     */
    public void sortLogs()
    {
        Collections.sort(allLogs, new Comparator()
        {
            @Override
            public int compare(Object lhs, Object rhs)
            {
                return compareLogs((CallLog)lhs, (CallLog)rhs);
            }
            
            public int compareLogs(CallLog lhs, CallLog rhs)
            {
                return lhs.compareByTime(rhs);
            }
        });
    }
}
