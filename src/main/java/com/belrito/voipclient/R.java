package com.belrito.voipclient;

public final class R {

	/** Private constructor of a static class. */
	private R() {
	}
}
