/*
 * Byte storage keyed by strings: storeData saves bytes under a key and returns a boolean, and
 * restoreData reads them back.
 */
package com.belrito.voipclient;

public interface IExternalStorage
{
	byte[] restoreData(String key);
	
	boolean storeData(String key, byte[] data);
}
