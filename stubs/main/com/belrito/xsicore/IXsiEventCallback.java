// Stand-in for the xsicore JNI library (the native BroadWorks XSI engine, not in this repository):
// com.belrito.xsicore.IXsiEventCallback, how XsiManager reports its XSI-Events channel and the events on it.
package com.belrito.xsicore;

import com.belrito.rest.Variant;

public interface IXsiEventCallback {

    void onEventChannelOpened();

    void onEventChannelClosed();

    void onEventChannelOpenFailed();

    // eventType: the event data's type, e.g. "xsi:CallReceivedEvent"; eventData: the event data as a property map.
    void onEventReceived(String eventType, Variant eventData);
}
