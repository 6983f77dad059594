/*
 * Keeps a cache of REST Manager instances, one for each combination of scheme, host, port,
 * credentials and user agent, and runs requests through them as blocking calls. The public read
 * and post methods get a Manager from getOrCreateManager and pass it to executeRequest.
 * executeRequest sends the URL's path and query, waits on a semaphore until the asynchronous
 * callback fires, and then either returns the body or throws the error the callback built.
 * fetchBody and fetchAuthenticated build a one-off Manager instead and release it afterwards.
 * Authentication failures are reported to the optional Callback2 listener, and releaseManagers and
 * the network notifications act on every cached Manager under the same lock that guards the cache.
 */
package com.belrito.android.xsilibrary.client;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.Callback2;
import com.belrito.android.xsilibrary.exception.AccountDisabledXsiException;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XsiResponseParser;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * XsiClient
 */
public class XsiClient {

	private static final String TAG = "c";
	
	/**
	 * Keyed by the string from buildKey and touched only inside synchronized methods, so lookups,
	 * inserts and bulk release never interleave.
	 */
	private final Map<String, Manager> managers = new HashMap<String, Manager>();

	private final String baseUrl;
	private final boolean ignoreSslErrors;
    /**
     * Not final so that clearListener can null it; it is read only inside synchronized methods
     * that check for null, so once cleared it is not called again.
     */
    private Callback2 listener;
	
	public XsiClient(String baseUrl, boolean ignoreSslErrors, Callback2 listener) {
		
		this.baseUrl = baseUrl;
		this.ignoreSslErrors = ignoreSslErrors;
		this.listener = listener;
	}
	
	public synchronized void clearListener() {
		listener = null;
	}
	
	/**
	 * Only checks that java.net.URL can parse the string; no connection is made.
	 */
	public static boolean isValidUrl(final String urlString) {
		
		try {
		
			//noinspection ResultOfObjectAllocationIgnored
			new URL(urlString);
			
			return true;
		}
		catch (MalformedURLException e) {
			
			return false;
		}
	}
	
	private static String buildKey(final String urlString, final String userName, final String password, final String userAgent) {
		
		String ret = null;
		
		try {
			
			final URL url = new URL(urlString);
			final String host = url.getHost();
			final int port = url.getPort();
			final String protocol = url.getProtocol();
			
			ret = protocol + "://" + userName + ":" + password + ":" + userAgent + "@" + ((port != -1) ? host + ":" + port : host);
		}
		catch (Exception e) {

			Logger2.logException(TAG, "Failed to calculate key", e);
		}
		
		return ret;
	}
	
	/**
	 * URL.getFile gives the path plus any query, e.g. "/a/b?x=1", which is all sendRequest needs
	 * because the Manager already holds the domain; null on a parse failure becomes a 400 in the
	 * callers.
	 */
	private static String extractPath(final String urlString) {
		
		String ret = null;
		
		try {
		
			final URL url = new URL(urlString);
			
			ret = url.getFile();
		}
		catch (Exception e) {

			Logger2.logException(TAG, "Failed to get path and query from url", e);
		}
		
		return ret;
	}
	
	/**
	 * SSL is enabled only when the scheme is exactly "https", and the domain includes the port
	 * only when the URL names one. Any exception during setup yields null, which every caller
	 * checks before use.
	 */
	private static Manager createManager(final String urlString, final String userName, final String password, final String userAgent, final boolean ignoreSslErrors, final int authenticationMode) {
		
		Manager ret;
		
		try {
		
			final Settings settings = new Settings();
			final URL url = new URL(urlString);
			final String host = url.getHost();
			final int port = url.getPort();
			final String protocol = url.getProtocol();
		
			settings.setDomain((port != -1) ? host + ":" + port : host);
			settings.setUserName(userName);
			settings.setPassword(password);
			settings.setUserAgent(userAgent);
			settings.setSslEnabled(protocol.equals("https"));
			settings.setServiceDiscoveryType(0);
			settings.setResponseType(4);
			settings.setIgnoreSslErrors(ignoreSslErrors);
            settings.setAuthentication(authenticationMode);
			settings.setRequestTimeout(20000);
			settings.setReuseConnection(true);
		
			ret = new Manager(settings);
		}
		catch (Exception e) {
	
			ret = null;
		
			Logger2.logException(TAG, "Error instantiating REST  Manager", e);
		}
		
		return ret;
	}

