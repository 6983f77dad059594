/*
 * Tracks calls by id in a map and, in insertion order, in a list; `addCall` and `removeCall`
 * update both together. If an id is added twice, the map keeps only the second call while the list
 * keeps both.
 */
package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;

public class CallInfoHolder {
    private HashMap<Integer, Call> callsMap  = new HashMap<Integer, Call>();
    private ArrayList<Call>        callsList = new ArrayList<Call>();

    public void addCall(Call call) {
        int callId = call.getId();
        callsMap.put(callId, call);
        callsList.add(call);
    }

    /**
     * For an unknown id, the lookup returns null and removing null from the list changes nothing.
     */
    public void removeCall(int callId) {
        Call callToRemove = callsMap.get(callId);
        callsMap.remove(callId);
        callsList.remove(callToRemove);
    }

    public Call getCall(int callId) {
        return callsMap.get(callId);
    }

    public HashMap<Integer, Call> getCallsMap() {
        return callsMap;
    }

    public ArrayList<Call> getCallsList() {
        return callsList;
    }
}
