/*
 * Sends one GET or POST over HttpURLConnection and wraps the result in an
 * AbstractDataAccessorHttp.Response, keeping session cookies in a CookieManager owned by this
 * instance. executeHttpRequest opens and configures the connection, lets enrichRequest add headers
 * through setRequestHeader, writes any body, then calls getResponseContent to check the status
 * code and choose the body stream. An optional watcher thread polls the cancellation callback and
 * disconnects the connection. The watcher runs until the shared requestFinished flag is set.
 */
package com.sap.twogoandroid.content;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

/**
 * Implementation of the DataAccessorHttp which delivers the implementation for the HTTP access (including upload and download) methods based on HttpURLConnection.
 */
@SuppressLint("NewApi")
class DataAccessorHttpURLConnection extends AbstractDataAccessorHttp {
	/**
	 * Accepts every cookie, so hasCookie and clearCookies see every cookie the server sets, once
	 * executeHttpRequest has installed the manager as the default handler.
	 */
	private final CookieManager mCookieManager;
	private final CookieStore mCookieStore;

	public DataAccessorHttpURLConnection(Context context, Security security) {
		super(context, security);
		mCookieManager = new CookieManager();
		mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		mCookieStore = mCookieManager.getCookieStore();
	}

	@Override
	protected void clearCookies() {
		mCookieStore.removeAll();
	}

