/*
 * Builds a subscriber lookup that puts the given ids into exactly one of three sets, chosen by
 * SearchType, plus an includeMyroom flag.
 */
package com.belrito.android.umslibrary.request;

import java.util.Set;

public class SubscriberDetailsRequest {

	private Set<String> impids;
	
	private Set<String> bwuserids;

    private Set<String> emailAddress;

	private boolean includeMyroom;
	
	public SubscriberDetailsRequest(Set<String> ids, SearchType searchType, final boolean includeMyroom) {
        // USERID fills bwuserids, EMAIL fills emailAddress, and IMP reaches default and fills
        // impids; the other two sets stay null. A null searchType throws NullPointerException
        // here.
        switch (searchType){
            case USERID:
		        this.bwuserids = ids;
                break;
            case EMAIL:
                this.emailAddress = ids;
                break;
            default:
                this.impids = ids;
                break;
        }
		this.includeMyroom = includeMyroom;
	}
	
	public enum SearchType {
	    IMP,
        USERID,
        EMAIL
    }
}
