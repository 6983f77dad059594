/*
 * A Serializable value holder tying a member id and a group-member id to a conversation id, with
 * an accessor that returns the member id in lower case.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import java.io.Serializable;

public class GroupMsgMember implements Serializable {
    /** Conversation id **/
    private String convId;

    /** Group member id **/
    private String groupMemberId;

    /** Member id **/
    private String memberId;

    public GroupMsgMember() {
    }

    /**
     * Parameters come in the order convId, memberId, groupMemberId, which differs from the field
     * order. Swapping the last two stores each value in the other field without any error.
     */
    public GroupMsgMember(String convId, String memberId, String groupMemberId) {
        this.convId = convId;
        this.groupMemberId = groupMemberId;
        this.memberId = memberId;
    }

    public String getConvId() {
        return convId;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public String getGroupMemberId() {
        return groupMemberId;
    }

    public void setGroupMemberId(String groupMemberId) {
        this.groupMemberId = groupMemberId;
    }

    /**
     * A null or empty id comes back unchanged, and any other id is lower-cased, so "Alice@Host"
     * becomes "alice@host".
     */
    public String getNormalizedMemberId() {
        return !TextUtils.isEmpty(memberId) ? memberId.toLowerCase() : memberId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

}
