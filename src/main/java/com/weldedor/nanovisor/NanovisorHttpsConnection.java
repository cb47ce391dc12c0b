/*
 * Wraps an existing HttpsURLConnection in the same way as the plain HTTP wrapper, forwarding each
 * overridden call to the wrapped connection. The forwarded calls include the TLS-specific ones for
 * the cipher suite, certificates, principals, hostname verifier and socket factory. Connection
 * state, TLS configuration and handshake results are all held by the wrapped object, and the
 * wrapper only logs its creation. TLS settings must reach impl before it connects, and handshake
 * details can only be read after it has connected. No static forwarders are declared here, so
 * static calls resolve to the inherited HttpURLConnection ones.
 */
package com.weldedor.nanovisor;

import android.annotation.TargetApi;
import android.os.Build;

import com.weldedor.common.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Decorator around an HttpsURLConnection which delegates every call to the
 * wrapped connection.
 */
public class NanovisorHttpsConnection extends HttpsURLConnection 
{
	private static String TAG = "NanovisorHttpsCnxn";
	/**
	 * Wrapped connection that holds all state and receives the forwarded calls; it is assigned
	 * once in the constructor.
	 */
	private HttpsURLConnection impl;

	public NanovisorHttpsConnection(HttpsURLConnection impl) 
	{
		// Passes impl's current URL to the superclass, which requires one; a null impl fails here
		// with NullPointerException.
		super(impl.getURL());
		this.impl = impl;
		Log.info(TAG, "Decorated HttpsURLConnection to %s", impl.getURL()
				.toExternalForm());
	}

	@Override
	public String getCipherSuite() 
	{
		// Only meaningful after the handshake; before impl has connected it throws
		// IllegalStateException.
		return impl.getCipherSuite();
	}

	@Override
	public HostnameVerifier getHostnameVerifier() 
	{
		return impl.getHostnameVerifier();
	}

	@Override
	public Certificate[] getLocalCertificates() 
	{
		// Returns null when no client certificate was sent during the handshake.
		return impl.getLocalCertificates();
	}

	@Override
	public Principal getLocalPrincipal() 
	{
		return impl.getLocalPrincipal();
	}

	@Override
	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException 
	{
		// Throws SSLPeerUnverifiedException when the server's identity was not established by the
		// handshake.
		return impl.getPeerPrincipal();
	}

	@Override
	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException 
	{
		return impl.getServerCertificates();
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory() 
	{
		// Returns impl's factory, which is the process default unless setSSLSocketFactory was
		// called on this wrapper first.
		return impl.getSSLSocketFactory();
	}

	@Override
	public void setHostnameVerifier(HostnameVerifier v) 
	{
		// Has to be called before connect for the verifier to apply to the handshake; a null
		// verifier makes impl throw IllegalArgumentException.
		impl.setHostnameVerifier(v);
	}

	@Override
	public void setSSLSocketFactory(SSLSocketFactory sf) 
	{
		// Same ordering rule as the hostname verifier: it must be set before connect, and a null
		// factory makes impl throw IllegalArgumentException.
		impl.setSSLSocketFactory(sf);
	}

	@Override
	public void disconnect() 
	{
		// Closes impl's connection; the wrapper owns nothing else that needs releasing.
		impl.disconnect();
	}

	@Override
	public InputStream getErrorStream() 
	{
		return impl.getErrorStream();
	}

	@Override
	public String getHeaderField(int n) 
	{
		return impl.getHeaderField(n);
	}

	@Override
	public long getHeaderFieldDate(String name, long Default) 
	{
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
		// Makes impl connect and perform the TLS handshake if it has not already, after which
		// request and TLS setters no longer apply.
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
		impl.setChunkedStreamingMode(chunklen);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) 
	{
		impl.setFixedLengthStreamingMode(contentLength);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void setFixedLengthStreamingMode(long contentLength) 
	{
		// The annotation only silences lint, so callers on platforms older than KitKat must not
		// reach this long overload.
		impl.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) 
	{
		impl.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException 
	{
		// Throws ProtocolException if impl is already connected or does not accept the method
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
		// Opens impl's socket and runs the handshake; the connected flag inherited by the wrapper
		// stays untouched.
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

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public long getContentLengthLong() 
	{
		// Needed for bodies longer than Integer.MAX_VALUE, where getContentLength gives -1, but it
		// exists only from API 24.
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

	public boolean getDefaultUseCaches() 
	{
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

	public String getHeaderField(String name) 
	{
		return impl.getHeaderField(name);
	}

	public int getHeaderFieldInt(String name, int Default) 
	{
		return impl.getHeaderFieldInt(name, Default);
	}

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
		// For error status codes impl throws IOException here, and the body is then read through
		// getErrorStream.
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
		// Reports impl's URL, not the one given to the superclass at construction.
		return impl.getURL();
	}

	public boolean getUseCaches() 
	{
		return impl.getUseCaches();
	}

	@Override
	public void setAllowUserInteraction(boolean allowuserinteraction) 
	{
		impl.setAllowUserInteraction(allowuserinteraction);
	}

	@Override
	public void setConnectTimeout(int timeout) 
	{
		// Zero waits without limit, and a negative value makes impl throw
		// IllegalArgumentException.
		impl.setConnectTimeout(timeout);
	}

	@Override
	public void setDefaultUseCaches(boolean defaultusecaches) 
	{
		// Sets a default shared by URLConnections created later rather than a setting of impl
		// alone.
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
		// Delegates, so log output shows impl's description rather than this wrapper.
		return impl.toString();
	}
}
