/*
 * Holds VoIP configuration parsed natively from XML, a user agent, a line port, XsiSettings and
 * one extra string. The constructor fails if the native parse rejects the data. serialize and
 * deserialize round-trip four of these values through Java object streams, so the extra string is
 * not kept. release and finalize both free the native side.
 */
package com.belrito.voipclient;

import com.belrito.core.Logger;
import com.belrito.xsicore.XsiSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * BSVoIPConfig class used to hold the configuration settings for the VoIP client
 * 
 */
public class BSVoIPConfig implements IVoIPConfig
{
	private static final String TAG = "BSVoIPConfig";

	private long m_handle;
	private XsiSettings m_xsiSettings;

	public BSVoIPConfig(String xml, String deviceUserAgent, String deviceLinePort, XsiSettings xsiSettings, String other) throws Exception
	{
		// Stored before the native init, so getXsiConfig returns it even though init also receives
		// it.
		m_xsiSettings = xsiSettings;
		if(!initWithConfigData(xml, deviceUserAgent, deviceLinePort, xsiSettings, other))
		{
			throw new Exception("Failed to parse configuration");
		}
	}

	/**
	 * Gets the xsi config
	 * 
	 * @return XsiSettings object.
	 */
	public XsiSettings getXsiConfig()
	{
		return m_xsiSettings;
	}

	/**
	 * Releases the BSVoIPConfig object.
	 */
	public void release()
	{
		releaseNative();
	}

	/**
	 * Writes the raw XML, user agent, line port and XsiSettings in that order, which deserialize
	 * must read back in the same order. Any failure, such as XsiSettings not being serializable,
	 * is logged and gives null.
	 */
	public byte[] serialize()
	{
		try
		{

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

			objectOutputStream.writeObject(getRawXml());
			objectOutputStream.writeObject(getUserAgent());
			objectOutputStream.writeObject(getDeviceLinePort());
			objectOutputStream.writeObject(getXsiConfig());



			return byteArrayOutputStream.toByteArray();
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Error serializing config", e);
		}

		return null;
	}

	/**
	 * Reads the four values back in written order and rebuilds the config, passing null as the
	 * extra string. Null input or any failure, including a failed native parse, returns null.
	 */
	public static BSVoIPConfig deserialize(byte[] data)
	{
		if (data != null)
		{
			try
			{
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
				ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

				String rawXml = (String) objectInputStream.readObject();
				String userAgent = (String) objectInputStream.readObject();
				String deviceLinePort = (String) objectInputStream.readObject();
				XsiSettings xsiSettings = (XsiSettings) objectInputStream.readObject();
				String otherData = null;

				return new BSVoIPConfig(rawXml, userAgent, deviceLinePort, xsiSettings, otherData);
			}
			catch (Exception e)
			{
				Logger.e(TAG, "Error de-serializing config", e);
			}
		}

		return null;
	}

	/*
	 * Calls the native release and delete object
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// release may already have called releaseNative, so finalization can reach it a second
		// time.
		releaseNative();
		super.finalize();
	}

	// Native methods.
	private native boolean initWithConfigData(String xml, String deviceUserAgent, String deviceLinePort, XsiSettings xsiSettings, String other);

	private native String getRawXml();

	private native void releaseNative();

	public native String getUserAgent();

	public native String getDeviceLinePort();
	
	public native boolean isVoIPPushNotificationsEnabled();
	
}
