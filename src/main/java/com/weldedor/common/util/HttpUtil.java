/*
 * Performs blocking HTTP GET and POST requests over HttpURLConnection and returns the response
 * body as a String, retrying each request when it fails with IOException. Each attempt appends
 * params to the url as query parameters, applies the caller's headers before its own, sets the
 * timeouts and Accept-Encoding, then passes the stream through decodeStream (which gunzips a gzip
 * response) and getResponseBodyAsString. POST also encodes content as UTF-8, can compress it with
 * gzip(), and reads the error stream for a status of 400 or above. The connection is disconnected
 * after each attempt, and the IOException from the last attempt reaches the caller.
 */
package com.weldedor.common.util;

import android.net.Uri;

import com.weldedor.common.logging.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpUtil {

	public static final String TAG = HttpUtil.class.getSimpleName();

	private HttpUtil() {
	}

	/**
	 * Delegates with null headers, so the only request header this class sets itself is
	 * Accept-Encoding.
	 */
	public static String get(String url,
							 Map<String, String> params, boolean gzip, int maxRetries, int connectTimeout, int readTimeout) throws IOException {
		return get(url, null, params, gzip, maxRetries, connectTimeout, readTimeout);
	}

	/**
	 * Params are appended to url as encoded query parameters. Headers are set first, so the
	 * Accept-Encoding set below replaces a header of the same name. A maxRetries below 1 still
	 * makes one attempt.
	 */
	public static String get(String url, Map<String, String> headers,
							 Map<String, String> params, boolean gzip, int maxRetries, int connectTimeout, int readTimeout) throws IOException {

		if(maxRetries < 1) {
			maxRetries = 1;
		}

		// i counts down before each attempt. With maxRetries 3 the body sees i as 2, 1 and 0, so
		// the logged attempt number maxRetries - i runs 1, 2, 3.
		int i = maxRetries;

		while(i-->0){
			try {
				URL urlp;
				Log.debug(TAG, "Http executes[%d] times maxtRetries[%d]",maxRetries-i,maxRetries);
				// Only a non-null map goes through Uri.Builder, which percent-encodes each name
				// and value as it appends them.
				if (params != null) {
					Uri.Builder uri = Uri.parse(url).buildUpon();
					Iterator itr = params.entrySet().iterator();
					while (itr.hasNext()) {
						Entry<String, String> entry = (Entry<String, String>)itr.next();
						String name = entry.getKey();
						String value = entry.getValue();
						uri.appendQueryParameter(name, value);
					}
					urlp = new URL(uri.build().toString());
				} else {
					urlp = new URL(url);
				}

				HttpURLConnection urlConnection = (HttpURLConnection)urlp.openConnection();
				try {

					if (headers != null && !headers.isEmpty()) {
						Iterator itr = headers.entrySet().iterator();
						while (itr.hasNext()) {
							Entry<String, String> entry = (Entry<String, String>)itr.next();
							String name = entry.getKey();
							String value = entry.getValue();
							urlConnection.setRequestProperty(name, value);
						}
					}
					urlConnection.setReadTimeout(readTimeout);
					urlConnection.setConnectTimeout(connectTimeout);
					urlConnection.setDoInput(true);
					urlConnection.setRequestProperty(HEADER_ACCEPT_ENCODING, gzip ? ENCODING_GZIP : ENCODING_IDENTITY);

					// getInputStream throws IOException on an error status such as 404, so a GET
					// never returns an error body; that status counts as a failed attempt and is
					// retried.
					return getResponseBodyAsString(decodeStream(urlConnection, urlConnection.getInputStream()));
				} finally {
					// Runs only after the return expression has read the whole body into a String,
					// so disconnecting here does not cut the read short.
					urlConnection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.info(TAG, "IOException: retries[%d]", maxRetries - i, e);
				// i reaches 0 only in the last attempt, so earlier failures fall through to the
				// next pass of the loop while the last one is rethrown to the caller.
				if (i < 1) {
					throw e;
				}
			}
		}
		throw new IllegalStateException();
	}

	public static String post(String url,
							  Map<String, String> params, String content, boolean gzip, int maxRetries, int connectTimeout, int readTimeout) throws IOException {
		return post(url, null, params, content, gzip, maxRetries, connectTimeout, readTimeout);
	}

	public static String post(String url, Map<String, String> headers,
							  Map<String, String> params, String content, boolean gzip, int maxRetries, int connectTimeout, int readTimeout) throws IOException {

		if(maxRetries < 1) {
			maxRetries = 1;
		}

		// Encoded once, outside the loop, so every attempt starts from the same bytes; a null
		// content throws NullPointerException before any request is made.
		byte[] output = content.getBytes(Charset.forName("UTF-8"));

		int i = maxRetries;

		while(i-->0){
			try {
				URL urlp;
				Log.debug(TAG, "Http executes[%d] times maxtRetries[%d]",maxRetries-i,maxRetries);
				if (params != null) {
					Uri.Builder uri = Uri.parse(url).buildUpon();
					Iterator itr = params.entrySet().iterator();
					while (itr.hasNext()) {
						Entry<String, String> entry = (Entry<String, String>)itr.next();
						String name = entry.getKey();
						String value = entry.getValue();
						uri.appendQueryParameter(name, value);
					}
					urlp = new URL(uri.build().toString());
				} else {
					urlp = new URL(url);
				}

				HttpURLConnection urlConnection = (HttpURLConnection)urlp.openConnection();
				try {

					if (headers != null && !headers.isEmpty()) {
						Iterator itr = headers.entrySet().iterator();
						while (itr.hasNext()) {
							Entry<String, String> entry = (Entry<String, String>)itr.next();
							String name = entry.getKey();
							String value = entry.getValue();
							urlConnection.setRequestProperty(name, value);
						}
					}
					urlConnection.setReadTimeout(readTimeout);
					urlConnection.setConnectTimeout(connectTimeout);
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					// Redirects are not followed, so a 3xx status is below 400 and its body is
					// read through the input stream branch.
					urlConnection.setInstanceFollowRedirects(false);
					urlConnection.setRequestMethod("POST");
					// Compress per attempt so that retries do not compress already compressed data
					byte[] body = output;
					if (gzip) {
						body = HttpUtil.gzip(output);
						if (body == null) {
							throw new IOException("Could not gzip request content");
						}
						urlConnection.setRequestProperty(HEADER_CONTENT_ENCODING, ENCODING_GZIP);
					} else {
						urlConnection.setRequestProperty("charset", "utf-8");

					}
					// Uses body rather than output, so with gzip on this is the length of the
					// compressed bytes actually written.
					urlConnection.setRequestProperty("Content-Length", Integer.toString(body.length));
					urlConnection.setUseCaches(false);

					urlConnection.setRequestProperty(HEADER_ACCEPT_ENCODING, gzip ? ENCODING_GZIP : ENCODING_IDENTITY);
					OutputStream outputStream = urlConnection.getOutputStream();
					outputStream.write(body);

					// If the error stream is null, getResponseBodyAsString throws IOException, and
					// the attempt is retried like a network failure.
					if (urlConnection.getResponseCode() >= 400) {
						return getResponseBodyAsString(decodeStream(urlConnection, urlConnection.getErrorStream()));
					} else {
						return getResponseBodyAsString(decodeStream(urlConnection, urlConnection.getInputStream()));
					}
				} finally {
					urlConnection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.info(TAG, "IOException: retries[%d]", maxRetries - i, e);
				if (i < 1) {
					throw e;
				}
			}
		}
		throw new IllegalStateException();
	}
	/**
	 * gzip a byte array content
	 *
	 * @param content data to compress
	 * @return compressed data, or null if compression failed
	 */
	static byte[] gzip(byte[] content) {
		ByteArrayOutputStream byteArrayOS = null;
		GZIPOutputStream gzipOS = null;
		try {
			byteArrayOS = new ByteArrayOutputStream();
			gzipOS = new GZIPOutputStream(byteArrayOS);
			gzipOS.write(content);
			gzipOS.flush();
			// Closing finishes the gzip stream and writes its trailer, which must happen before
			// toByteArray or the returned data would be incomplete.
			gzipOS.close();
			// Cleared so the finally block does not close it a second time; it stays non-null only
			// when an exception skipped the close above.
			gzipOS = null;

			return byteArrayOS.toByteArray();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if( gzipOS != null ) {
				try {
					gzipOS.close();
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
		return null;
	}

	/**
	 * Set on a POST request whose body was gzip-compressed.
	 */
	public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

	/** HTTP header for HTTP 1.1 content compression */
	public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

	/** Value for HTTP header indicating GZIP content compression */
	public static final String ENCODING_GZIP = "gzip";

	/** Value for HTTP header indicating IDENTITY content compression */
	public static final String ENCODING_IDENTITY = "identity";

	/** HTTP header indicating who/what the originating host is */
	public static final String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";

	/** HTTP header listing intermediate proxies */
	public static final String HEADER_VIA = "Via";

	/** Via header value for accelerated requests */
	public static final String VIA_ACCEL = "1.1 kwicr";

	/** Via header value for non-accelerated requests */
	public static final String VIA_NOACCEL = "1.1 kwicr_noaccel";

	/**
	 * Lines are decoded with the platform default charset and joined without their line
	 * terminators, so a body with the two lines a and b comes back as ab.
	 */
	public static String getResponseBodyAsString(InputStream inputStream) throws IOException {
		// A null stream becomes an IOException so the retry loops in get and post treat it as a
		// failed attempt.
		if(inputStream == null) {
			throw new IOException("Input stream is null");
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String _line = null;
		while( (_line = in.readLine()) != null) {
			sb.append(_line);
		}
		return sb.toString();
	}

	private static InputStream decodeStream(HttpURLConnection connection, InputStream inputStream) throws IOException {
		// Only a response whose Content-Encoding is gzip, in any letter case, is wrapped; creating
		// GZIPInputStream reads the gzip header, so a malformed body fails here with IOException.
		if (inputStream != null && ENCODING_GZIP.equalsIgnoreCase(connection.getContentEncoding())) {
			return new GZIPInputStream(inputStream);
		}
		return inputStream;
	}

}