    /**
     * Reuses the cached Manager for the key or creates one. The new Manager is stored only if
     * creation succeeded, so a failed creation is tried again on the next call. bearerAuth selects
     * authentication mode 2 instead of 0, but the mode is not part of the key.
     */
    private synchronized Manager getOrCreateManager(final String url, final String userName, final String password, final boolean bearerAuth, final String userAgent) {

        Manager ret = null;
        final String key = buildKey(url, userName, password, userAgent);

        if (key != null) {

            ret = managers.get(key);

            if (ret == null) {

                final int authenticationMode = (bearerAuth ? 2 : 0);

                ret = createManager(url, userName, password, userAgent, ignoreSslErrors, authenticationMode);

                if (ret != null) {

                    managers.put(key, ret);

                }
            }
        }

        return ret;
    }

	/**
	 * Releases every cached Manager and then empties the map, so later requests build fresh ones.
	 */
	public synchronized void releaseManagers() {
		
		for (final Manager manager : managers.values()) {
				
			manager.release();
		}
		
		managers.clear();
	}
	
	/**
	 * Reaches only cached Managers; the one-off Managers made by fetchBody and fetchAuthenticated
	 * are never in the map.
	 */
	public synchronized void notifyNetworkAvailable() {
		
		for (final Manager manager : managers.values()) {

			manager.networkAvailable();
		}
	}
	
	public synchronized void notifyNetworkUnavailable() {
		
		for (final Manager manager : managers.values()) {

			manager.networkUnavailable();
		}
	}
	
	/**
	 * Sends protocolVersion as a header, or no extra headers when it is null; returns null when
	 * the request produced no body.
	 */
	public Reader getReaderWithVersion(final String url, final String username, final String password, final boolean bearerAuth, final String protocolVersion) throws HttpXsiException, XsiRequestException {
		
		Logger2.logDebug(TAG, url);
		
		final String response = executeRequest(getOrCreateManager(url, username, password, bearerAuth, baseUrl), 1, url, null, protocolVersion, null);
		
		return (response != null) ? new StringReader(response) : null;
	}

	/**
	 * Has no credentials and uses version "1.0", so it shares a Manager with every other
	 * credential-less call to the same server.
	 */
	public Reader getReader(final String url) throws HttpXsiException, XsiRequestException {
		
		Logger2.logDebug(TAG, url);
		
		final String response = executeRequest(getOrCreateManager(url, null, null, false, baseUrl), 1, url, null, "1.0", null);
		
		return (response != null) ? new StringReader(response) : null;
	}
	
	public Reader getReaderWithCredentials(final String url, final String userName, final String password) throws HttpXsiException, XsiRequestException {
		
		Logger2.logDebug(TAG, url);
		
		final String response = executeRequest(getOrCreateManager(url, userName, password, false, baseUrl), 1, url, null, "1.0", null);
		
		return (response != null) ? new StringReader(response) : null;
	}

    /**
     * Probe without credentials; the result reflects only the www-authenticate response header.
     */
    public AuthInfo getAuthInfo(final String url) throws HttpXsiException, XsiRequestException {

        Logger2.logDebug(TAG, url);

        return fetchAuthInfo(getOrCreateManager(url, null, null, false, baseUrl), url);
    }
	
	/**
	 * Uses a throwaway Manager with authentication mode 1 and no protocol header; the finally
	 * block releases it even when the request throws, so nothing is cached.
	 */
	public String fetchBody(final String url, final String userName, final String password) throws HttpXsiException, XsiRequestException {
		
		Logger2.logDebug(TAG, url);
		
		String ret = null;
		final Manager manager = createManager(url, userName, password, baseUrl, ignoreSslErrors, 1);
		
		if (manager != null) {
			
			try {
			
				ret = executeRequest(manager, 1, url, null, null, null);
			}
			catch (HttpXsiException | XsiRequestException e) {
					
				throw e;
			}
			finally {
				
				manager.release();
			}
		}
        
        return ret;
	}
    
