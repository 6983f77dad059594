/*
 * Carries a list of VCard entries, each a jid and a ts string, with plain getters and setters at
 * both levels.
 */
package com.belrito.android.umslibrary.request;

import java.util.List;

public class VCardsRequest {

	private List<VCard> vcards;
	
	/**
	 * Static nested, so entries can be built without a VCardsRequest instance.
	 */
	public static class VCard {
		
		private String jid;
		
		private String ts;

		public String getJid() {
			return jid;
		}

		public void setJid(final String jid) {
			this.jid = jid;
		}

		public String getTs() {
			return ts;
		}

		public void setTs(final String ts) {
			this.ts = ts;
		}
	}

	public List<VCard> getVcards() {
		return vcards;
	}

	public void setVcards(final List<VCard> vcards) {
		this.vcards = vcards;
	}
}
