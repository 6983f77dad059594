/*
 * Indexes call services by name so that the call retrieve service can be looked up directly.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceMap
{
    private HashMap<String, CallService> servicesByName;
    
    public ServiceMap(ArrayList<CallService> services)
    {
        servicesByName = new HashMap<String, CallService>();
        // A null list leaves the map empty, so hasCallRetrieveService returns false.
        if (services == null)
            return;
        for (CallService service : services)
        {
            // If two services share a name, the later one in the list replaces the earlier.
            servicesByName.put(service.getName(), service);
        }
    }
    
    public CallService getCallRetrieveService()
    {
        return servicesByName.get("Call Retrieve");
    }
    
    public boolean hasCallRetrieveService()
    {
        return (getCallRetrieveService() != null);
    }
}