	/**
	 * Same flow as fetchBody, but the token goes in the password slot with a null user name and
	 * authentication mode 3.
	 */
	public String fetchAuthenticated(final String url, final String oauthToken) throws HttpXsiException, XsiRequestException {
		
		Logger2.logDebug(TAG, url);
		
		String ret = null;
		final Manager manager = createManager(url, null, oauthToken, baseUrl, ignoreSslErrors, 3);
		
		if (manager != null) {
			
			try {
			
				ret = executeRequest(manager, 1, url, null, null, null);
			}
			catch (HttpXsiException | XsiRequestException e) {
					
				throw e;
			}
			finally {
				
				manager.release();
			}
		}
        
        return ret;
	}
	
	/**
	 * Uses request type 5 and discards the body, so true means executeRequest returned without
	 * throwing. The two checked exceptions propagate, while any other exception is logged and
	 * reported as false.
	 */
	public boolean sendRequestOk(final String url, final String userName, final String password, final boolean bearerAuth, final String protocolVersion) throws HttpXsiException, XsiRequestException {
		
		Logger2.logDebug(TAG, url);
		
		try {
		
			executeRequest(getOrCreateManager(url, userName, password, bearerAuth, baseUrl), 5, url, null, protocolVersion, null);
			
			return true;
		}
		catch (HttpXsiException | XsiRequestException e) {
				
			throw e;
			}
		catch (Exception e) {
			
			Logger2.logException(Logger2.buildCcTag(getClass()), "", e);
			
			return false;
		}
	}
    
    /**
     * Request type 4 carries the payload, and executeRequest attaches the XML content type for it.
     */
    public Reader getReaderWithPayload(final String url, final String userName, final String password, final boolean bearerAuth, final String payload, final String protocolVersion) throws HttpXsiException, XsiRequestException {
		
		Logger2.logDebug(TAG, url);
		
		final String response = executeRequest(getOrCreateManager(url, userName, password, bearerAuth, baseUrl), 4, url, payload, protocolVersion, null);
		
		return (response != null) ? new StringReader(response) : null;
	}

	/**
	 * Request type 3 also carries the payload with the XML content type.
	 */
	public Reader postReader(final String url, final String userName, final String password, final boolean bearerAuth, final String payload, final String protocolVersion) throws HttpXsiException, XsiRequestException {
		
		Logger2.logDebug(TAG, url);
		
		final String response = executeRequest(getOrCreateManager(url, userName, password, bearerAuth, baseUrl), 3, url, payload, protocolVersion, null);
		
		return (response != null) ? new StringReader(response) : null;
	}

