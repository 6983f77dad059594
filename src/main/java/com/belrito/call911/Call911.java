/*
 * Wraps a native Call911 instance: the constructor hands the configuration to native initInstance
 * and throws if it returns false, and the static block loads the Call911 library before any native
 * method is used.
 */
package com.belrito.call911;

public class Call911 {

    private long m_handle;

    private native boolean initInstance(Call911Configuration cnf);

    public native void release();

    public native boolean startVerifyLocation();

    public native void stopVerifyLocation(int reqId);

    public native void addEventsListener(ICall911EventsListener listener);
    public native void removeEventsListener(ICall911EventsListener listener);

    public Call911(Call911Configuration cnf) throws Exception {

        if (!initInstance(cnf)) {
            throw new Exception("Can't initilize the Call911");
        }
    }

    public static void debugHelper() {}

    static {
        System.loadLibrary("Call911");
    }
}
