/*
 * Wraps a native VoIP engine reached through JNI: a static block loads the native libraries once,
 * and initEnvironment must succeed before any client is constructed, because it captures the
 * context, system services, a main-looper handler and the camera flag, then starts a thread that
 * runs the native event loop. Each client initialises its native side with a config and delegate,
 * then uses an inner BroadcastHandler to watch connectivity and two self-scheduled alarm actions.
 * The handler forwards network changes to native code and the delegate, and turns alarms into
 * refresh-register and failback calls. Video renderers are built lazily on the main thread and
 * attached to the view holders of the last active local and remote calls. From API 21, signIn
 * requests a cellular network, and its callback supplies the network that lockCellularNetwork
 * binds the process to.
 */
package com.belrito.voipclient;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belrito.bmeintegration.renderer.BMEIntegration;
import com.belrito.bmeintegration.renderer.VideoViewController;
import com.belrito.core.Logger;
import com.belrito.core.UCTimer;
import com.belrito.dns.DnsUtils;
import com.belrito.xsicore.XsiManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.xbill.DNS.ResolverConfig;

class BSVoIPClient implements IVoIPClient
{
	private static final String TAG = "BSVoIPClient";
	/**
	 * These action strings serve both as IntentFilter actions in registerReceiver and as Intent
	 * actions for the alarms built in updateAlarm, so the two uses must stay identical.
	 */
	private static final String SIP_REFRESH_REGISTER_ACTION = "SipRefreshRegister";
	private static final String SIP_FAILBACK_ACTION = "SipFailback";
	// Value of Context.RECEIVER_NOT_EXPORTED (API 33)
	private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;

	/**
	 * True only if every step of the static block completed; initEnvironment refuses to continue
	 * otherwise.
	 */
	private final static boolean LIBS_LOADED;
	
	private long m_handle;

	private BSVoIPConfig m_config;
	private boolean m_videoEnabled = true;
	private BroadcastHandler m_broadcastHandler;
	private IExternalStorage m_externalStorage;
    private VoIPDelegateImpl m_delegate;

	private VideoViewController localViewController;
	private VideoViewController remoteViewController;
	
	/**
	 * Calls whose view holders receive the local and remote renderers; refreshRenderers reads them
	 * on the main thread, and setLastActiveCall replaces them.
	 */
	private BSVoIPCall lastActiveCallLocal;
	private BSVoIPCall lastActiveCallRemote;
	
	private NetworkListener m_networkListener;
	/**
	 * m_cellularNetwork holds the latest network from NetworkListener.onAvailable and is cleared
	 * on loss; m_boundNetwork is non-null only while the process is bound to a network on API 21+,
	 * and hasCellularLock relies on that.
	 */
	private Network m_cellularNetwork;
	private Network m_boundNetwork;

	/**
	 * Created on the first acquireWakeLock and reused afterwards.
	 */
	private PowerManager.WakeLock m_wakeLock;

	/**
	 * Shared by all instances; set once by initEnvironment, and ms_context is nulled by
	 * uninitEnvironment, which makes the constructor refuse new clients.
	 */
	private static Context ms_context;
	private static TelephonyManager ms_telephonyManager;
	private static ConnectivityManager ms_connectivityManager;
	private static android.os.Handler ms_handler;
	private static boolean ms_hasCamera;
	
	static 
	{
		boolean libsLoaded = true;
		
		// Libraries load in this fixed order, with the Java-side initializers placed between them;
		// the first failure skips everything after it, and catching Throwable also covers
		// UnsatisfiedLinkError.
		try
		{
            Logger.d(TAG, "Load OpenSSL wrapper");
            System.loadLibrary("ciscosslmodule");

            Logger.d(TAG, "Load TP2");
            System.loadLibrary("tp2");

            Logger.d(TAG, "Load UCLoggerCore");
            System.loadLibrary("UCLoggerCore");
            
            UCTimer.initialize();
            
            Logger.d(TAG, "Load UCUtilsCore");
            System.loadLibrary("UCUtilsCore");

            DnsUtils.initialize();
            XsiManager.debugHelper();
            
            Logger.d(TAG, "Load BMEIntegration");
            System.loadLibrary("BMEIntegration");

            Logger.d(TAG, "Load uc-common-core");
            System.loadLibrary("uc-common-core");

            Logger.d(TAG, "Load TP2-JNI");
            System.loadLibrary("BSVoIPClient");
            
            BMEIntegration.initializeWithExternalRenderers(true);
		}
		catch (Throwable e)
		{
			libsLoaded = false;
			Logger.e("JniManager", "Failed to load library", e);
		}
		
		LIBS_LOADED = libsLoaded;
	}
	
