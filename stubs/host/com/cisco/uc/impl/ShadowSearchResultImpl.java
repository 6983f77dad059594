package com.cisco.uc.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands for the native search hit of the Webex/Spark engine (libuc_wrapper, not to be had): the item found (a
 * conversation, or a message) and the secondary id (that conversation's last message, or the message's conversation).
 */
@DoNotInstrument
@Implements(SearchResultImpl.class)
public class ShadowSearchResultImpl {
    String itemId, secondaryId, hitString;
    int hitType;

    static SearchResultImpl result(String itemId, String secondaryId, int hitType, String hitString) {
        SearchResultImpl result = new SearchResultImpl();
        ShadowSearchResultImpl s = Shadow.extract(result);
        s.itemId = itemId;
        s.secondaryId = secondaryId;
        s.hitType = hitType;
        s.hitString = hitString;
        return result;
    }

    @Implementation protected String getItemIdNative() { return itemId; }
    @Implementation protected String getSecondaryIdNative() { return secondaryId; }
    @Implementation protected int getHitTypeNative() { return hitType; }
    @Implementation protected String getHitStringNative() { return hitString; }
}
