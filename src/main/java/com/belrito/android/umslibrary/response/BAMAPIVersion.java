package com.belrito.android.umslibrary.response;

/** The UCaaS API version the BAM server reports (kept by UCaaSManager; no field of it is read). */
public class BAMAPIVersion {
}
