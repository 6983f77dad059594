/*
 * Holds a contact-storage string and a timestamp blob, sent under keys contactstorage and
 * cs-ts-blob; because the keys are fixed by annotation, renaming the Java fields leaves the JSON
 * unchanged.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

public class SetContactStorageRequest {

	@SerializedName("contactstorage")
	private String contactStorage;
	
	@SerializedName("cs-ts-blob")
	private String timestampBlob;

	public String getContactStorage() {
		return contactStorage;
	}

	public void setContactStorage(final String contactStorage) {
		this.contactStorage = contactStorage;
	}

	public String getTimestampBlob() {
		return timestampBlob;
	}

	public void setTimestampBlob(final String timestampBlob) {
		this.timestampBlob = timestampBlob;
	}
}