	/**
	 * Turns the asynchronous sendRequest into a blocking call. The single permit is taken before
	 * sending and the callback releases it, so the second acquire waits until the holder is
	 * filled. The callback writes into the holder's fields because the anonymous class can only
	 * capture effectively final locals. Every caller in this class passes null for
	 * responseHeaders.
	 */
	private String executeRequest(final Manager manager, final int requestType, final String url, final String payload, final String protocolVersion, final Map<String, String> responseHeaders) throws HttpXsiException, XsiRequestException {
	
		String ret = null;
		final String path = extractPath(url);
		
		if ((path == null) || (manager == null)) {
			
			throw new HttpXsiException(400, "Bad request");
		}
		
		// Written on the callback's thread and read after the second acquire; the release/acquire
		// pair makes those writes visible here.
		final ResponseHolder holder = new ResponseHolder();
		final Semaphore semaphore = new Semaphore(1);
        final HashMap<String, String> headers = (protocolVersion != null) ? new HashMap<String, String>() : null;

        if (headers != null) {
            headers.put("X-BroadWorks-Protocol-Version", protocolVersion);
        }
        
		// Only request types 3 and 4 send a content type; all others send none.
		final String contentType = (3 == requestType || 4 == requestType) ? "application/xml; charset=UTF-8" : null;
		
		try {
			
			semaphore.acquire();
			
			// When sendRequest returns false, the callback may never run, and the branch below
			// keeps the second acquire from blocking.
			if (!manager.sendRequest(path, headers, payload, contentType, requestType, new IResultCallback() {
			
				@Override
				public void onRequestFinished(int error, final Variant content, final int contentSize, final Map<String, String> headers) {
                    
                    // Parsed once from the response Content-Type and used to decode both success
                    // and error bodies.
                    final Charset charset = parseCharset(headers);

                    if (error != 0) {
                        // buildException returns null when an error body passes validation; no
                        // error is then recorded, and the call returns a null body.
                        holder.error = buildException(error, content, charset, headers);
                    }
                    else {
                    
                        try {

                            // A Variant type of 0 is treated as no content, which leaves the body
                            // null.
                            final byte[] buffer = (content.getType() != 0) ? content.getRawData() : null;

                            holder.body = (buffer != null) ? new String(buffer, charset) : null;

                            if (responseHeaders != null) {

                                responseHeaders.putAll(headers);
                            }
                        }
                        catch (Exception e) {

                            // an unreadable body is left unset
                        }
                    }

                    // Released only after the holder is filled, so the waiting thread reads the
                    // final result.
                    semaphore.release();
                }
			
				// Error 3 becomes an account-disabled or unauthorized exception. For other codes
				// with a readable body, XsiResponseParser validates it, so a server-reported
				// failure surfaces as its XsiRequestException. A body that cannot be parsed
				// becomes an HttpXsiException carrying the code and the body text, and no body at
				// all gives "Network error".
				private Exception buildException(final int error, final Variant content, final Charset charset, final Map<String, String> headers) {
		
					Exception ret;
					String body = null;
					
					Logger2.logError(TAG, error + " " + content);
					
					try {
						
						body = new String(content.getRawData(), charset);
		        	}
		        	catch (Exception e) {
		        		
		        		// no readable body
		        	}
									
					if (3 == error) {
						
                        final String authHeaderValue = (headers != null) ? headers.get("x-broadworks-authenticate") : null;
                        boolean accountDisabled = false;

                        if (!TextUtils.isEmpty(authHeaderValue)) {

                            // Both markers must appear, matched case-sensitively; a header with
                            // cause=1000 but another message counts as plain unauthorized.
                            accountDisabled = authHeaderValue.contains("cause=1000") && authHeaderValue.contains("msg=account disabled");
                        }

                        if (accountDisabled) {

                            onAccountDisabled();

                            ret = new AccountDisabledXsiException();
                        }
                        else {

    					    onUnauthorized();
    					
                            ret = new UnauthorizedXsiException();
                        }
					}
					else if (body != null) {
						
						try {
								
							final StringReader reader = new StringReader(body);
							final XsiResponseParser parser = new XsiResponseParser();
								
							parser.validateResponse(reader);
							
							ret = null;
						}
						catch (XsiRequestException e) {		

							ret = e;
						}
						catch (Exception e) {
							
							ret = new HttpXsiException(error, body);
						}			
					}
					else {
						
						ret = new HttpXsiException(error, "Network error");
					}
					
					return ret;
				}
			})) {
				
				// Zero permits means the callback has not released yet, so releasing here lets the
				// second acquire pass. Types other than 1 record an error, while type 1 simply
				// returns a null body.
				if (0 == semaphore.availablePermits()) {
				
					if (requestType != 1) // a GET's missing body already reads as a network problem
						holder.error = new HttpXsiException(-1, "Network error");

					semaphore.release();
				}
			}
			
			semaphore.acquire();
		
			// The two checked types are rethrown unchanged, and anything else is wrapped as an
			// HttpXsiException with code -1 and its message.
			if (holder.error != null) {
                
				if (holder.error instanceof HttpXsiException) {
					
					throw (HttpXsiException) holder.error;
				}
				else if (holder.error instanceof XsiRequestException) {
					
					throw (XsiRequestException) holder.error;
				}
				else {
					
					Logger2.logException(TAG, "request failed", holder.error);
					
					throw new HttpXsiException(-1, holder.error.getMessage());
				}
			}
            
			ret = holder.body;
		}
		catch (InterruptedException e) {
			
			// An interrupted wait returns null for type 1 and throws for every other type.
			if (requestType != 1)
				throw new HttpXsiException(-1, "Request interrupted");
		}
		
		return ret;
	}