	/**
	 * Preconditions: initEnvironment has run and config and externalStorage are non-null, else a
	 * plain Exception is thrown before any native work. The delegate must actually be a
	 * VoIPDelegateImpl, or the cast throws ClassCastException.
	 */
	public BSVoIPClient(BSVoIPConfig config,
			boolean videoEnabled,
			IVoIPDelegate delegate,
			IExternalStorage externalStorage) throws Exception
	{
		if (ms_context == null)
		{
			throw new Exception("VoIP environment is not initialized. Please call BSVoIPClient.initEnvironment() first");
		}
		
		if (config == null)
		{
			throw new Exception("There is no configuration passed");
		}
		
		if (externalStorage == null) 
		{
			throw new Exception("The external storage interface is not specified");
		}

		m_externalStorage = externalStorage;
		m_videoEnabled = videoEnabled;
		m_delegate = (VoIPDelegateImpl) delegate;
		boolean success = nativeInit(ms_context,
                config,
				videoEnabled,
				m_delegate);

		if (!success) 
		{
			throw new Exception("Failed to initialize VoIP client");
		}

		// The config and the broadcast handler are stored only after native initialisation
		// succeeds, so a failed construction leaves neither set.
		m_config = config;
		m_broadcastHandler = new BroadcastHandler();

		// startup=true makes the first report go to native code and the delegate even if the
		// network looks unchanged.
		updateNetworkState(true);
	}

	/**
	 * Returns false for null. A non-null config is cast to BSVoIPConfig, and m_config is replaced
	 * only when native code accepts it, so it always holds the last accepted config.
	 */
	public boolean updateConfig(IVoIPConfig config)
	{
		boolean success = false;
		
		if ((config == null) || !(config instanceof IVoIPConfig))
		{
			success = false;
		}
		else
		{
            BSVoIPConfig bsConfig = (BSVoIPConfig) config;
            
			success = nativeUpdateConfig(bsConfig);
	
			if (success)
			{
				m_config = bsConfig;
			}
		}
		
		return success;
	}

