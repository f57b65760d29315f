/*
 * Sends one HTTP GET or POST per call through the Apache HTTP client and hands the result back to
 * the HTTP accessor base class as a Response. executeHttpRequest builds the request and a fresh
 * client and connection manager, and lets the base class add common headers through
 * setRequestHeader. It runs the request with a cookie store kept across calls, then passes the
 * result through getResponseContent, which rejects unaccepted status codes and unwraps gzip. An
 * optional watcher thread aborts the request on cancellation, and the caller must call disconnect
 * on the returned Response to stop that thread and shut the connection manager down.
 */
package com.sap.twogoandroid.content;

import android.content.Context;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Security;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;

/**
 * Accessor for RESTful communication with the servers over HTTP, using the
 * Apache HTTP client.
 * 
 */
class DataAccessorHttpApache extends AbstractDataAccessorHttp
{
	/**
	 * One store per accessor, attached to every request's context, so cookies set by the server
	 * persist across calls until clearCookies empties it.
	 */
	private final CookieStore apacheCookieStore = new BasicCookieStore();
	
	public DataAccessorHttpApache(Context context, Security security)
	{
		super(context, security);
	}
	
	@Override
	protected void clearCookies()
	{
		apacheCookieStore.clear();
	}
	
	@Override
	protected boolean hasCookie(String cookieName)
	{
		// Matches by name only, ignoring domain and path, so any stored cookie with that name
		// counts.
		for (Cookie cookie : apacheCookieStore.getCookies())
		{
			if (cookieName.equals(cookie.getName()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected Response executeHttpRequest(boolean postRequest,
			final String request, Object payload, String accept, String contentType, boolean authenticationRequired,
			long acceptedProcessingDelay, boolean fetchToken, boolean isLogin, boolean isLogout, boolean returnString, final CancellationCallback cancellationCallback, Set<Integer> acceptedReturnCodes)
					throws Exception
	{
		final HttpRequestBase httpRequest;
		
		long uploadedBytes = 0;
		
		if (postRequest)
		{
			HttpEntity httpEntity = null;
			
			httpRequest = new HttpPost(request);
			
			// The payload type chooses the entity: byte arrays are sent raw, and strings and other
			// objects are sent as UTF-8 text, the latter through toString. A null payload leaves
			// the POST without a body. uploadedBytes counts encoded bytes, so the string "é"
			// counts 2, not 1.
			if (payload instanceof byte[])
			{
				// Plain binary data which needs to be uploaded
				httpEntity = new ByteArrayEntity((byte[]) payload);
				uploadedBytes = ((byte[]) payload).length;
			}
			else if (payload instanceof String)
			{
				// String which needs to be handled as an upload
				httpEntity = new StringEntity((String) payload, "UTF-8");
				uploadedBytes = (((String) payload)
						.getBytes("UTF-8").length);
			}
			else if (payload != null)
			{
				// Any other object is sent in its string form
				String jsonPayload = payload.toString();
				httpEntity = new StringEntity(jsonPayload, "UTF-8");
				uploadedBytes = jsonPayload.getBytes("UTF-8").length;
			}
			
			if (httpEntity != null)
			{
				((HttpPost) httpRequest).setEntity(httpEntity);
			}
			
		}
		else
		{
			httpRequest = new HttpGet(request);
		}
		
		final HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
		
		// Redirects are not followed, so a redirect status comes back as is and is then judged
		// against acceptedReturnCodes.
		httpParameters.setParameter(
				ClientPNames.HANDLE_REDIRECTS, false);
		HttpConnectionParams.setSocketBufferSize(httpParameters,
				10485760);
		// Timeouts are set only when not on the emulator; on the emulator the client's defaults
		// apply.
		if (!isEmulator)
		{
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					C.HTTP_TIMEOUT);
			HttpConnectionParams
					.setSoTimeout(httpParameters, C.HTTP_TIMEOUT);
		}
		
		final KeyStore trustStore = KeyStore.getInstance(KeyStore
				.getDefaultType());
		trustStore.load(null, null);
		
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		
		// A new manager and client are built for every call, and only the cookie store outlives
		// the call. The manager is shut down by disconnect on success or by the catch block on
		// failure.
		final ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
				httpParameters, schemeRegistry);
		
		final HttpClient apacheClient = new DefaultHttpClient(
				connectionManager, httpParameters);
		
		// Enrich the request with the common request headers
		enrichRequest(request, httpRequest, accept, contentType, authenticationRequired, acceptedProcessingDelay, fetchToken, isLogin, isLogout);
		
		final HttpContext httpContext = new BasicHttpContext();
		// The shared cookie store rides in the context, so cookies received in this response are
		// kept for later requests.
		httpContext.setAttribute(ClientContext.COOKIE_STORE,
				apacheCookieStore);
		
		// When configureProxy returns true, the request is routed through a fixed proxy host on
		// port 8080.
		if (configureProxy())
		{
			HttpHost proxy = new HttpHost("gateway.internal.example", 8080);
			apacheClient.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		
		// Start the execution of the request (the request parameters have
		// been set before)
		final HttpUriRequest finalHttpRequest = httpRequest;
		// An AtomicBoolean lets the watcher thread and the returned Response share a mutable
		// flag. disconnect() sets it to stop the watcher.
		final AtomicBoolean requestFinished = new AtomicBoolean(false);
		// The watcher polls the callback every 100 ms and aborts the request once it reports
		// cancelled, which makes execute throw and sends control to the catch below. It also stops
		// once requestFinished is set. An interrupt is only logged, and polling continues.
		if (cancellationCallback != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while (requestFinished.get() == false)
					{
						if (cancellationCallback.isCancelled() == false)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{
								Logger.d(getClass(), "Cancellation thread DataAccessorHttpApache was interrupted.", e);
							}
						}
						else
						{
							try
							{
								finalHttpRequest.abort();
							}
							catch (Exception e)
							{
								Logger.d(getClass(), "Error while aborting request.", e);
							}
							break;
						}
					}
				}
			}).start();
		}
		try
		{
		final HttpResponse httpResponse = apacheClient.execute(
				finalHttpRequest, httpContext);
		
		Header[] httpResponseHeaders = httpResponse.getAllHeaders();
		// Headers are grouped under their exact name, keeping repeated headers in arrival order,
		// so getHeader lookups are case-sensitive.
		final Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
		for (Header header : httpResponseHeaders)
		{
			String headerName = header.getName();
			List<String> headerValueList = responseHeaders.get(headerName);
			if (headerValueList == null)
			{
				headerValueList = new ArrayList<String>();
				responseHeaders.put(headerName, headerValueList);
			}
			
			headerValueList.add(header.getValue());
		}
		
		@SuppressWarnings("resource")
		final ProgressInputStream[] progressInputStream = new ProgressInputStream[] { null };
		InputStream responseStream = getResponseContent(httpRequest, httpResponse, progressInputStream, acceptedReturnCodes);
		Object data = responseStream;
		// With returnString the body is read fully here. Otherwise the caller gets the open
		// stream, which depends on the connection this call's manager holds until disconnect.
		if (returnString)
		{
			data = getStringFromStream(responseStream);
		}
		
		final long uploadedBytesTmp = uploadedBytes;
		final Object dataTmp = data;
		return new Response()
		{
			
			@Override
			public long getUploadedBytes()
			{
				return uploadedBytesTmp;
			}
			
			@Override
			public long getDownloadedBytes()
			{
				// Counts bytes from the raw entity stream beneath any gzip wrapper, so compressed
				// bodies report their compressed size.
				return progressInputStream[0].getBytesRead();
			}
			
			@Override
			public long getDownloadTime()
			{
				return progressInputStream[0].getDurationMills();
			}
			
			@Override
			public Object getData()
			{
				return dataTmp;
			}
			
			@Override
			public void disconnect()
			{
				// Ends the watcher loop and closes the connections of this call's manager.
				requestFinished.set(true);
				connectionManager.shutdown();
			}
			
			@Override
			public List<String> getHeader(String key)
			{
				return responseHeaders.get(key);
			}
		};
		}
		catch (Exception e)
		{
			// On any failure, including an abort by the watcher or a rejected status, the watcher
			// is stopped and connections are released before rethrowing, because no Response will
			// exist to call disconnect on.
			requestFinished.set(true);
			connectionManager.shutdown();
			throw e;
		}
	}
	
	@Override
	protected void setRequestHeader(Object connection, String topic, String value)
	{
		// Objects of any other type are ignored, so their headers are dropped without notice.
		if (connection instanceof HttpRequestBase)
		{
			((HttpRequestBase) connection).setHeader(topic, value);
		}
	}
	
	/**
	 * Creates the InputStream for the HTTP response connection, taking care of
	 * compressed connections. For that reason, it also sets the
	 * progressInputStream instead of returning it.
	 */
	@SuppressWarnings("resource")
	private InputStream getResponseContent(HttpRequestBase httpRequest, HttpResponse httpResponse,
			ProgressInputStream[] progressInputStream, Set<Integer> acceptedReturnCodes) throws IOException
	{
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		// A status outside acceptedReturnCodes becomes an exception. HTTP_GBAAS_BLOCKED carries
		// the body text, HTTP_NOT_FOUND and 503 become SERVICE_TEMPORARILY_UNAVAILABLE, and
		// anything else becomes APP_DATA; a 500, for example, yields APP_DATA with text "HTTP
		// errorCode: 500".
		if (acceptedReturnCodes.contains(responseCode) == false)
		{
			if (responseCode == HTTP_GBAAS_BLOCKED)
			{
				Logger.e(getClass(), "Got GBaaS response code:" + responseCode + "\nURL:" + httpRequest.getURI());
				
				// The blocked body is read through the same counting and gzip unwrapping as a
				// success. If getStringFromStream throws JSONException, the error text falls back
				// to "{}".
				progressInputStream[0] = new ProgressInputStream(httpResponse.getEntity().getContent());
				InputStream gzipInputStream = progressInputStream[0];
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				{
					gzipInputStream = new GZIPInputStream(gzipInputStream);
				}
				String errorText;
				try
				{
					errorText = getStringFromStream(gzipInputStream);
				}
				catch (JSONException e)
				{
					Logger.e(getClass(), "Error while reading JSON object from GBaaS response.", e);
					errorText = "{}";
				}
				throw new DataAccessorException(DataAccessor.ErrorCode.GBAAS_BLOCKED, errorText);
			}
			else if (responseCode == HTTP_NOT_FOUND
					|| responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE)
			{
				Logger.e(getClass(), "Got n/a response code:" + responseCode + "\nURL:" + httpRequest.getURI());
				throw new DataAccessorException(DataAccessor.ErrorCode.SERVICE_TEMPORARILY_UNAVAILABLE,
						"HTTP errorCode: " + responseCode);
			}
			Logger.e(getClass(), "Got unexpected response code:" + responseCode + "\nURL:" + httpRequest.getURI());
			throw new DataAccessorException(DataAccessor.ErrorCode.APP_DATA, "HTTP errorCode: " + responseCode);
		}
		
		progressInputStream[0] = new ProgressInputStream(httpResponse.getEntity().getContent());
		InputStream gzipInputStream = progressInputStream[0];
		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		// Only a gzip Content-Encoding, matched case-insensitively, is unwrapped; other encodings
		// pass through unchanged.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
		{
			gzipInputStream = new GZIPInputStream(gzipInputStream);
		}
		return gzipInputStream;
		
	}
}
