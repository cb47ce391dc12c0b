/*
 * Wraps an existing HttpURLConnection so that it can be handed to any code expecting an
 * HttpURLConnection. Each overridden instance call is forwarded straight to the wrapped object,
 * and the wrapper adds only a log line when it is built. All request state (method, headers,
 * timeouts, streaming mode) and all response data live in the wrapped connection. The wrapper's
 * own inherited fields are initialised by the superclass constructor and then left alone. The
 * usual URLConnection order still holds through the wrapper: configure, then connect or read, then
 * disconnect. The static methods forward to process-wide defaults shared by all connections, not
 * just this one.
 */
package com.weldedor.nanovisor;

import android.annotation.TargetApi;
import android.os.Build;

import com.weldedor.common.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ContentHandlerFactory;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * Decorator around an HttpURLConnection which delegates every call to the
 * wrapped connection.
 *
 */
public class NanovisorHttpConnection extends HttpURLConnection 
{
	private static String TAG = "NanovisorHttpCnxn";
	/**
	 * Wrapped connection that receives the forwarded calls; it is assigned only in the constructor
	 * and never replaced.
	 */
	private HttpURLConnection impl;

	public NanovisorHttpConnection(HttpURLConnection impl) 
	{
		// The superclass constructor needs a URL, so the wrapper passes impl's current one; a null
		// impl throws NullPointerException here, before any field is set.
		super(impl.getURL());
		this.impl = impl;
		Log.info(TAG, "Decorated HttpURLConnection to %s", impl.getURL()
				.toExternalForm());
	}

	@Override
	public void disconnect() 
	{
		// Closes the wrapped connection; the wrapper holds no sockets or streams of its own to
		// release.
		impl.disconnect();
	}

	@Override
	public InputStream getErrorStream() 
	{
		return impl.getErrorStream();
	}

	/**
	 * Static, so it reads the global HttpURLConnection default and involves neither impl nor this
	 * wrapper.
	 */
	public static boolean getFollowRedirects() 
	{
		return HttpURLConnection.getFollowRedirects();
	}

	@Override
	public String getHeaderField(int n) 
	{
		return impl.getHeaderField(n);
	}

	@Override
	public long getHeaderFieldDate(String name, long Default) 
	{
		// Per URLConnection, returns Default when the header is absent or cannot be parsed as a
		// date.
		return impl.getHeaderFieldDate(name, Default);
	}

	@Override
	public String getHeaderFieldKey(int n) 
	{
		return impl.getHeaderFieldKey(n);
	}

	@Override
	public boolean getInstanceFollowRedirects() 
	{
		return impl.getInstanceFollowRedirects();
	}

	@Override
	public Permission getPermission() throws IOException 
	{
		return impl.getPermission();
	}

	@Override
	public String getRequestMethod() 
	{
		return impl.getRequestMethod();
	}