	/**
	 * Delegate and config are cleared under the same lock that updateNetworkState holds while
	 * reading m_delegate, so no network notification reaches the delegate once this block
	 * finishes.
	 */
	public void release() {
        synchronized (this) {
            m_config = null;
            m_delegate = null;
        }

		unregisterNetworkListener();

		if (m_broadcastHandler != null)
		{
			final BroadcastHandler handler = m_broadcastHandler;
			// Passing 0 cancels any pending alarm and schedules no new one.
			handler.updateSipRefreshRegister(0);
			handler.updateSipFailback(0);
			// Unregistration is posted to the main thread, where onSignedIn and onSignedOut also
			// touch the receiver, so m_registered is only changed from one thread.
			ms_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					handler.unregisterReceiver();
				}
			});
		}

		// Both renderers are detached from the native side with null before nativeRelease.
		setVideoViewNative(true, null);
		setVideoViewNative(false, null);
		nativeRelease();
	}

	public boolean isVideoEnabled()
	{
		return m_videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled)
	{
		m_videoEnabled = videoEnabled;
	}

	/**
	 * On API 21+ a cellular network with internet is requested once per sign-in cycle; the request
	 * stays active until unregisterNetworkListener. If registration fails the listener is reset
	 * and native sign-in still proceeds.
	 */
	@TargetApi(21)
	public boolean signIn()
	{
		if(m_networkListener == null)
        {
            try
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                	NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
					NetworkRequest networkRequest = networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
							.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
							.build();
                    m_networkListener = new NetworkListener();
                    ms_connectivityManager.requestNetwork(networkRequest, m_networkListener);
                }
            } catch (Exception e)
            {
                Logger.e(TAG, "Failed to register for network events!", e);
                m_networkListener = null;
            }
        }
		
		boolean result = nativeSignIn();
		return result;
	}

	@TargetApi(21)
	public boolean signOut()
	{
		// The cellular request is dropped before the native sign-out.
		unregisterNetworkListener();

        boolean result = nativeSignOut();
		return result;
	}

	/**
	 * The field is cleared even when unregistering throws, so the next signIn always registers a
	 * fresh listener.
	 */
	private void unregisterNetworkListener()
	{
		if (m_networkListener != null)
        {
            try
            {
                ms_connectivityManager.unregisterNetworkCallback(m_networkListener);
            } catch (Exception e)
            {
                Logger.e(TAG, "Failed to unregister network listener!", e);
            }
            m_networkListener = null;
        }
	}

    /**
     * Fits the view inside the container at the given width/height ratio and centres it. Example:
     * a 1000x500 container (widthRatio 2.0) with ratio 2.5 gives 1000x400 with topMargin
     * 250-200=50; ratio 1.5 gives 750x500 with leftMargin 500-375=125.
     */
    private static void repositionView(RelativeLayout viewContainer, View view, float ratio)
    {
        int width = viewContainer.getWidth();
        int height = viewContainer.getHeight();
        float widthRatio = width / (float) height;
        
        if (ratio > widthRatio) 
        {
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int)(width / ratio));
        	params.leftMargin = 0;
        	params.topMargin = height / 2 - params.height / 2;
            viewContainer.updateViewLayout(view, params);
		} 
        else 
        {
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(height * ratio), height);
        	params.leftMargin = width / 2 - params.width / 2;
        	params.topMargin = 0;
            viewContainer.updateViewLayout(view, params);
		}
    }

    /**
     * Everything runs on the main thread. Each controller is created once and handed to native
     * code; on every refresh its main view is moved into the current call's holder if needed and
     * resized to the call's ratio.
     */
    public void refreshRenderers()
    {
        ms_handler.post(new Runnable() {
            
            @Override
            public void run()
            {
            	if (localViewController == null)
            	{
            		// Setup local renderer
            		localViewController = new VideoViewController(ms_context);
            		localViewController.getTextureViewRenderer().setDefaultClearColor(60, 60, 65);
            		setVideoViewNative(true, localViewController);
            	}
            		
            	if (lastActiveCallLocal != null &&
            			lastActiveCallLocal.getLocalViewHolder() != null)
            	{
	            	// A view can only have one parent and addView throws if it already has one, so
	            	// it is removed from the previous holder first; that parent is assumed to be a
	            	// RelativeLayout.
	            	if (localViewController.getMainView().getParent() != lastActiveCallLocal.getLocalViewHolder())
	            	{
	            		if (localViewController.getMainView().getParent() != null)
	            		{
	            			((RelativeLayout)localViewController.getMainView().getParent()).removeView(localViewController.getMainView());
	            		}
	            		lastActiveCallLocal.getLocalViewHolder().addView(localViewController.getMainView());
	            	}
	            	
	            	repositionView(lastActiveCallLocal.getLocalViewHolder(), localViewController.getMainView(), lastActiveCallLocal.getLocalRatio());
            	}
            	
            	// The capturer is refreshed whenever there is a local call, even one without a
            	// view holder.
            	if (lastActiveCallLocal != null)
            	{
	            	// Refresh local capturer
	            	lastActiveCallLocal.refreshCapturer();
            	}
            	
            	if (remoteViewController == null)
            	{
            		// Setup remote renderer
            		remoteViewController = new VideoViewController(ms_context);
            		remoteViewController.getTextureViewRenderer().setDefaultClearColor(80, 80, 85);
            		setVideoViewNative(false, remoteViewController);
            	}
            	
            	if (lastActiveCallRemote != null &&
            			lastActiveCallRemote.getRemoteViewHolder() != null)
            	{
	            	if (remoteViewController.getMainView().getParent() != lastActiveCallRemote.getRemoteViewHolder())
	            	{
	            		if (remoteViewController.getMainView().getParent() != null)
	            		{
	            			((RelativeLayout)remoteViewController.getMainView().getParent()).removeView(remoteViewController.getMainView());
	            		}
	            		
						lastActiveCallRemote.getRemoteViewHolder().addView(remoteViewController.getMainView());
	            	}
	            	
	            	// Only the remote view takes the call's click listener and zoom setting,
	            	// reapplied on every refresh.
	            	remoteViewController.setClickListener(lastActiveCallRemote.getRemoteViewClickListener());
	            	remoteViewController.setZoomEnabled(lastActiveCallRemote.isRemoteViewZoomEnabled());
	            	repositionView(lastActiveCallRemote.getRemoteViewHolder(), remoteViewController.getMainView(), lastActiveCallRemote.getRemoteRatio());
            	}
            }
        });
    }
    
	/**
	 * Records the call for one side and stores the ratio on it; a null call clears that side and
	 * sets no ratio.
	 */
	private void setLastActiveCall(BSVoIPCall call, boolean isLocalView, float ratio)
	{
    	if(isLocalView)
    	{
    		lastActiveCallLocal = call;
    		
    		if (call != null)
    		{
    			call.setLocalRatio(ratio);
    		}
    	}
    	else
    	{
    		lastActiveCallRemote = call;
    		
    		if (call != null)
    		{
    			call.setRemoteRatio(ratio);
    		}
    	}
    }

	/**
	 * Flattens the map into alternating keys and values, e.g. {a=1, b=2} becomes [a, 1, b, 2], in
	 * the HashMap's iteration order, and hands it to the native overload.
	 */
	public boolean handlePushNotification(HashMap<String, String> map)
	{
		Logger.d(TAG, "PUSH: Received PN ->" + map.toString());
		String[] dataAsArray = new String[map.size() * 2];
		int i = 0;
		
		for (Map.Entry<String, String> entry : map.entrySet()) {
		    dataAsArray[i++] = entry.getKey();
		    dataAsArray[i++] = entry.getValue();
		}
		
		return handlePushNotification(dataAsArray);
	}
	
	/**
	 * Wraps the string in this package's URI type.
	 */
	public IUri createUri(String uri) 
	{
		return new URI(uri);
	}

    /**
     * Returns true when already bound or when binding succeeds; false when no cellular network has
     * been reported yet, binding fails or an exception is caught. m_boundNetwork is set only on
     * success, so hasCellularLock reflects a real binding. API 23+ uses bindProcessToNetwork, API
     * 21 and 22 setProcessDefaultNetwork, and older releases only set the mobile network
     * preference.
     */
    @TargetApi(23)
    boolean lockCellularNetwork()
    {
        Logger.d(TAG, "[network_lock] lockCellularNetwork");
        boolean result = false;
        
        try
        {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (m_boundNetwork == null)
                {           
                	if (m_cellularNetwork != null)
		            {
		            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		            	{
		            		result = ms_connectivityManager.bindProcessToNetwork(m_cellularNetwork);
		            	}
		            	else
		            	{
		            		result = ConnectivityManager.setProcessDefaultNetwork(m_cellularNetwork);
		            	}
		            
		            	if (result)
		                {
		                    m_boundNetwork = m_cellularNetwork;
		                }
		            	
		                Logger.d(TAG, "[network_lock] lockCellularNetwork, success = " + result);
		            }
		            else
		            {
		               Logger.d(TAG, "[network_lock] No cellular network available");
		            }
		        }
                else
                {
                    Logger.d(TAG, "[network_lock] Already bound to network " + m_boundNetwork);
                    result = true;
                }
            }
            else
            {
            	ms_connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
                result = true;
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "[network_lock] lockCellularNetwork", e);
        }

        return result;
    }

    /**
     * Binding to null restores the default network. m_boundNetwork is cleared whatever the result,
     * and on API 21+ with nothing bound it returns false without calling the system. Older
     * releases switch the preference back to Wi-Fi.
     */
    @TargetApi(23)
    boolean unlockCellularNetwork()
    {
        Logger.d(TAG, "[network_lock] unlockCellularNetwork");
        boolean result = false;
        
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (m_boundNetwork != null)
                {   
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	            	{
	            		result = ms_connectivityManager.bindProcessToNetwork(null);
	            	}
	            	else
	            	{
	            		result = ConnectivityManager.setProcessDefaultNetwork(null);
	            	}
                	
                    m_boundNetwork = null;
                    Logger.d(TAG, "[network_lock] unlockCellularNetwork, success = " + result);
                }
            }
            else
            {
            	ms_connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                result = true;
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "[network_lock] unlockCellularNetwork", e);
        }

        return result;
    }

    /**
     * API 21+ answers from m_boundNetwork; older releases read the system network preference.
     */
    @TargetApi(21)
    boolean hasCellularLock()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            result = m_boundNetwork != null;
        } else
        {
            result = ms_connectivityManager.getNetworkPreference() == ConnectivityManager.TYPE_MOBILE;
        }

        return result;
    }
    
    /**
     * Synchronized so that concurrent callers cannot both run the setup. A null context throws
     * AssertionError rather than Exception, and a second call only logs.
     */
    public static synchronized void initEnvironment(Context context) throws Exception
	{
		if (context == null)
		{
			throw new AssertionError("The context cannot be null");
		}
		
		if (!LIBS_LOADED)
		{
			throw new Exception("Failed to load native libraries");
		}
		
		if (ms_context == null)
		{
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	        // The wake lock is created from the caller's context and passed to native code,
	        // separate from the per-client m_wakeLock.
	        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TPWakeLock");
	       
	        ms_context = context;
	        ms_connectivityManager = (ConnectivityManager)ms_context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        ms_handler = new android.os.Handler(Looper.getMainLooper());
	        ms_hasCamera = ms_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	        ms_telephonyManager = (TelephonyManager) ms_context.getSystemService(Context.TELEPHONY_SERVICE);
			
			initNativeEnvironment(wakeLock);
			
			// The event loop runs on its own named thread, started after the native environment is
			// initialised.
			Thread eventLoop = new Thread(new Runnable() 
			{
				public void run()
				{
					runEventLoop();
				}
			}, "TP::EventLoop");
			
			eventLoop.start();
		}
		else
		{
			Logger.d(TAG, "Environment is already initialized");
		}
	}

	/**
	 * Only ms_context is cleared; the other static fields keep their values, and a later
	 * initEnvironment runs the whole setup again, starting another event-loop thread.
	 */
	public static void uninitEnvironment()
	{
		if (ms_context != null)
		{
			ms_context = null;
			uninitNativeEnvironment();
		}
		else
		{
			Logger.d(TAG, "Environment is not initialized");
		}
	}

	/**
	 * Uses startup=false, so native code and the delegate are notified only if the connection
	 * state or network ID changed since the last report.
	 */
	public void forceUpdateNetworkState()
	{
		updateNetworkState(false);
	}

	/**
	 * Reads the system CA store and passes each certificate's DER encoding to native code. An
	 * exception stops the loop and is logged, and certificates already added stay added.
	 */
	private static void loadCertificates() 
	{
		Logger.d(TAG, "Start certificate loading");
		
		try 
		{
			KeyStore androidStore = KeyStore.getInstance("AndroidCAStore");
			
			if (androidStore != null) 
			{
				androidStore.load(null);
				Enumeration<String> aliases = androidStore.aliases();
				
				while (aliases.hasMoreElements()) 
				{
					X509Certificate cert = 
							(X509Certificate) androidStore.getCertificate(aliases.nextElement());
					addCertificate(cert.getEncoded());
				}
			}
		} 
		catch (Exception e) 
		{
			Logger.e(TAG, "Loading certificates exception", e);
		}
		
		Logger.d(TAG, "Finished certificate loading");
	}
	
	/**
	 * Runs nativeRelease when the garbage collector finalizes the object, before the superclass
	 * finalizer.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		nativeRelease();
		super.finalize();
	}

	/**
	 * The main-looper handler that every posted UI and receiver task in this package goes through.
	 */
	static android.os.Handler getHandler() 
	{
		return ms_handler;
	}

	/**
	 * Persistence is delegated to the IExternalStorage given to the constructor, keyed by name.
	 */
	protected boolean storeData(String iniName, byte[] data) 
	{
		return m_externalStorage.storeData(iniName, data);
	}

	protected byte[] restoreData(String iniName)
	{
		return m_externalStorage.restoreData(iniName);
	}

	/**
	 * Maps the display rotation to degrees, e.g. ROTATION_270 gives 270; ROTATION_0 and any other
	 * value give 0.
	 */
	int getCurrentOrientationAngle() 
	{
		int angle = 0;
		WindowManager windowManager = (WindowManager) ms_context
				.getSystemService(Context.WINDOW_SERVICE);

		switch (windowManager.getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_90:
				angle = 90;
				break;
			case Surface.ROTATION_180:
				angle = 180;
				break;
			case Surface.ROTATION_270:
				angle = 270;
				break;
		}

		return angle;
	}

	/**
	 * Synchronized with releaseWakeLock. The partial wake lock is created on first use; wake locks
	 * are reference counted by default, so each acquire must be matched by one release, as
	 * onReceive does around its native calls.
	 */
	synchronized void acquireWakeLock()
	{
		Logger.d(TAG, "[wakelock] aquireWakelock()");
		
		if (m_wakeLock == null)
		{
			PowerManager powerManager = (PowerManager) ms_context
					.getSystemService(Context.POWER_SERVICE);
			m_wakeLock = powerManager
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}

		if (m_wakeLock != null)
		{
			m_wakeLock.acquire();
			Logger.d(TAG, "[wakelock] " + m_wakeLock.toString());
		}
	}

	/**
	 * Does nothing if no wake lock was ever created.
	 */
	synchronized void releaseWakeLock() 
	{
		Logger.d(TAG, "[wakelock] releaseWakeLock()");
		
		if (m_wakeLock != null)
		{
			m_wakeLock.release();
			Logger.d(TAG, "[wakelock] " + m_wakeLock.toString());
		}
	}

	boolean hasCamera() 
	{
		return ms_hasCamera;
	}

	/**
	 * True while the phone is ringing or off-hook.
	 */
	boolean isNativeCallInProgress() 
	{
		return ms_telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * m_broadcastHandler is null until the constructor's nativeInit succeeds, so these forwards
	 * drop calls that arrive before then.
	 */
	void updateNetworkState(boolean isStarted) 
	{
		if(m_broadcastHandler != null)
		{
			m_broadcastHandler.updateNetworkState(isStarted);
		}
	}

	void updateSipRefreshRegister(int secs) 
	{
		if (m_broadcastHandler != null) 
		{
			m_broadcastHandler.updateSipRefreshRegister(secs);
		}
	}

	void updateSipFailback(int secs) 
	{
		if (m_broadcastHandler != null) 
		{
			m_broadcastHandler.updateSipFailback(secs);
		}
	}

	/**
	 * The receiver is registered on the main thread; until this runs, connectivity broadcasts and
	 * alarm actions are not received.
	 */
	void onSignedIn() 
	{
		ms_handler.post(new Runnable() 
		{
			@Override
			public void run()
			{
				if (m_broadcastHandler != null) 
				{
					m_broadcastHandler.registerReceiver();
				}
			}
		});
	}

	void onSignedOut() 
	{
		ms_handler.post(new Runnable() 
		{
			@Override
			public void run()
			{
				if (m_broadcastHandler != null) 
				{
					m_broadcastHandler.unregisterReceiver();
				}
			}
		});
	}

    /**
     * Same key/value flattening as handlePushNotification, but a null map yields null instead of
     * an exception.
     */
    private String[] convertMap(Map<String, String> map) {
        String[] result = null;

        if (map != null) {
            result = new String[map.size() * 2];
            int i = 0;

            for (Map.Entry<String, String> entry : map.entrySet()) {
                result[i++] = entry.getKey();
                result[i++] = entry.getValue();
            }
        }

        return result;
    }

	private static native void runEventLoop();

	private static native boolean initNativeEnvironment(PowerManager.WakeLock wakeLock);

	private static native void uninitNativeEnvironment();

	private native boolean handlePushNotification(String[] dataAsMap);
	
	private native boolean nativeInit(Context context,
			BSVoIPConfig config,
			boolean videoEnabled,
			VoIPDelegateImpl delegate);

	private native void nativeRelease();

    private native boolean nativeSignIn();

	private native boolean nativeSignOut();

	private static native boolean addCertificate(byte[] cert);

    /**
     * Both arrays are null when disconnected; otherwise each has one element, a type code (0
     * Wi-Fi, 1 cellular, 2 other) and the matching network ID.
     */
    private native void internetAvailabilityChanged(int[] networkTypes,
                                                   String[] networkIds);
    
    public static native boolean enableFIPS(boolean enable);
    
    /**
     * isLocal selects the local or remote renderer; null detaches it, as release does.
     */
    private native boolean setVideoViewNative(boolean isLocal, Object viewObj);
    
	private native boolean nativeUpdateConfig(BSVoIPConfig config);

	private native void refreshConnection();

	private native void performFailBack();

	private native void cellularLockLost();

	public static native String getVersion();
	
	public native boolean useVoIPPush();
	
	public native IVoIPCall[] getCalls();

	public native IVoIPCall getCall(int callId);
	
	public native void setLMAuthToken(String token);
	
	public native int getConnectionState();
	
	public native IVoIPCall startCallWithUri(String uri, int callType);

	public native IVoIPConferenceCall startConferenceCallWithCalls(
			IVoIPCall host, IVoIPCall[] calls, boolean isAudio);

	public native IVoIPConferenceCall startConferenceCallWithUris(
			IVoIPCall host, IUri[] uris, boolean isAudio);
	
	public native void setServerCertificate(byte[] certificate);

	public native void setServerCertificatePassword(String password);
	
	public native void setVoIPEnabled(boolean enable);
	
	public native boolean isVoIPEnabled();

	public native boolean callsAvailable();

	public native IVoIPCall callPark();

	public native IVoIPCall callRetrieve();

	public native IVoIPCall callPull();
	
	public native void setReglessInvites(int reglessInvites);

	public native boolean getCallsOnWiFiOnly();

	public native void setCallsOnWiFiOnly(boolean callsOnWiFiOnly);
	
	public native void changeSecurityClassificationLevel(String level);

	public native boolean isSecurityClassificationEnabled();

	public native String getSecurityClassificationLevel();

	public native String getSecurityClassificationAssignedLevel();

	public native String[] getSecurityClassificationAllowedLevels();

	public native String getSecurityClassificationLowestLevel();

	public native boolean isCallRecordingEnabled();

	public native int getCallRecordingMode();
	
	public native String getFACNumber(String fac);

	public native void setStartVideoCallMuted(boolean isMuted);

	public native boolean isStartVideoCallMuted();
	
	public native void setNextCallIsEcho(boolean nextCallIsEcho);

	public native boolean nextCallIsEcho();

	/**
	 * onAvailable records the granted cellular network; onLosing and onLost both drop any binding,
	 * forget the network, and tell native code only if a binding was actually held.
	 */
	@TargetApi(21)
	private class NetworkListener extends ConnectivityManager.NetworkCallback
    {
        @Override
        public void onAvailable(Network network)
        {
            m_cellularNetwork = network;
        }

        @Override
        public void onLosing(Network network, int maxMsToLive)
        {
            Logger.d(TAG, "[network_lock] Losign cellular network");
            // Computed before unlockCellularNetwork, which clears m_boundNetwork.
            boolean lostLock = m_boundNetwork != null;
            unlockCellularNetwork();
            m_cellularNetwork = null;

            if (lostLock)
            {
                cellularLockLost();
            }
        }

        @Override
        public void onLost(Network network)
        {
            Logger.d(TAG, "[network_lock] Cellular network lost");
            boolean lostLock = m_boundNetwork != null;
            unlockCellularNetwork();
            m_cellularNetwork = null;

            if (lostLock)
            {
                cellularLockLost();
            }
        }
    }
	
    /**
     * One instance per client. m_registered guards against double registration, and against
     * unregistering a receiver that is not registered, which throws IllegalArgumentException.
     */
    private class BroadcastHandler extends BroadcastReceiver
    {
        private static final String TAG = "NetworkReciever";

        /**
         * Last reported network ID and connection state; updateNetworkState compares against them,
         * and they start as null and false.
         */
        private String m_previousNetworkID = null;
        private boolean m_previousNetworkConnectedState = false;

        private AlarmManager m_alarmManager = null;
        /**
         * Pending alarm intents, null when no alarm of that kind is scheduled.
         */
        private PendingIntent m_refreshRegisterIntent = null;
        private PendingIntent m_failbackIntent = null;
        private boolean m_registered = false;

        public BroadcastHandler()
        {
            m_alarmManager = (AlarmManager)ms_context.getSystemService(Context.ALARM_SERVICE);
        }

        public void registerReceiver()
        {
            if (!m_registered)
            {
            	m_registered = true;
            	IntentFilter filters = new IntentFilter();
            	filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            	filters.addAction(SIP_REFRESH_REGISTER_ACTION);
            	filters.addAction(SIP_FAILBACK_ACTION);
            	// On API 33+ the receiver is registered as not exported, so only the system and
            	// this app's own broadcasts, such as the alarm intents, reach it.
            	if (Build.VERSION.SDK_INT >= 33)
            	{
            		ms_context.registerReceiver(this, filters, RECEIVER_NOT_EXPORTED_FLAG);
            	}
            	else
            	{
            		ms_context.registerReceiver(this, filters);
            	}
        	}
        }

        public void unregisterReceiver()
        {
			if (m_registered)
			{
				m_registered = false;
				ms_context.unregisterReceiver(this);
			}
        }

        /**
         * Connectivity changes are reposted to the main handler. Alarm work calls native code
         * under the wake lock so the device stays awake until it returns; each alarm fires once,
         * and another comes only if its update method is called again.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
            {
            	ms_handler.post(new Runnable()
            	{
					public void run()
					{
						updateNetworkState(false);
					}
				});
            
            }
            else if (SIP_REFRESH_REGISTER_ACTION.equals(action))
            {
                Logger.d(TAG, "SIP refresh register alarm fired");

                acquireWakeLock();
                refreshConnection();
                releaseWakeLock();
            }
            else if (SIP_FAILBACK_ACTION.equals(action))
            {
                Logger.d(TAG, "SIP fail-back alarm fired");

                acquireWakeLock();
                performFailBack();
                releaseWakeLock();
            }
        }

		/**
		 * A background thread logs local addresses and any IPv6 answers for a fixed host name,
		 * keeping these lookups off the calling thread. The state comparison runs under the client
		 * lock. Example: previous ID "WIFI:X", current "MOBILE:Y" counts as a change, so the
		 * resolver config is refreshed and native code receives types {1} and IDs {"MOBILE:Y"}.
		 */
		void updateNetworkState(boolean startup)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					DnsUtils.printIPAddresses(DnsUtils.getIPAddresses());
					
					try
					{
						InetAddress[] addrs = InetAddress.getAllByName("ipv4only.arpa.net.");
						
						for (InetAddress addr : addrs) 
						{
							if (addr instanceof Inet6Address) 
							{
								Logger.v(TAG, "CONN_MGR Local address DNS64: " + addr.getHostAddress());
							}
						}
					}
					catch (Exception e) 
					{
						Logger.v(TAG, "CONN_MGR Local address DNS64 fail: " + e.getMessage());
					}
				};
			}
			.start();
			
			// Trigger connectivity update
			synchronized (BSVoIPClient.this)
			{
	            Logger.v(TAG, "[reconnect] onNetwork State change Receive");
	            NetworkInfo activeNetwork = ms_connectivityManager.getActiveNetworkInfo();
	            boolean isConnected = (activeNetwork != null) && activeNetwork.isConnected();
	            boolean stateChanged = false;
	            // An empty string when not connected, so comparing it with the initial null
	            // previous ID always counts as a change.
	            String networkID = getNetworkID();

	            if((isConnected != m_previousNetworkConnectedState) ||
	               !networkID.equals(m_previousNetworkID))
	            {
	                stateChanged = true;
	            }

	            Logger.v(TAG, "[reconnect] updateNetworkState -> isConnected: "+isConnected
	                         +", previousNetworkConnectedState: "+m_previousNetworkConnectedState
	                         +", networkID: "+networkID
	                         +", previousNetworkID: "+m_previousNetworkID);
	            
	    		if(stateChanged)
	    		{
	    			// Reloads dnsjava's system resolver settings, only when the network really
	    			// changed and not on a startup-only report.
	    			ResolverConfig.refresh();
	    		}

	            // startup forces a report even when nothing changed.
	            if(startup || stateChanged)
	            {
	                Logger.v(TAG, "[reconnect] onNetwork State change Receive: send net unavailable");
	                int networkType;
	                int[] types = null;
	                String[] networkIds = null;

	                if (isConnected)
	                {
	                    String type = activeNetwork.getTypeName();

	                    if (type.equals("WIFI"))
	                    {
	                        networkType = 0; // Wi-Fi
	                    }
	                    else if (type.equals("MOBILE"))
	                    {
	                        networkType = 1; // cellular
	                    }
	                    else
	                    {
	                        networkType = 2; // other
	                    }

	                    types = new int[]{ networkType };
	                    networkIds = new String[]{ networkID };
	                }

	                Logger.v(TAG, "[reconnect] onNetwork State change Receive: send net " + (isConnected ? "available" : "unavailable"));
	                internetAvailabilityChanged(types, networkIds);
	                
                    // m_delegate is read under the lock release uses to clear it.
                    if(m_delegate != null)
                    {
                        m_delegate.notifyNetworkAvailabilityChanged(types, networkIds);
                    }

	                // The previous values are updated only when a report is sent.
	                m_previousNetworkConnectedState = isConnected;
	                m_previousNetworkID = networkID;
	            }
            }
		}

        /**
         * Builds "type:suffix"; the suffix is the SSID for Wi-Fi on API 28+, else the network's
         * extra info, which StringBuilder turns into "null" if absent. Returns "" when no network
         * is connected.
         */
        private String getNetworkID()
        {
            String networkID = "";
            NetworkInfo activeNetwork = ms_connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected())
            {
                StringBuilder builder = new StringBuilder();
                builder.append(activeNetwork.getTypeName()).append(':');
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ConnectivityManager.TYPE_WIFI == activeNetwork.getType())
                {
                	Context context  = ms_context.getApplicationContext();
                	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                	builder.append(wifiInfo.getSSID());
                }
                else
                {
                	builder.append(activeNetwork.getExtraInfo());
                }
                networkID = builder.toString();
            }

            return networkID;
        }

		void updateSipRefreshRegister(int expiresInSecs)
		{
			m_refreshRegisterIntent = updateAlarm(m_refreshRegisterIntent, SIP_REFRESH_REGISTER_ACTION, expiresInSecs);
		}

		void updateSipFailback(int expiresInSecs)
        {
			m_failbackIntent = updateAlarm(m_failbackIntent, SIP_FAILBACK_ACTION, expiresInSecs);
		}

		/**
		 * Cancels any earlier alarm, then, for a non-zero expiry, schedules a one-shot alarm at
		 * half of it: 3600 gives 1,800,000 ms. fireSecs holds milliseconds, and expiresInSecs
		 * above 2,147,483 overflows the int multiplication. Both alarms use request code 0 but
		 * differ in action, so their PendingIntents stay distinct.
		 */
		private PendingIntent updateAlarm(PendingIntent intent, String action, int expiresInSecs)
		{
            if (intent != null)
            {
                m_alarmManager.cancel(intent);
                intent = null;
            }

            if (expiresInSecs != 0)
            {
                int fireSecs = (expiresInSecs * 1000) / 2;

                Intent alarmIntent = new Intent(action);
                alarmIntent.setPackage(ms_context.getPackageName());
                // Android 12 and later require the mutability of a PendingIntent to be stated;
                // FLAG_IMMUTABLE exists from API 23.
                int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
                intent = PendingIntent.getBroadcast(ms_context, 0, alarmIntent, flags);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // setExactAndAllowWhileIdle still fires in Doze; before API 23, setExact
                    // avoids the inexact batching that set() gets from KitKat on.
                    m_alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + fireSecs,
                                                             intent);
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        m_alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + fireSecs, intent);
                    }
                    else
                    {
                        m_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + fireSecs, intent);
                    }

                }
            }
			return intent;
		}
    }
}