	@Override
	protected boolean hasCookie(String cookie) {
		// Matches on the cookie name only, ignoring domain and path, so a name set by any host
		// counts.
		for (HttpCookie cui : mCookieStore.getCookies()) {
			if (cookie.equals(cui.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected AbstractDataAccessorHttp.Response executeHttpRequest(boolean post, String url, final Object data, final String acceptResponse, final String contentTypeData, boolean bodyHMACRequired, long expectedProcessingTime, boolean fetchingAuthenticationToken, boolean fetchingLogin, boolean fetchingLogout, final boolean asString, final DataAccessor.CancellationCallback cancellationCallback, final Set<Integer> validReturnCodes) throws Exception {
		final long uploadedBytes;
		// HttpURLConnection reads and writes cookies through the process-wide default handler, so
		// this must run before the connection is opened. Otherwise mCookieStore would never be
		// filled.
		CookieHandler.setDefault(mCookieManager);
		URL _url = new URL(url);
		final HttpURLConnection urlConnection;
		// The configured proxy takes precedence. In test mode any system proxy is bypassed, and
		// otherwise the platform default applies.
		if (configureProxy()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("webproxy.example", 8080));
			urlConnection = (HttpURLConnection) _url.openConnection(proxy);
		} else if (AppGlobal._isTest) {
			urlConnection = (HttpURLConnection) _url.openConnection(Proxy.NO_PROXY);
		} else {
			urlConnection = (HttpURLConnection) _url.openConnection();
		}
		if (post) {
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
		} else {
			urlConnection.setRequestMethod("GET");
		}
		// On an emulator no timeouts are set, so connects and reads there can block without limit.
		if (!isEmulator) {
			urlConnection.setConnectTimeout(C.HTTP_TIMEOUT);
			urlConnection.setReadTimeout(C.HTTP_TIMEOUT);
		}
		urlConnection.setRequestProperty("Connection", "close");
		urlConnection.setDefaultUseCaches(false);
		urlConnection.setDoInput(true);
		// Redirects are not followed, so a 3xx status reaches getResponseContent and fails unless
		// it is in validReturnCodes.
		urlConnection.setInstanceFollowRedirects(false);
		enrichRequest(url, urlConnection, acceptResponse, contentTypeData, bodyHMACRequired, expectedProcessingTime, fetchingAuthenticationToken, fetchingLogin, fetchingLogout);
		// Flag shared by the anonymous watcher and the returned Response; set by
		// Response.disconnect, on failure, or once a string response has been read.
		final AtomicBoolean requestFinished = new AtomicBoolean(false);
		// Without a callback no watcher thread is started, and the request can only be stopped by
		// the timeouts.
		if (cancellationCallback != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 100 ms. On cancellation it disconnects once and exits, which
					// makes the blocked connect, write or read on the calling thread fail with an
					// exception.
					while (!requestFinished.get()) {
						if (!cancellationCallback.isCancelled()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								Logger.d(getClass(), "Cancellation thread DataAccessorHttpURLConnection was interrupted.", e);
							}
						} else {
							try {
								urlConnection.disconnect();
							} catch (Exception e) {
								Logger.d(getClass(), "Error while interrupting connection.", e);
							}
							break;
						}
					}
				}
			}).start();
		}
		if (data != null) {
			byte[] dataBytes;
			if (data instanceof byte[]) {
				dataBytes = (byte[]) data;
				dataBytes = (byte[]) data;
			} else if (data instanceof String) {
				final String sData = (String) data;
				dataBytes = sData.getBytes("UTF-8");
			} else {
				dataBytes = data.toString().getBytes("UTF-8");
			}
			// Fixed-length streaming sends the body without buffering it in memory. It requires
			// exactly dataBytes.length bytes to be written.
			uploadedBytes = dataBytes.length;
			urlConnection.setFixedLengthStreamingMode(dataBytes.length);
			OutputStream os = null;
			try {
				os = urlConnection.getOutputStream();
				os.write(dataBytes);
				os.flush();
			} catch (Exception e) {
				// Stops the watcher thread, because no Response will be returned to do so.
				requestFinished.set(true);
				throw e;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						Logger.d(getClass(), "Error while closing output stream.", e);
					}
				}
			}
		} else {
			uploadedBytes = 0;
		}
		InputStream inputStream = null;
		try {
			urlConnection.connect();
			final Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();
			final ProgressInputStream[] progressInputStream = {null};
			// The one-element array lets getResponseContent hand back the counting stream beneath
			// any gzip wrapper, so the Response can report byte counts and download time.
			inputStream = getResponseContent(urlConnection, validReturnCodes, progressInputStream);
			// With asString the whole body is read here and the stream is closed in finally.
			// Otherwise the open stream is returned, and the caller must consume it and call
			// disconnect.
			final Object responseData = asString ? getStringFromStream(inputStream) : inputStream;
			return new AbstractDataAccessorHttp.Response() {
				@Override
				public long getUploadedBytes() {
					return uploadedBytes;
				}

				@Override
				public long getDownloadedBytes() {
					return progressInputStream[0].getBytesRead();
				}

				@Override
				public long getDownloadTime() {
					return progressInputStream[0].getDurationMills();
				}

				@Override
				public Object getData() {
					return responseData;
				}

				@Override
				public void disconnect() {
					try {
						urlConnection.disconnect();
					} catch (Exception e) {
						Logger.d(getClass(), "Error while interrupting connection.", e);
					}
					requestFinished.set(true);
				}

				@Override
				public List<String> getHeader(String field) {
					return responseHeaders.get(field);
				}
			};
		} catch (Exception e) {
			requestFinished.set(true);
			throw e;
		} finally {
			// A string response is complete at this point, so the watcher is released even though
			// the caller never calls disconnect.
			if (asString) {
				requestFinished.set(true);
			}
			if (inputStream != null) {
				if (asString) {
					try {
						inputStream.close();
					} catch (Exception e) {
						Logger.d(getClass(), "Error while closing input stream.", e);
					}
				}
			}
		}
	}

	@Override
	protected void setRequestHeader(Object request, String header, String value) {
		// Ignores request objects of any other type, as headers can only be set on an
		// HttpURLConnection here.
		if (!(request instanceof HttpURLConnection)) return;
		((HttpURLConnection) request).setRequestProperty(header, value);
	}

	/**
	 * Returns the body stream for accepted status codes and throws DataAccessorException for all
	 * others. The error code depends on the status: HTTP_GBAAS_BLOCKED gives GBAAS_BLOCKED, 404 or
	 * 503 gives SERVICE_TEMPORARILY_UNAVAILABLE, and anything else gives APP_DATA.
	 */
	private final InputStream getResponseContent(HttpURLConnection urlConnection, final Set<Integer> validReturnCodes, ProgressInputStream[] progressInputStream) throws IOException {
		InputStream is = null;
		int responseCode = urlConnection.getResponseCode();
		if (!validReturnCodes.contains(responseCode)) {
			if (responseCode == HTTP_GBAAS_BLOCKED) {
				Logger.e(getClass(), "Got GBaaS response code:" + responseCode + "\nURL:" + urlConnection.getURL());
				progressInputStream[0] = new ProgressInputStream(urlConnection.getErrorStream());
				is = progressInputStream[0];
				String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
				boolean gzipped = contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip");
				if (gzipped) {
					is = new GZIPInputStream(is);
				}
				String jsonString;
				// The error body becomes the exception message. If reading it throws
				// JSONException, the literal "{}" is used instead.
				try {
					jsonString = getStringFromStream(is);
				} catch (JSONException jsonex) {
					Logger.e(getClass(), "Error while reading JSON object from GBaaS response.", jsonex);
					jsonString = "{}";
				}
				throw new DataAccessorException(DataAccessor.ErrorCode.GBAAS_BLOCKED, jsonString);
			} else if (responseCode == HTTP_NOT_FOUND || responseCode == HTTP_SERVICE_UNAVAILABLE) {
				Logger.e(getClass(), "Got n/a response code:" + responseCode + "\nURL:" + urlConnection.getURL());
				throw new DataAccessorException(DataAccessor.ErrorCode.SERVICE_TEMPORARILY_UNAVAILABLE, "HTTP errorCode: " + responseCode);
			} else {
				Logger.e(getClass(), "Got unexpected response code:" + responseCode + "\nURL:" + urlConnection.getURL());
				throw new DataAccessorException(DataAccessor.ErrorCode.APP_DATA, "HTTP errorCode: " + responseCode);
			}
		} else {
			// A 204 response has no body, so an empty stream is wrapped. This keeps
			// progressInputStream[0] non-null for the Response's byte and time getters.
			if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				progressInputStream[0] = new ProgressInputStream(new ByteArrayInputStream(new byte[0]));
				is = progressInputStream[0];
			} else {
				// The counting stream sits beneath the gzip decoder, so it sees the encoded bytes
				// as they come off the connection.
				progressInputStream[0] = new ProgressInputStream(urlConnection.getInputStream());
				is = progressInputStream[0];
				String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
				boolean gzipped = contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip");
				if (gzipped) {
					is = new GZIPInputStream(is);
				}
			}
		}
		return is;
	}

}