	@Override
	public int getResponseCode() throws IOException 
	{
		// Reading the response code makes impl send the request if it has not done so yet, so
		// request setters must be called before this.
		return impl.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException 
	{
		return impl.getResponseMessage();
	}

	@Override
	public void setChunkedStreamingMode(int chunklen) 
	{
		// Like the fixed-length variants, this only takes effect if called before impl connects;
		// afterwards impl throws IllegalStateException.
		impl.setChunkedStreamingMode(chunklen);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) 
	{
		impl.setFixedLengthStreamingMode(contentLength);
	}

	/**
	 * The annotation only silences lint, so callers must still check the API level, because older
	 * platforms lack this long overload.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void setFixedLengthStreamingMode(long contentLength) 
	{
		impl.setFixedLengthStreamingMode(contentLength);
	}

	/**
	 * Changes the redirect default for every HttpURLConnection created afterwards in the process,
	 * not only this wrapper.
	 */
	public static void setFollowRedirects(boolean set) 
	{
		HttpURLConnection.setFollowRedirects(set);
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) 
	{
		impl.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException 
	{
		// Throws ProtocolException if impl is already connected or does not support the method
		// name.
		impl.setRequestMethod(method);
	}

	@Override
	public boolean usingProxy() 
	{
		return impl.usingProxy();
	}

	@Override
	public void addRequestProperty(String key, String value) 
	{
		impl.addRequestProperty(key, value);
	}

	@Override
	public void connect() throws IOException 
	{
		// Opens impl's connection; the connected flag inherited by the wrapper itself is not
		// changed by this.
		impl.connect();
	}

	@Override
	public boolean getAllowUserInteraction() 
	{
		return impl.getAllowUserInteraction();
	}

	@Override
	public int getConnectTimeout() 
	{
		return impl.getConnectTimeout();
	}

	@Override
	public Object getContent() throws IOException 
	{
		return impl.getContent();
	}

	@Override
	public Object getContent(Class[] classes) throws IOException 
	{
		return impl.getContent(classes);
	}

	public String getContentEncoding() 
	{
		return impl.getContentEncoding();
	}

	@Override
	public int getContentLength() 
	{
		return impl.getContentLength();
	}

	/**
	 * getContentLength gives -1 for bodies longer than Integer.MAX_VALUE, so this variant is
	 * needed for those, but only on API 24 and later.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public long getContentLengthLong() 
	{
		return impl.getContentLengthLong();
	}

	@Override
	public String getContentType() 
	{
		return impl.getContentType();
	}

	@Override
	public long getDate() 
	{
		return impl.getDate();
	}

	public static boolean getDefaultAllowUserInteraction() 
	{
		return URLConnection.getDefaultAllowUserInteraction();
	}

	@Deprecated
	public static String getDefaultRequestProperty(String key) 
	{
		return URLConnection.getDefaultRequestProperty(key);
	}

	public boolean getDefaultUseCaches() 
	{
		// Although this is called on impl, the value is a default shared by all URLConnections
		// rather than a per-connection setting.
		return impl.getDefaultUseCaches();
	}

	public boolean getDoInput() 
	{
		return impl.getDoInput();
	}

	public boolean getDoOutput() 
	{
		return impl.getDoOutput();
	}

	public long getExpiration() 
	{
		return impl.getExpiration();
	}

	public static FileNameMap getFileNameMap() 
	{
		return URLConnection.getFileNameMap();
	}

	public String getHeaderField(String name) 
	{
		return impl.getHeaderField(name);
	}

	public int getHeaderFieldInt(String name, int Default) 
	{
		return impl.getHeaderFieldInt(name, Default);
	}

	/**
	 * Same API-level caveat as getContentLengthLong: the annotation does not stop calls on older
	 * devices.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public long getHeaderFieldLong(String name, long Default) 
	{
		return impl.getHeaderFieldLong(name, Default);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() 
	{
		return impl.getHeaderFields();
	}

	@Override
	public long getIfModifiedSince() 
	{
		return impl.getIfModifiedSince();
	}

	@Override
	public InputStream getInputStream() throws IOException 
	{
		// For error status codes impl throws IOException here, and the response body has to be
		// read through getErrorStream instead.
		return impl.getInputStream();
	}

	@Override
	public long getLastModified() 
	{
		return impl.getLastModified();
	}

	@Override
	public OutputStream getOutputStream() throws IOException 
	{
		return impl.getOutputStream();
	}

	@Override
	public int getReadTimeout() 
	{
		return impl.getReadTimeout();
	}

	@Override
	public Map<String, List<String>> getRequestProperties() 
	{
		return impl.getRequestProperties();
	}

	@Override
	public String getRequestProperty(String key) 
	{
		return impl.getRequestProperty(key);
	}

	public URL getURL() 
	{
		// Returns impl's URL rather than the one passed to the superclass at construction, so the
		// two can differ if impl changes its own.
		return impl.getURL();
	}

	public boolean getUseCaches() 
	{
		return impl.getUseCaches();
	}

	public static String guessContentTypeFromName(String fname) 
	{
		return URLConnection.guessContentTypeFromName(fname);
	}

	public static String guessContentTypeFromStream(InputStream is)
			throws IOException 
	{
		return URLConnection.guessContentTypeFromStream(is);
	}

	@Override
	public void setAllowUserInteraction(boolean allowuserinteraction) 
	{
		impl.setAllowUserInteraction(allowuserinteraction);
	}

	@Override
	public void setConnectTimeout(int timeout) 
	{
		// Zero means wait without limit, and a negative value makes impl throw
		// IllegalArgumentException.
		impl.setConnectTimeout(timeout);
	}

	/**
	 * Forwards to a JVM-wide factory that URLConnection lets be set only once; a second call
	 * throws an Error.
	 */
	public static void setContentHandlerFactory(ContentHandlerFactory fac) 
	{
		URLConnection.setContentHandlerFactory(fac);
	}

	public static void setDefaultAllowUserInteraction(boolean defaultallowuserinteraction) 
	{
		URLConnection.setDefaultAllowUserInteraction(defaultallowuserinteraction);
	}

	@Deprecated
	public static void setDefaultRequestProperty(String key, String value) 
	{
		URLConnection.setDefaultRequestProperty(key, value);
	}

	@Override
	public void setDefaultUseCaches(boolean defaultusecaches) 
	{
		// Changes the caching default for connections created later, not just for impl.
		impl.setDefaultUseCaches(defaultusecaches);
	}

	@Override
	public void setDoInput(boolean doinput) 
	{
		impl.setDoInput(doinput);
	}

	@Override
	public void setDoOutput(boolean dooutput) 
	{
		impl.setDoOutput(dooutput);
	}

	public static void setFileNameMap(FileNameMap map) 
	{
		URLConnection.setFileNameMap(map);
	}

	@Override
	public void setIfModifiedSince(long ifmodifiedsince) 
	{
		impl.setIfModifiedSince(ifmodifiedsince);
	}

	@Override
	public void setReadTimeout(int timeout) 
	{
		impl.setReadTimeout(timeout);
	}

	@Override
	public void setRequestProperty(String key, String value) 
	{
		impl.setRequestProperty(key, value);
	}

	@Override
	public void setUseCaches(boolean usecaches) 
	{
		impl.setUseCaches(usecaches);
	}

	@Override
	public String toString() 
	{
		// Log output and string conversions show impl's description, not this wrapper's class.
		return impl.toString();
	}
}