    /**
     * Sends a credential-less type-1 request with empty headers and reads only www-authenticate,
     * ignoring the error code and body. A value such as "Bearer realm=x, BroadWorksSSO" is
     * lowercased and sets both flags. If the header is absent, sending fails or the wait is
     * interrupted, the AuthInfo is returned as constructed.
     */
    private AuthInfo fetchAuthInfo(Manager manager, String url) throws HttpXsiException, XsiRequestException {

		final String path = extractPath(url);
		
		if ((path == null) || (manager == null)) {
			
			throw new HttpXsiException(400, "Bad request");
		}
        
        final HashMap<String, String> headers = new HashMap<String, String>();
        final AuthInfo authInfo = new AuthInfo();

        final Semaphore semaphore = new Semaphore(1);

        try {

            semaphore.acquire();

            if (!manager.sendRequest(path, headers, null, null, 1, new IResultCallback() {

                @Override
                public void onRequestFinished(int error, final Variant content, final int contentSize, final Map<String, String> headers) {

                    final String wwwAuthHeaderValue = headers.get("www-authenticate");

                    if (wwwAuthHeaderValue != null) {

                        final String wwwAuthHeaderValueInLowerCase = wwwAuthHeaderValue.toLowerCase();

                        authInfo.setBearer(wwwAuthHeaderValueInLowerCase.contains("bearer"));
                        authInfo.setSso(wwwAuthHeaderValueInLowerCase.contains("broadworkssso"));
                    }

                    semaphore.release();
                }

            })) {

                // Same guard as in executeRequest, so a rejected send does not block the second
                // acquire.
                if (0 == semaphore.availablePermits()) {

                    semaphore.release();
                }
            }

            semaphore.acquire();
        }
        catch (InterruptedException ignored) {

        }

        return authInfo;
    }

	/**
	 * Filled by the callback and read by the requesting thread only after the semaphore hands back
	 * the permit.
	 */
	private static class ResponseHolder {

		Exception error = null;
		String body = null;
	}
	
    /**
     * Reached for error 3 without the account-disabled markers; holding the client lock stops
     * clearListener from nulling the listener between the check and the call.
     */
    private synchronized void onUnauthorized() {
    	
    	if (listener != null) {
            
            listener.onSuccess();
	        }
	    }

    /**
     * Reached only when both account-disabled markers are present, under the same lock as
     * onUnauthorized.
     */
    private synchronized void onAccountDisabled() {
        
        if (listener != null) {
            
            listener.onFailure();
        }
    }
	
    /**
     * For "text/xml; charset=utf-8", type is "text/xml", info is "; charset=utf-8" and the result
     * is utf-8. For "application/json" with no charset, the json subtype gives UTF-8. For
     * "text/plain" or a missing header, the result is ISO-8859-1, which is also used when
     * Charset.forName rejects the name.
     */
    private static Charset parseCharset(final Map<String, String> headers) {
    	
		String ret = null;
		
		String contentType = (headers != null) ? headers.get("content-type") : null;
		
		if (contentType != null) {
			
		    int index = contentType.indexOf(";");
	    
		    String type = (index == -1) ? contentType : contentType.substring(0, index);
	    	// Holds the parameters from the first ';' onward, or an empty string when there are
	    	// none.
	    	String info = contentType.substring(type.length());
		        
		    index = info.indexOf("charset=");

		    if (index != -1) {
		        	
		    	final int end = info.indexOf(";", index);
		        	
		    	// The value runs to the next ';' or to the end, so "charset=utf-8; q=1" yields
		    	// "utf-8".
		    	ret = info.substring(index + "charset=".length(), (end != -1) ? end : info.length());
		        }
		        
		    if (ret == null) {
		        	
		        index = type.indexOf("/");

		        if (index != -1) {
		        	
		        	final String subtype = type.substring(index + 1);
		        	
		        	// Matches only the exact subtypes json or xml, ignoring case; a subtype such
		        	// as "atom+xml" falls through to ISO-8859-1.
		        	if (subtype.compareToIgnoreCase("json") == 0 || subtype.compareToIgnoreCase("xml") == 0) {
		        	
		        		ret = "UTF-8";
		        	}
		        }
		    }
		}
	    
		if (ret == null) {
	        	
			ret = "ISO-8859-1";
		}

    	Charset ret2;
    	
    	try {
	    
    		ret2 = Charset.forName(ret);
    	}
    	catch (Exception e) {
		
    		Logger2.logException(TAG, "Invalid charset specified", e);
 			
			ret2 = Charset.forName("ISO-8859-1");
    	}
		  
    	return ret2;
	}
}
